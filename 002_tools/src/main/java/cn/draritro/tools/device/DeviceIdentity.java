/*
 * Produces a per-device identity string and stores it in two places, so either one can restore it
 * later. getDeviceIdentity first reads the app's private preferences and falls back to a file on
 * external storage. It accepts the result only if it is exactly 32 hex characters. Otherwise
 * generateNewIdentity hashes IMEI, MAC, Android ID and model with Md5Utils, or hashes a random
 * UUID when every hardware value is empty or listed, and writes the result to both stores. The
 * file path comes from Constants.DEVICE_IDENTITY_FILE, split at its last slash into a directory
 * and a file name under the external storage root.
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
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 设备唯一标识
 * 保存位置 SharePreference and SDcard
 */
public class DeviceIdentity {

    private static final String TAG = "3KTools";

    /**
     * IMEI values that count the same as a missing IMEI. They are matched by exact, case-sensitive
     * equality through specialList.contains.
     */
    private static final String[] specials = {"012345678", "0", "865990033917580", "865166022548112",
            "876975292656080", "863064010002246", "869718034370129", "355757010002240", "861006033910071",
            "863254010002243", "864416032662416", "866174010196547", "354730010002248", "863121024149148"};
    private static final List<String> specialList = Arrays.asList(specials);
    /**
     * MAC addresses that count as missing. They are matched ignoring case, so upper and lower case
     * hex digits both hit.
     */
    private static String[] specialMac = {"02:00:00:00:00:00", "8c:be:be:61:85:b6", "08:00:27:09:fe:9e", "00:81:94:4e:49:a4",
            "00:00:00:00:00:00", "94:1B:A5:FA:5C:F8", "a4:71:74:25:68:6f", "08:9E:01:50:B9:30"};
    private static final List<String> specialMacList = Arrays.asList(specialMac);
    /**
     * Android IDs that count as missing, also matched ignoring case.
     */
    private static String[] specialAndroidId = {"b60c1331c28078c1", "c5d819a8c80357de", "32fb4db677413abc", "91f2668ee0f57788",
            "8baa9be7913d98aa", "a56d0226485be998", "a5f5faddde9e9f02", "e6d1a99a345ce2e8"};
    private static final List<String> specialAndroidIdList = Arrays.asList(specialAndroidId);

    /**
     * 获取设备唯一标识
     *
     * @param context
     * @return
     */
    public static String getDeviceIdentity(Context context) {
        String identity;
        // 尝试从本地文件获取
        identity = getIdentityFromPreference(context);
        // The file is read only when the preference is absent or empty. A non-empty but invalid
        // preference value is not replaced by the file value; it goes straight to regeneration.
        if (TextUtils.isEmpty(identity)) {
            identity = getIdentityFromFile();
        }
        // 验证合法性
        boolean validate = validateIdentity(identity);
        // Any empty or malformed result, including null from the file path, leads to a fresh
        // identity, which is also written to both stores.
        if (TextUtils.isEmpty(identity) || !validate) {
            identity = generateNewIdentity(context);
        }
        return identity;
    }

    /**
     * 验证Identity
     *
     * @param identity
     * @return
     */
    private static boolean validateIdentity(String identity) {
        Log.i(TAG, "validateIdentity: " + identity);
        if (TextUtils.isEmpty(identity)) {
            return false;
        }
        // Together with the length check, this requires the whole string to be hex, since in a
        // 32-character string find can only match all of it. Example: 32 hex characters pass, the
        // same with one 'g' fail, and 33 hex characters fail on length.
        String reg = "[0-9a-fA-F]{32}";
        Pattern pattern = Pattern.compile(reg);
        Matcher matcher = pattern.matcher(identity);
        if (identity.length() == 32 && matcher.find()) {
            Log.d(TAG, "device identity is available");
            return true;
        } else {
            Log.v(TAG, "device identity is not available");
            return false;
        }
    }

    /**
     * 从Preference获取
     *
     * @param context
     * @return
     */
    private static String getIdentityFromPreference(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("device_info", Context.MODE_PRIVATE);
        // The file name and key must match saveIdentityToPreference. An unset key yields an empty
        // string, which the caller treats as missing.
        return preferences.getString("device_identity", "");
    }

