/*
 * Keeps a device identifier in the app's preferences and in a file on external storage, and
 * returns the stored one when it is 32 hexadecimal characters. Preferences are read first, and the
 * file only if that value is empty. A missing or malformed value is replaced by an MD5 of the
 * IMEI, MAC, Android ID and model. When none of the first three is usable, the MD5 is taken of a
 * random UUID instead. The new value is saved to preferences and then to the file.
 */
package cn.draritro.tools.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import cn.draritro.tools.constants.Constants;
import cn.draritro.tools.encryption.Md5Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 获取和保存标的一些设备相关信息
 * 获取设备号:
 * 1) 检查preference中是否包含key为device_identity的数据，如果有，则返回。
 * 2) 如果没有，检查/sdcard/3kwan/.device.info文件中是否包含标识信息，如果有，则返回
 * 3) 否则，根据设备的情况生成新的标识，需要保存到preference和/sdcard/3kwan/.device.info中
 */
public class DeviceIdentity {

	private static final String TAG = "3KTools";
	
	/**
	 * 返回标的设备号，该号码存储在一些位置
	 * @param context
	 * @return
	 */
	public static String getDeviceIdentity(Context context){
		String identity;
		// 首先尝试从Preference取
		identity = getIdentityFromPreference(context);
		// 其次尝试从文件中取
		if (TextUtils.isEmpty(identity)) {
			// The file is consulted only when the preference value is empty; a non-empty but
			// malformed preference value skips the file and leads straight to a new identity.
			identity = getIdentityFromFile();
		}
		// 检查获取到的数据的正确性
		boolean isRight = validateIdentity(identity);
		// 如果没有获取到或者过程有问题，生成新的
		if (TextUtils.isEmpty(identity) || !isRight) {
			// Generating also overwrites both stored copies, so the next call finds the new value
			// in preferences.
			identity = generateNewIdentity(context);
		}
		
		return identity;
	}

	/**
	 * 检查获取标识的合法性
	 * @param identity
	 * @return
	 */
	private static boolean validateIdentity(String identity){
		String reg = "[0-9a-fA-F]{32}";
		Pattern pattern = Pattern.compile(reg);
        // Null is matched as "", so the matcher never receives null.
        Matcher matcher = pattern.matcher(identity == null ? "" : identity);
        // The length test together with a 32-digit hex match means every character must be hex:
        // "0123456789abcdef0123456789ABCDEF" passes, while a 33-character string or one containing
        // "g" fails.
        if (!TextUtils.isEmpty(identity) && identity.length() == 32 && matcher.find()) {
			Log.v(TAG, "内容符合规则");
			return true;
		}else{
			Log.d(TAG, "内容不符合规则");
			return false;
		}
	}
	
	/**
	 * 从Preference中获取设备标识符
	 * @param context
	 * @return
	 */
	private static String getIdentityFromPreference(Context context){
		// Uses the same preference file and key as saveIdentityToPreference; a missing key gives
		// "", which the caller treats as not found.
		SharedPreferences preferences = context.getSharedPreferences("device_info", Context.MODE_PRIVATE);
		String identity = preferences.getString("device_identity", "");
		return identity;
	}
	
