/*
 * Static helpers that read and write text files, plus a permission check. The cache shortcuts
 * build the path under context.getCacheDir() and hand it to writeStringToFile or readFile. Those
 * two log failures through LogUtils instead of throwing, and readFile then returns null. Each one
 * releases its stream in a finally block through closeQuietly.
 */
package cn.draritro.tools;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * 文件工具类
 */
public class FileUtils {

	private static final String DEFAULT_CHARSET = "UTF-8";

	private FileUtils() {
		/* cannot be instantiated */
		throw new UnsupportedOperationException("cannot be instantiated");
	}

	/**
	 * 写入app缓存目录下的文件
	 */
	public static void write2AppCache(Context context, String fileName, String text) {
		// append is false, so the file is overwritten; the null charset selects UTF-8.
		writeStringToFile(text, new File(context.getCacheDir(), fileName).getAbsolutePath(), false, null);
	}

	/**
	 * 读取app缓存目录下的文件，不存在时返回null
	 */
	public static String get2AppCache(Context context, String fileName) {
		File file = new File(context.getCacheDir(), fileName);
		// A missing file is caught here so the caller gets null without readFile logging an
		// exception.
		if (!file.exists()) {
			return null;
		}
		return readFile(file.getAbsolutePath());
	}

	/**
	 * 是否已获得权限
	 */
	public static boolean hasPermission(Context context, String permission) {
		// checkCallingOrSelfPermission grants when either the process of an incoming IPC call or
		// this app's own process holds the permission.
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * 写入文本，缺少的目录会被创建；charsetName为null时使用UTF-8
	 */
	public static void writeStringToFile(String text, String filePath, boolean append, String charsetName) {
		File file = new File(filePath);
		File parentFile = file.getParentFile();
		// A bare file name has no parent, so directory creation is skipped and the file is created
		// relative to the working directory.
		if (parentFile != null && !parentFile.exists()) {
			parentFile.mkdirs();
		}
		Writer writer = null;
		try {
			writer = new OutputStreamWriter(new FileOutputStream(file, append),
					charsetName == null ? DEFAULT_CHARSET : charsetName);
			writer.write(text);
		} catch (Exception e) {
			// A bad charset name or an unwritable path only gets logged, so the caller cannot tell
			// that the write failed.
			LogUtils.e(e);
		} finally {
			closeQuietly(writer);
		}
	}

	/**
	 * 读取整个文件的文本(UTF-8)，失败时返回null
	 */
	public static String readFile(String filePath) {
		InputStream in = null;
		try {
			in = new FileInputStream(filePath);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Bytes are gathered and decoded only once at the end, so a multi-byte UTF-8 character
			// split across two 1024-byte reads still decodes correctly.
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toString(DEFAULT_CHARSET);
		} catch (Exception e) {
			LogUtils.e(e);
			return null;
		} finally {
			closeQuietly(in);
		}
	}

	/**
	 * Errors from close are swallowed because the read or write has already finished or been
	 * logged.
	 */
	private static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception ignored) {
			}
		}
	}
}
