/*
 * Static logging helper that tags each message with its caller's class, method and line, appends
 * every message to a text file on external storage, and prints it to logcat. The public d, i, w
 * and e methods turn empty text into "", build the tag through getTag, and pass it to printLog.
 * printLog may RSA-encrypt debug text, then calls write, then logcat. The file path is fixed once
 * when the class loads, so changing TAG later renames the logcat tag but not the file's folder.
 */
package cn.draritro.tools;

import android.text.TextUtils;
import android.util.Log;

import cn.draritro.tools.encryption.Base64Utils;
import cn.draritro.tools.encryption.RSAUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class LogUtils {

	private LogUtils() {
		/* cannot be instantiated */
		throw new UnsupportedOperationException("cannot be instantiated");
	}

	/**
	 * Prefixes every tag, and names the log folder, but only when the class is initialised.
	 */
	public static String TAG = "kkk_tools";
	public static String PUBLICKEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAr9dYpfYZhU6LPzbFZu1cKGXB2MQ2Xbc2h++Kd0PfInlb5AnYvSKuVk0EJzuhihmEkXyxtm7Au7BVnhvnJDcj40aIrdEfXgj8muXTMN+pPxN+c+9DTv/T3WMFe7hQu73XHwEJWQC+m489CBoxfHsPUfnSsasCvNCr/PjpwV4uQse4WWHd28bJ0HnDHylvODzLVtuh4rRSorjGwYOuBfWGcqbzf/svyPO74MUHziWycB7XgxRDSCIkVMrA9VfEKZbR/2Ups2PhQSjw1+HZKXe7ZcL4DMdTylmT0BICOX04xPXxhGW+gosZv0/GqrcB4K7qlacTS7GMy+P2PPzC6TxuvQIDAQAB";
	/**
	 * Gates only debug-level logcat output; warn, error and info always reach logcat, and the file
	 * receives every level.
	 */
	public static boolean LOG_ON = false;
	/**
	 * When true, debug-level text is RSA-encrypted and Base64-encoded before it is written to the
	 * file or printed; other levels stay plain.
	 */
	public static boolean useEncypt = true;

	/**
	 * These values only choose a branch in printLog and do not rank severity, since info is 3 and
	 * error is 2.
	 */
	private static final int DEBUG_LEVEL = 0; // debug
	private static final int WARN_LEVEL = 1; // warn
	private static final int ERROR_LEVEL = 2; // error
	private static final int INFO_LEVEL = 3; // info

	private static String filePath;

	static {
		String path = SDCardUtils.getSDCardPath();

		File logFile = new File(path + TAG);
		if (!logFile.exists()) {
			logFile.mkdirs();
		}

		// With TAG "kkk_tools" this is <storage root>/kkk_tools/log.txt; getSDCardPath already
		// ends with a separator, so no slash is added before TAG.
		filePath = path + TAG + "/" + "log.txt";
	}

	// writing the log file needs this permission
	// <uses-permission
	// android:name="android.permission.WRITE_EXTERNAL_STORAGE"></uses-permission>
	private static File createFile() {
		File targetFile = new File(filePath);
		try {
			if (targetFile.exists()) {
				// Integer division yields whole kilobytes, so the file is reset only past 10240
				// KB: 10,485,760 bytes gives 10240 and is kept, while 10,486,784 gives 10241 and
				// is deleted and recreated empty.
				float fileSize = targetFile.length() / 1024;
				if (fileSize > 10240) {
					targetFile.delete();
					targetFile = new File(filePath);
					targetFile.createNewFile();
				}
			} else {
				targetFile.createNewFile();
			}
			return targetFile;
		} catch (IOException e) {
			Log.e(TAG, "LogUtils class createFile method: Failed to create cache log file!");
			return null;
		}
	}

	// writing the log file needs this permission
	// <uses-permission
	// android:name="android.permission.WRITE_EXTERNAL_STORAGE"></uses-permission>
	private static void write(String tag, String text) {
		// add time before the text
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.CHINA).format(Calendar.getInstance().getTime());
		StringBuilder sb = new StringBuilder();
		sb.append(time).append("-->").append(tag).append(":").append(text);

		// write txt
		File logTxt = createFile();
		if (logTxt == null) {
			return;
		}

		BufferedWriter bw = null;
		try {
			// Opens in append mode with GBK encoding; every call reopens and closes the file.
			OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(logTxt, true), Charset.forName("gbk"));
			bw = new BufferedWriter(out);
			bw.append(sb.toString());
			bw.newLine();
			bw.flush();
		} catch (Exception e) {
			Log.e(TAG, "LogUtils class write method: Failed to write log cache to sd card！");
		} finally {
			try {
				if (bw != null) {
					bw.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "LogUtils class write method: Failed to write log cache to sd card！");
			}
		}
	}

	private static String getTag() {
		// Index 4 skips the stack-walk frames, getTag itself and the public d/i/w/e method to
		// reach their caller, so getTag must be called directly from those methods.
		StackTraceElement stack = Thread.currentThread().getStackTrace()[4];
		String callerClazzName = stack.getClassName();
		// strip the package name
		callerClazzName = callerClazzName.substring(callerClazzName.lastIndexOf(".") + 1);

		String tag = "%s.%s(L:%d)";
		tag = String.format(tag, callerClazzName, stack.getMethodName(), stack.getLineNumber());
		tag = TextUtils.isEmpty(TAG) ? tag : TAG + ":" + tag;

		return tag;
	}

	public static void d(String text) {
		if (TextUtils.isEmpty(text)) {
			text = "";
		}
		String tag = getTag();
		printLog(DEBUG_LEVEL, tag, text);
	}

	public static void i(String text) {
		if (TextUtils.isEmpty(text)) {
			text = "";
		}
		String tag = getTag();
		printLog(INFO_LEVEL, tag, text);
	}

	public static void e(String text) {
		if (TextUtils.isEmpty(text)) {
			text = "";
		}
		String tag = getTag();
		printLog(ERROR_LEVEL, tag, text);
	}

	public static void e(Exception e) {
		String text = getStackTraceInfo(e);
		if (TextUtils.isEmpty(text)) {
			text = "";
		}
		String tag = getTag();
		printLog(ERROR_LEVEL, tag, text);
	}

	public static void w(String text) {
		if (TextUtils.isEmpty(text)) {
			text = "";
		}
		String tag = getTag();
		printLog(WARN_LEVEL, tag, text);
	}

	/**
	 * writing the log file needs this permission
	 * 
	 * <uses-permission
	 * android:name="android.permission.WRITE_EXTERNAL_STORAGE"></uses-permission>
	 * 
	 * @param level
	 * @param tag
	 * @param text
	 */
	private static void printLog(int level, String tag, String text) {
		/** use encrypt **/
		if (useEncypt && level == DEBUG_LEVEL) {
			// If loading the key or encrypting throws, the text keeps its plain form and is still
			// logged.
			try {
				PublicKey publicKey = RSAUtils.loadPublicKey(PUBLICKEY);
				byte[] encyptData = RSAUtils.encryptData(text.getBytes(), publicKey);
				text = Base64Utils.encode(encyptData);
			} catch (Exception e) {
				Log.e(TAG, "LogUtils class printLog method: Failed load public key!");
			}
		}

		/** write log **/
		write(tag, text);

		boolean isPrint = LOG_ON;
		switch (level) {
		case DEBUG_LEVEL:
			if (isPrint) {
				Log.d(tag, text);
			}
			break;
		case WARN_LEVEL:
			Log.w(tag, text);
			break;
		case ERROR_LEVEL:
			Log.e(tag, text);
			break;
		case INFO_LEVEL:
			Log.i(tag, text);
			break;
		}
	}

	// change exception message to string
	private static String getStackTraceInfo(Exception e) {
		String stackTrace = null;
		PrintWriter pw = null;
		StringWriter sw = null;

		try {
			sw = new StringWriter();
			pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			pw.flush();
			sw.flush();
			stackTrace = sw.toString();
		} catch (Exception ex) {
			// These fallback strings replace the trace when conversion or closing fails, so the
			// caller gets text instead of null.
			stackTrace = "无法将错误信息转为string";
		} finally {
			try {
				if (sw != null) {
					sw.close();
				}
				if (pw != null) {
					pw.close();
				}
			} catch (IOException e2) {
				stackTrace = "无法关闭<将错误信息转换string>的数据流";
			}
		}
		return stackTrace;
	}

}