	/**
	 * 从文件中获取设备标识符
	 * @return
	 */
	private static String getIdentityFromFile(){
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state)){
			File sdCardDir = Environment.getExternalStorageDirectory();
			// Splits the same relative path into directory "/3kwan" and file name ".device.info",
			// so the read and write paths stay in step.
			String dir = Constants.DEVICE_IDENTITY_FILE.substring(0, Constants.DEVICE_IDENTITY_FILE.lastIndexOf("/"));
			File fileLocationDir = new File(sdCardDir,dir);
	        if (!fileLocationDir.exists()) {
	        	return null;
	        }
	        File targetFile = new File(fileLocationDir,Constants.DEVICE_IDENTITY_FILE.substring(Constants.DEVICE_IDENTITY_FILE.lastIndexOf("/") + 1, Constants.DEVICE_IDENTITY_FILE.length()));
	        if (!targetFile.exists()) {
	        	return null;
	        }
	        InputStream in = null;
	        String identity = null;
			try {
				in = new FileInputStream(targetFile);
				// The whole file is read into one buffer and decoded with the platform charset; an
				// empty file returns null, and the finally block still closes the stream.
				int length = (int) targetFile.length();
				if (length == 0) {
					return null;
				}
				byte[] temp = new byte[length];
				in.read(temp);
				identity = new String(temp);
			} catch (Exception e){
				e.printStackTrace();
			}finally{
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
	        return identity;
		}else{
			// Without mounted external storage the file is ignored and only preferences count.
			return null;
		}
	}
	
	/**
	 * 保存设备的标识符到Preference
	 * @param context
	 * @param identity
	 */
	private static void saveIdentityToPreference(Context context, String identity){
		SharedPreferences preferences = context.getSharedPreferences("device_info", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// apply writes asynchronously, so the method returns before the value reaches disk.
		editor.putString("device_identity", identity).apply();
	}
	
	/**
	 * 保存设备的标识符到文件
	 * @param identity
	 */
	private static void saveIdentityToFile(String identity){
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state)){
			File sdCardDir = Environment.getExternalStorageDirectory();
			String dir = Constants.DEVICE_IDENTITY_FILE.substring(0, Constants.DEVICE_IDENTITY_FILE.lastIndexOf("/"));
			File fileLocationDir = new File(sdCardDir,dir);
			OutputStream out = null;
	        try {
				// Creates the folder when it is missing.
				if (!fileLocationDir.exists() || fileLocationDir.isFile()) {
				    fileLocationDir.mkdirs();
				}
				File targetFile = new File(fileLocationDir,Constants.DEVICE_IDENTITY_FILE.substring(Constants.DEVICE_IDENTITY_FILE.lastIndexOf("/") + 1, Constants.DEVICE_IDENTITY_FILE.length()));
				if (targetFile.exists() && targetFile.isFile()) {
				    // Any existing file is removed first, so the new identifier replaces the old
				    // content whole.
				    targetFile.delete();
				}
				// If the write throws, the preference copy has already been saved by then, so the
				// identity still holds.
				out = new FileOutputStream(targetFile);
				out.write(identity.getBytes());
				Log.v(TAG, "identity saved to file: " + targetFile.getAbsolutePath());
			}catch(Exception e){
				e.printStackTrace();
				Log.e(TAG, "saving identity to file error: " + e.getMessage());
			}finally{
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * 生成新的设备标识符
	 * @param context
	 * @return
	 */
	private static String generateNewIdentity(Context context){
		// Checked before the device lookups below, which all take the context.
		if (context == null) {
			throw new IllegalArgumentException("context can not be null");
		}
		String identity;
		String imei = DeviceInfoUtils.getImei(context);
		String mac = DeviceInfoUtils.getMacAddress(context);
		String android_id = DeviceInfoUtils.getAndroidDeviceId(context);
		String model = Build.MODEL;
		// True only when none of IMEI, MAC and Android ID is usable; a random value is then
		// hashed, so the identity is no longer derived from the hardware.
		boolean sensitive = isAllEmpty(imei, mac, android_id);
		if (sensitive) {
			UUID uuid = UUID.randomUUID();
			Log.e(TAG, "random uuid: " + uuid);
			 identity = Md5Utils.encodeByMD5(uuid.toString());
		}else{
			// String concatenation turns a null part into the text "null", so the hash still has a
			// defined input when only some values are missing.
			String target = imei + mac + android_id + model;
			identity = Md5Utils.encodeByMD5(target);
		}
		Log.v(TAG, "generated identity: " + identity);
		// Writing both stores means the file copy can supply the value again if the app's
		// preferences are cleared.
		saveIdentityToPreference(context, identity);
		saveIdentityToFile(identity);
		return identity;
	}
	
	
	private static boolean isAllEmpty(String imei, String mac, String android_id){
		// An IMEI counts as absent when empty or listed in specialList, and a MAC when empty or
		// equal to specialMac ignoring case. The Android ID counts as absent only when empty. For
		// example, IMEI "0", MAC "02:00:00:00:00:00" and an empty Android ID give true.
		boolean emptyImei = TextUtils.isEmpty(imei) || specialList.contains(imei);
		boolean emptyMac = TextUtils.isEmpty(mac) || specialMac.equalsIgnoreCase(mac);
		boolean emptyAndroidId = TextUtils.isEmpty(android_id);
		return emptyImei && emptyMac && emptyAndroidId;
	}
	
	/**
	 * IMEI values that isAllEmpty treats the same as a missing IMEI.
	 */
	private static final String[] specials = {
		"012345678",
		"0",
		"863121024149148",
		"865990033917580",
		"865166022548112",
		"876975292656080",
		"863064010002246",
		"869718034370129",
		"355757010002240",
		"861006033910071",
		"863254010002243",
		"864416032662416",
		"866174010196547",
		"354730010002248",};
	/**
	 * Fixed-size list view over specials, used only for the contains check.
	 */
	private static final List<String> specialList = Arrays.asList(specials);
	/**
	 * MAC value that isAllEmpty treats as missing, compared ignoring case.
	 */
	private static String specialMac = "02:00:00:00:00:00";
}
