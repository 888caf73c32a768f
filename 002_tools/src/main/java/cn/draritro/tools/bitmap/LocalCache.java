/*
 * Disk cache for bitmaps keyed by URL: each URL's MD5 digest names a file under mCachePath. Files
 * are read back with BitmapFactory and written with Bitmap.compress. Failures are logged through
 * LogUtils.e, not thrown.
 */
package cn.draritro.tools.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import cn.draritro.tools.LogUtils;
import cn.draritro.tools.encryption.Md5Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class LocalCache {

	private String mCachePath; // 缓存路径

	public LocalCache(String path) {
		mCachePath = path;
	}

	public LocalCache() {
		// The default folder is "cache" under the external storage root.
		mCachePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/cache";
	}

	/**
	 * Returns null when the file is absent, cannot be decoded, or reading throws.
	 */
	public Bitmap getBitmapFromLocal(String urlStr) {
		String fileName = Md5Utils.encodeByMD5(urlStr);
		Bitmap bitmap = null;
		try {
			File bitmapFile = new File(mCachePath, fileName);
			if (bitmapFile.exists()) {
				FileInputStream fileInputStream = new FileInputStream(bitmapFile);
				try {
					// Returns null if the file cannot be decoded.
					bitmap = BitmapFactory.decodeStream(fileInputStream);
				} finally {
					fileInputStream.close();
				}
				return bitmap;
			}
		} catch (Exception e) {
			LogUtils.e(e);
		}

		return bitmap;
	}

	/**
	 * Creates missing parent folders, uses JPEG when format is null, and overwrites any file
	 * already stored for the same URL.
	 */
	public void saveBitmapToLocal(String urlStr, Bitmap bitmap, Bitmap.CompressFormat format) {
		try {
			String fileName = Md5Utils.encodeByMD5(urlStr);
			File bitmapFile = new File(mCachePath, fileName);
			File parentFile = bitmapFile.getParentFile();
			if (!parentFile.exists()) {
				parentFile.mkdirs();
			}
			
			if (format == null) {
				format = Bitmap.CompressFormat.JPEG;
			}
			// Quality 100; PNG ignores this value.
			FileOutputStream fileOutputStream = new FileOutputStream(bitmapFile);
			try {
				bitmap.compress(format, 100, fileOutputStream);
			} finally {
				fileOutputStream.close();
			}
		} catch (Exception e) {
			LogUtils.e(e);
		}
	}

	/**
	 * default CompressFormat.JPEG
	 * @param urlStr
	 * @param bitmap
	 */
	public void saveBitmapToLocal(String urlStr, Bitmap bitmap) {
		saveBitmapToLocal(urlStr, bitmap, null);
	}
}
