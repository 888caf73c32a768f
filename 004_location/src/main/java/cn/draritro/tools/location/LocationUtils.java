/*
 * Reads the device's cached last known location through the platform LocationManager and returns
 * it as a raw Location, a "longitude,latitude" string, or a reverse-geocoded address from
 * Geocoder. Each public method gets the location service from the Context and calls the private
 * getBestLastKnownLocation helper. That helper tries the provider picked by coarse, low-power
 * criteria, then falls back to GPS and then network. No fresh fix is requested and no state is
 * kept between calls, so results are only as current as the fixes the system has cached.
 */
package cn.draritro.tools.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import cn.draritro.tools.LogUtils;

import java.io.IOException;
import java.util.List;

/**
 *
 * 定位相关工具类
 */
public class LocationUtils {

    /**
     * 获取最近一次定位信息
     *
     * @param context 上下文
     * @return 返回Android原生的定位对象
     */
    public static Location getLocationsObj(Context context) {
        if (null == context) {
            return null;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return getBestLastKnownLocation(locationManager);
    }

    /**
     * Puts longitude first, then latitude; for example longitude 116.4 and latitude 39.9 give
     * "116.4,39.9". A null context and a missing location both return "0,0", so callers cannot
     * tell either case apart from a real fix at 0,0.
     */
    public static String getLocations(Context context) {

        if (null == context) {
            return "0,0";
        }

        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);

        Location location = getBestLastKnownLocation(locationManager);

        if (null != location) {

            double longitude = location.getLongitude(); // 经度
            double latitude = location.getLatitude(); // 纬度

            return longitude + "," + latitude;
        }

        return "0,0";

    }

    /**
     * Joins six fields of the first geocoder result with underscores. StringBuilder appends a null
     * field as the text "null", so gaps appear as "null" rather than as empty parts.
     */
    public static String getLocationAddressStr(Context context) {

        String ret = "";

        if (null == context) {
            return ret;
        }

        Geocoder gc = new Geocoder(context);

        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);

        Location location = getBestLastKnownLocation(locationManager);

        if (null == location) {
            return ret;
        }

        try {
            StringBuilder address = new StringBuilder();

            // Geocoder takes latitude before longitude and is asked for at most one result; the
            // lookup can block while it runs.
            List<Address> addressLists = gc.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

            if (addressLists.size() > 0) {
                Address addr = addressLists.get(0);

                address.append(addr.getCountryCode()).append("_");
                address.append(addr.getCountryName()).append("_");
                address.append(addr.getAdminArea()).append("_");
                address.append(addr.getLocality()).append("_");
                address.append(addr.getSubLocality()).append("_");
                address.append(addr.getThoroughfare());
            }

            // An empty result list leaves the builder empty, so "" is returned. An IOException
            // from the lookup is logged below and also yields "".
            return address.toString();
        } catch (IOException e) {
            LogUtils.e(e);
        }

        return ret;
    }

    /**
     * On success returns four entries in this order: admin area, locality, sub-locality, and a
     * street part. Returns null for a null context, no cached location, no geocoder result, or an
     * IOException.
     */
    public static String[] getLocationAddressArr(Context context) {

        if (null == context) {
            return null;
        }
        Geocoder gc = new Geocoder(context);
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        Location location = getBestLastKnownLocation(locationManager);
        if (null == location) {
            return null;
        }

        String[] addresses = null;
        try {
            List<Address> addressLists = gc.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

            if (!addressLists.isEmpty()) {
                Address addr = addressLists.get(0);
                if (null != addr) {
                    addresses = new String[4];

                    // Strips country, province, city and district names to leave the street part;
                    // a name that is null is left out.
                    String street = addr.getAddressLine(0)
                            + (null == addr.getAddressLine(1) ? "" : addr.getAddressLine(1));
                    street = street.replace("中国", "");
                    if (null != addr.getAdminArea()) {
                        street = street.replace(addr.getAdminArea(), "");
                    }
                    if (null != addr.getLocality()) {
                        street = street.replace(addr.getLocality(), "");
                    }
                    if (null != addr.getSubLocality()) {
                        street = street.replace(addr.getSubLocality(), "");
                    }

                    // A non-null feature name replaces the stripped street text entirely, so the
                    // stripping above only matters when the feature name is null.
                    if (null != addr.getFeatureName()) {
                        street = addr.getFeatureName();
                    }

                    // The first three entries may be null when the geocoder lacks those fields.
                    addresses[0] = addr.getAdminArea();
                    addresses[1] = addr.getLocality();
                    addresses[2] = addr.getSubLocality();
                    addresses[3] = street;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return addresses;
    }

    // 获取最好的定位方式
    @SuppressLint("MissingPermission")
    private static Location getBestLastKnownLocation(LocationManager locationManager) {

        Location bestLocation = null;

        try {
            Criteria criteria = new Criteria();
            // 不需要设备方向
            criteria.setBearingRequired(false);
            // 不需要海拔
            criteria.setAltitudeRequired(false);
            // 低耗电
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            // 允许产生费用
            criteria.setCostAllowed(true);
            // 粗略精度
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            criteria.setSpeedRequired(false);

            if (null != locationManager) {
                // Passing false lets this pick a provider even if it is disabled; such a provider
                // can still hold an old cached fix.
                String name = locationManager.getBestProvider(criteria, false);

                // Any exception here, such as a SecurityException when location permission is
                // missing, jumps to the catch and skips both fallbacks below.
                bestLocation = locationManager.getLastKnownLocation(name);

                // 依次回退到GPS和网络定位
                if (null == bestLocation) {
                    bestLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }

                if (null == bestLocation) {
                    bestLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            }
        } catch (Exception e) {
            // Errors are only logged, and null is returned, so callers handle a failure the same
            // way as having no cached location.
            Log.e("3KTools", "get location error: " + e.getMessage());
        }

        return bestLocation;
    }
}
