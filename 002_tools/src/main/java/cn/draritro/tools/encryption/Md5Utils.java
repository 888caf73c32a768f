/*
 * Computes the MD5 of a string's UTF-8 bytes as lowercase hex.
 */
package cn.draritro.tools.encryption;

import java.security.MessageDigest;

/**
 * MD5 工具类
 */
public class Md5Utils {

	private Md5Utils() {
		/* cannot be instantiated */
		throw new UnsupportedOperationException("cannot be instantiated");
	}

	/**
	 * 返回文本UTF-8字节的MD5，32位小写十六进制
	 */
	public static String encodeByMD5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking makes the byte non-negative so %02x gives exactly two digits; for
				// example, -1 becomes "ff" and 10 becomes "0a".
				sb.append(String.format("%02x", b & 0xFF));
			}
			return sb.toString();
		} catch (Exception e) {
			// Every failure, including the NullPointerException from null text, comes out as
			// IllegalStateException.
			throw new IllegalStateException(e);
		}
	}
}