    /**
     * 从File获取
     *
     * @return
     */
    private static String getIdentityFromFile() {
        String state = Environment.getExternalStorageState();
        // Without mounted external storage there is nothing to read, so null is returned and the
        // caller regenerates.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File rootDir = Environment.getExternalStorageDirectory();
            // The part before the last slash is the directory, resolved against the external
            // storage root; the part after it is the file name.
            String deviceInfoPath = Constants.DEVICE_IDENTITY_FILE.substring(0, Constants.DEVICE_IDENTITY_FILE.lastIndexOf("/"));
            File deviceInfoDir = new File(rootDir, deviceInfoPath);
            if (!deviceInfoDir.exists()) {
                return null;
            }
            File deviceInfoFile = new File(deviceInfoDir, Constants.DEVICE_IDENTITY_FILE.substring(Constants.DEVICE_IDENTITY_FILE.lastIndexOf("/") + 1, Constants.DEVICE_IDENTITY_FILE.length()));
            if (!deviceInfoFile.exists()) {
                return null;
            }

            InputStream iStream = null;
            try {
                iStream = new FileInputStream(deviceInfoFile);
                // The file length sizes the buffer for a single read call; an empty file returns
                // null rather than an empty string.
                int size = (int) deviceInfoFile.length();
                if (size == 0) {
                    return null;
                }
                byte[] buf = new byte[size];
                iStream.read(buf);
                // Bytes are decoded with the platform default charset, the same one getBytes()
                // uses in saveIdentityToFile.
                String result = new String(buf);
                return result;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (iStream != null) {
                    try {
                        iStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reached only when opening or reading threw; the exception is printed and null is
            // returned.
            return null;
        } else {
            return null;
        }
    }

    /**
     * 保存到preference
     *
     * @param context
     * @param identity
     */
    private static void saveIdentityToPreference(Context context, String identity) {
        SharedPreferences preferences = context.getSharedPreferences("device_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // apply writes asynchronously and returns nothing, so a failed write is not reported to
        // the caller.
        editor.putString("device_identity", identity).apply();
    }

    /**
     * 保存到file
     *
     * @param identity
     */
    private static void saveIdentityToFile(String identity) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File rootDir = Environment.getExternalStorageDirectory();
            String deviceInfoPath = Constants.DEVICE_IDENTITY_FILE.substring(0, Constants.DEVICE_IDENTITY_FILE.lastIndexOf("/"));
            File deviceInfoDir = new File(rootDir, deviceInfoPath);

            FileOutputStream oStream = null;
            try {
                // A failure to create the directory shows up as an exception when the stream is
                // opened below, which is caught and logged.
                if (!deviceInfoDir.exists() || deviceInfoDir.isFile()) {
                    deviceInfoDir.mkdirs();
                }

                File deviceInfoFile = new File(deviceInfoDir, Constants.DEVICE_IDENTITY_FILE.substring(Constants.DEVICE_IDENTITY_FILE.lastIndexOf("/") + 1, Constants.DEVICE_IDENTITY_FILE.length()));
                // An existing file is deleted first, so the new identity fully replaces the old
                // content.
                if (deviceInfoFile.exists() && deviceInfoFile.isFile()) {
                    deviceInfoFile.delete();
                }
                oStream = new FileOutputStream(deviceInfoFile);
                oStream.write(identity.getBytes());
                Log.v(TAG, "identity saved to file: " + deviceInfoFile.getAbsolutePath());

            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "saving identity to file error: " + e.getMessage());
            } finally {
                if (oStream != null) {
                    try {
                        oStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 生成新的identity
     *
     * @param context
     * @return
     */
    private static String generateNewIdentity(Context context) {
        // Fails fast on null, because the preference write below needs the context.
        if (context == null) {
            throw new IllegalArgumentException("context can not be null");
        }
        String identity;
        String imei = DeviceInfoUtils.getImei(context);
        String mac = DeviceInfoUtils.getMacAddress(context);
        String android_id = DeviceInfoUtils.getAndroidDeviceId(context);
        String model = Build.MODEL;
        // A random UUID is used only when all three hardware values are unusable; one usable value
        // is enough to hash the concatenation instead.
        boolean allEmptyOrSpecial = isAllEmptyOrSpecial(imei, mac, android_id);
        if (allEmptyOrSpecial) {
            // 生成随机UUID
            UUID uuid = UUID.randomUUID();
            Log.e(TAG, "random uuid: " + uuid);
            identity = Md5Utils.encodeByMD5(uuid.toString());
        } else {
            // Parts are joined without separators, and a null part contributes the text "null".
            // Example: IMEI "0" (listed), MAC "aa:bb:cc:dd:ee:ff" and an unlisted Android ID still
            // hash all four parts, because the MAC is usable.
            String sb = imei + mac + android_id + model;
            identity = Md5Utils.encodeByMD5(sb);
        }
        Log.v(TAG, "generated identity: " + identity);
        // Both stores are written so that either one can restore this identity on a later call.
        saveIdentityToPreference(context, identity);
        saveIdentityToFile(identity);
        return identity;
    }

    /**
     * 是否都为空或者特殊
     *
     * @param imei
     * @param mac
     * @param android_id
     * @return
     */
    private static boolean isAllEmptyOrSpecial(String imei, String mac, String android_id) {
        // Each flag is true for an empty value or a listed one. Example: IMEI "0", MAC
        // "8C:BE:BE:61:85:B6" in upper case and an empty Android ID give true, true, true, so the
        // method returns true.
        boolean imeiEmptyOrSpecial = TextUtils.isEmpty(imei) || specialList.contains(imei);
        boolean macEmptyOrSpecial = false;
        if (!TextUtils.isEmpty(mac)) {
            for (String specialMacValue : specialMacList) {
                if (specialMacValue.equalsIgnoreCase(mac)) {
                    macEmptyOrSpecial = true;
                    break;
                }
            }
        }
        // A null or empty MAC also counts as unusable, alongside a listed one.
        macEmptyOrSpecial = macEmptyOrSpecial || TextUtils.isEmpty(mac);
        boolean android_idEmptyOrSpecial = false;
        if (!TextUtils.isEmpty(android_id)) {
            for (String specialIdValue : specialAndroidIdList) {
                if (specialIdValue.equalsIgnoreCase(android_id)) {
                    android_idEmptyOrSpecial = true;
                    break;
                }
            }
        }
        android_idEmptyOrSpecial = android_idEmptyOrSpecial || TextUtils.isEmpty(android_id);
        return imeiEmptyOrSpecial && macEmptyOrSpecial && android_idEmptyOrSpecial;
    }
}
