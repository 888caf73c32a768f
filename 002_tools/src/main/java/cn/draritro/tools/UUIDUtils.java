/*
 * Keeps one device identifier in two encrypted copies, one in the app cache through FileUtils and
 * one in a fixed file on external storage, so losing either copy does not lose the id. getUUID
 * reads both; if neither is present it builds a new id and saves both, otherwise it prefers the
 * cache copy and rewrites whichever copy is missing. Every copy passes through AesCrypto with one
 * fixed key, and a read gives null when the file is absent, permission is lacking or decryption
 * fails.
 */
package cn.draritro.tools;

import android.Manifest;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

/**
 * UUID工具类
 */
public class UUIDUtils {

	/** 每个UUID文件名 */
	private final static String UUID_FILE_NAME = "UUID_C.DAT";
	/** 加密秘钥 16位字符 */
	private final static String UUID_FILE_KEY = "YOUR_16_BYTE_KEY";

	/**
	 * 获取UUID
	 */
	public static synchronized String getUUID(Context context) {
		String uuid = null;
		String uuidCaches = readFromAppCache(context, UUID_FILE_NAME);
		String uuidSdcard = readFromExternalStorage(context, UUID_FILE_NAME);
		if (TextUtils.isEmpty(uuidCaches) && TextUtils.isEmpty(uuidSdcard)) {
			try {
				// Seconds since the epoch as decimal text, passed with 10 to
				// StrUtils.getStringAppendLength, then joined after the prefix with 18 random
				// characters in lower case.
				String millis = System.currentTimeMillis() / 1000 + "";
				millis = StrUtils.getStringAppendLength(millis, 10);
				uuid = "uar_" + millis + ""
						+ StrUtils.getRandomString(18).toLowerCase();
				// If building the id throws, uuid stays null and getUUID returns null.
				saveUUID(context, uuid);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// When both copies exist, the cache copy wins even if they differ, and neither file is
			// rewritten.
			if (!TextUtils.isEmpty(uuidCaches) && !TextUtils.isEmpty(uuidSdcard)) {
				// 一样以缓存为准
				uuid = uuidCaches;
			} else if (TextUtils.isEmpty(uuidCaches)
					&& !TextUtils.isEmpty(uuidSdcard)) {
				// sdcard写入缓存
				uuid = uuidSdcard;
				writeToAppCache(context, uuid);
			}
			// Only the case of a present cache copy and a missing external copy reaches the write
			// below.
			if (!TextUtils.isEmpty(uuidCaches) && TextUtils.isEmpty(uuidSdcard)) {
				// 缓存写入sdcard
				uuid = uuidCaches;
				writeToExternalStorage(context, uuid);
			}
			if (null == uuid) {
				// 极小概率
				uuid = uuidSdcard != null ? uuidSdcard : uuidCaches;
			}
		}
		return uuid;
	}

	/**
	 * The cache copy is written first; the external copy is skipped when write permission is
	 * absent.
	 */
	private static synchronized void saveUUID(Context context, String uuid) {
		try {
			writeToAppCache(context, uuid);
			writeToExternalStorage(context, uuid);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 写入app缓存目录
	 */
	private static void writeToAppCache(Context context, String uuid) {
		if (!TextUtils.isEmpty(uuid)) {
			// encrypt returns null on failure, and that null is still handed to FileUtils.
			uuid = new AesCrypto().encrypt(uuid, UUID_FILE_KEY);
			FileUtils.write2AppCache(context, UUID_FILE_NAME, uuid);
		}
	}

	/**
	 * 写入sdcard
	 */
	private static void writeToExternalStorage(Context context, String uuid) {
		boolean flag = FileUtils.hasPermission(context,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Without write permission nothing is stored, so a later getUUID call finds the external
		// copy missing and tries the write again.
		if (!flag) {
			return;
		}
		if (!TextUtils.isEmpty(uuid)) {
			uuid = new AesCrypto().encrypt(uuid, UUID_FILE_KEY);
			// Must build the same path as readFromExternalStorage, or the saved copy would never
			// be found.
			String filePath = Environment.getExternalStorageDirectory() + "";
			filePath += "/Android/data/3kwan/";
			filePath += UUID_FILE_NAME;
			FileUtils.writeStringToFile(uuid, filePath, false, null);
		}
	}

	private static String readFromAppCache(Context context, String fileName) {
		String uuid = FileUtils.get2AppCache(context, fileName);
		if (!TextUtils.isEmpty(uuid)) {
			uuid = new AesCrypto().decrypt(uuid, UUID_FILE_KEY);
			return uuid;
		}
		return null;
	}

	private static String readFromExternalStorage(Context context,
			String fileName) {
		// Mount state and read permission are checked before the file is touched; either failing
		// counts as no copy.
		boolean isMounted = SDCardUtils.isMounted();
		if (!isMounted) {
			return null;
		}
		boolean flag = FileUtils.hasPermission(context,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		if (!flag) {
			return null;
		}
		String uuid = null;
		String filePath = Environment.getExternalStorageDirectory() + "";
		filePath += "/Android/data/3kwan/";
		filePath += fileName;
		File file = new File(filePath);
		if (!file.exists()) {
			return null;
		}
		uuid = FileUtils.readFile(filePath);
		if (!TextUtils.isEmpty(uuid)) {
			// decrypt gives null for unreadable contents, so a corrupted file is treated as
			// missing and getUUID rewrites it from the cache copy.
			uuid = new AesCrypto().decrypt(uuid, UUID_FILE_KEY);
			return uuid;
		}
		return null;
	}

}
