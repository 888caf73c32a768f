/*
 * Reads device identifiers: the telephony device id, the Wi-Fi MAC address and ANDROID_ID. Each
 * getter catches any exception, including the SecurityException thrown when a permission is
 * missing, logs it under TAG and returns an empty string. When a service is missing, the IMEI and
 * MAC getters return an empty string. Otherwise the value the system gives is passed on unchanged,
 * null included.
 */
package cn.draritro.tools.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * 设备信息工具类
 * 系统没有该值或拒绝读取(缺少权限时抛出SecurityException)时返回空值
 */
public class DeviceInfoUtils {

    private static final String TAG = "3KTools";

    /**
     * 获取IMEI
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImei(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Only a missing service maps to ""; whatever getDeviceId returns is passed through.
            return telephonyManager == null ? "" : telephonyManager.getDeviceId();
        } catch (Exception e) {
            Log.e(TAG, "get imei error: " + e.getMessage());
            return "";
        }
    }

    /**
     * 获取WIFI MAC地址
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getMacAddress(Context context) {
        try {
            // The Wi-Fi service is fetched through the application context, not the caller's
            // context.
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();
            return wifiInfo == null ? "" : wifiInfo.getMacAddress();
        } catch (Exception e) {
            Log.e(TAG, "get mac address error: " + e.getMessage());
            return "";
        }
    }

    /**
     * 获取ANDROID_ID
     */
    @SuppressLint("HardwareIds")
    public static String getAndroidDeviceId(Context context) {
        try {
            // A null from Settings is returned as is; only an exception maps to "".
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            Log.e(TAG, "get android id error: " + e.getMessage());
            return "";
        }
    }
}
