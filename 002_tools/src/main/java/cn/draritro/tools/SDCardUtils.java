/*
 * Static helpers that return the external storage root path with a trailing separator and check
 * whether that storage is mounted.
 */
package cn.draritro.tools;

import android.os.Environment;

import java.io.File;

public class SDCardUtils {
	
	private SDCardUtils() {
		/* cannot be instantiated */
		throw new UnsupportedOperationException("cannot be instantiated");
	}
	
	public static String getSDCardPath() {
		String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
		return sdcard;
	}

	public static boolean isMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
