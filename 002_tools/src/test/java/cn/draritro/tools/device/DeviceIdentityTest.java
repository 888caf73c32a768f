/*
 * Tests DeviceIdentity.getDeviceIdentity, which returns 32 lowercase hex characters and saves them
 * twice: under "device_identity" in the "device_info" preferences and in a file on external
 * storage. The tests cover reuse of a saved value, falling back to the file copy, replacing values
 * that fail the pattern, and whether a fresh value comes from device data (the same each time) or
 * is random. forget() clears both copies between computations, so each call after it must work out
 * a new identity.
 */
package cn.draritro.tools.device;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdentityTest {

    private Context context;
    private File file;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // External storage must report mounted, or the file copy could not be written or read.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        file = new File(Environment.getExternalStorageDirectory(), "3kwan/.device.info");
    }

    /**
     * Returns the preferences copy, or null when none is saved.
     */
    private String stored() {
        return context.getSharedPreferences("device_info", 0).getString("device_identity", null);
    }

    private void forget() {
        context.getSharedPreferences("device_info", 0).edit().clear().commit();
        file.delete();
    }

    @Test
    public void identityIsSavedAndKept() throws Exception {
        String identity = DeviceIdentity.getDeviceIdentity(context);
        assertTrue(identity.matches("[0-9a-f]{32}"));
        assertEquals(identity, stored());
        // The file holds exactly the identity text and nothing else.
        assertEquals(identity, new String(Files.readAllBytes(file.toPath())));
        assertEquals(identity, DeviceIdentity.getDeviceIdentity(context));

        // The file copy is used when preferences hold none.
        context.getSharedPreferences("device_info", 0).edit().clear().commit();
        assertEquals(identity, DeviceIdentity.getDeviceIdentity(context));
    }

    @Test
    public void malformedValueIsReplaced() throws Exception {
        // 33 hex characters, one more than the pattern allows, so the call has to reject it and
        // save a new value.
        context.getSharedPreferences("device_info", 0).edit().putString("device_identity", "0123456789abcdef0123456789abcdef0").commit();
        String identity = DeviceIdentity.getDeviceIdentity(context);
        assertTrue(identity.matches("[0-9a-f]{32}"));
        assertEquals(identity, stored());

        // With both copies cleared, the file written next is the only saved value, and it fails
        // the pattern, so a new identity replaces the file content.
        forget();
        FileOutputStream out = new FileOutputStream(file);
        out.write("not an identity".getBytes());
        out.close();
        String fromBadFile = DeviceIdentity.getDeviceIdentity(context);
        assertTrue(fromBadFile.matches("[0-9a-f]{32}"));
        assertEquals(fromBadFile, new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void deviceDataGivesTheSameIdentityAgainWhileRandomDoesNot() {
        // No IMEI, the placeholder MAC and no ANDROID_ID: a random identity each time.
        String first = DeviceIdentity.getDeviceIdentity(context);
        forget();
        assertNotEquals(first, DeviceIdentity.getDeviceIdentity(context));

        // With an ANDROID_ID present, two computations with nothing saved give the same value, so
        // the identity is derived from it.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "1234567890abcdef");
        forget();
        String fromDevice = DeviceIdentity.getDeviceIdentity(context);
        forget();
        assertEquals(fromDevice, DeviceIdentity.getDeviceIdentity(context));

        // A listed ANDROID_ID counts as none.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "b60c1331c28078c1");
        forget();
        String special = DeviceIdentity.getDeviceIdentity(context);
        forget();
        assertNotEquals(special, DeviceIdentity.getDeviceIdentity(context));
    }
}
