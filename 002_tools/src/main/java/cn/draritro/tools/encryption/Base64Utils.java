/*
 * Base64 encoding through android.util.Base64 with NO_WRAP, so the output has no line breaks.
 */
package cn.draritro.tools.encryption;

import android.util.Base64;

/**
 * Base64 工具类
 */
public class Base64Utils {

	private Base64Utils() {
		/* cannot be instantiated */
		throw new UnsupportedOperationException("cannot be instantiated");
	}

	/**
	 * 编码为单行Base64文本(日志文件一行一条)
	 */
	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
