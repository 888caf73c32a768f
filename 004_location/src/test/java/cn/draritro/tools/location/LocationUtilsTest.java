/*
 * Tests LocationUtils against the last known GPS location set on Robolectric's LocationManager
 * shadow, with Geocoder.getFromLocation replaced by the GeocodingService shadow. Locations come
 * out as "longitude,latitude", with "0,0" when there is no location or the context is null.
 * Addresses come out either as an underscore-joined string or as a four-part array. Both are empty
 * or null when there is no location or the geocoder finds nothing.
 */
package cn.draritro.tools.location;

import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationUtilsTest.GeocodingService.class)
public class LocationUtilsTest {

    /**
     * Stands in for the geocoding service: answers every lookup with the addresses set here.
     */
    @Implements(Geocoder.class)
    public static class GeocodingService {
        /**
         * Static and shared across tests, so setUp puts in a new empty list before each one.
         */
        static List<Address> addresses = new ArrayList<Address>();
        /**
         * Records the last lookup as {latitude, longitude}, in the geocoder's own argument order.
         */
        static double[] asked;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            asked = new double[]{latitude, longitude};
            return addresses;
        }
    }

    private Application context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        GeocodingService.addresses = new ArrayList<Address>();
    }

    /**
     * Takes longitude first, the same order that getLocations prints.
     */
    private void setLastKnownLocation(double longitude, double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    @Test
    public void locationsAreLongitudeThenLatitude() {
        assertEquals("0,0", LocationUtils.getLocations(context));
        assertEquals("0,0", LocationUtils.getLocations(null));
        setLastKnownLocation(116.4, 39.9);
        assertEquals("116.4,39.9", LocationUtils.getLocations(context));
        assertEquals(39.9, LocationUtils.getLocationsObj(context).getLatitude(), 0);
    }

    @Test
    public void addressesComeFromTheGeocoder() {
        // No location is set yet, so there is nothing to geocode: empty string and null array.
        assertEquals("", LocationUtils.getLocationAddressStr(context));
        assertNull(LocationUtils.getLocationAddressArr(context));
        assertNull(LocationUtils.getLocationAddressArr(null));
        setLastKnownLocation(116.4, 39.9);
        // A location but an empty geocoder answer gives the same empty results.
        assertEquals("", LocationUtils.getLocationAddressStr(context));
        assertNull(LocationUtils.getLocationAddressArr(context));

        Address address = new Address(Locale.CHINA);
        address.setCountryCode("CN");
        address.setCountryName("中国");
        address.setAdminArea("北京市");
        address.setLocality("北京市");
        address.setSubLocality("东城区");
        address.setThoroughfare("东长安街");
        address.setAddressLine(0, "中国北京市东城区东长安街");
        address.setAddressLine(1, "1号");
        GeocodingService.addresses = Collections.singletonList(address);

        // Joined with "_" in this order: country code, country name, admin area, locality,
        // sub-locality, thoroughfare; the address lines are not included.
        assertEquals("CN_中国_北京市_北京市_东城区_东长安街", LocationUtils.getLocationAddressStr(context));
        assertArrayEquals(new double[]{39.9, 116.4}, GeocodingService.asked, 0);
        assertArrayEquals(new String[]{"北京市", "北京市", "东城区", "东长安街1号"}, LocationUtils.getLocationAddressArr(context));

        address.setSubLocality(null);
        // A missing sub-locality stays null in the third slot, and the last part then begins with
        // the locality's sub-area taken from elsewhere, here "东城区东长安街1号".
        assertArrayEquals(new String[]{"北京市", "北京市", null, "东城区东长安街1号"}, LocationUtils.getLocationAddressArr(context));

        address.setFeatureName("天安门");
        // Once a feature name is set, it alone fills the last slot.
        assertEquals("天安门", LocationUtils.getLocationAddressArr(context)[3]);
    }
}
