/*
 * Walks through the library in one Robolectric test as an app would call it, printing each result.
 * First it sets up what a device would supply: mounted external storage, the two storage
 * permissions and a last known GPS location. It then writes two log lines and reads back the log
 * file, prints the device identity and a UUID, does an AES encrypt and decrypt round trip, stores
 * and reads back a row through DBManager, and prints the location string.
 */
package cn.draritro.tools.example;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;

import cn.draritro.tools.AesCrypto;
import cn.draritro.tools.LogUtils;
import cn.draritro.tools.SDCardUtils;
import cn.draritro.tools.UUIDUtils;
import cn.draritro.tools.db.DBManager;
import cn.draritro.tools.device.DeviceIdentity;
import cn.draritro.tools.location.LocationUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The library as an app calls it, run under Robolectric: mvn -q test -Dtest=ToolsExample
 */
@RunWith(RobolectricTestRunner.class)
public class ToolsExample {

    /**
     * Its two fields become the columns of the table that createTable makes, with id as the
     * primary key.
     */
    public static class Note {
        int id;
        String text;
    }

    @Test
    public void run() throws Exception {
        // The device's part: mounted storage, granted permissions, a known location.
        Application context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(116.397);
        location.setLatitude(39.908);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        LogUtils.i("example started");
        LogUtils.d("a debug line, stored encrypted");
        // The log file lives under the SD card path returned by SDCardUtils and is read as GBK
        // text, so the printed lines show what both log calls left there.
        List<String> log = Files.readAllLines(new File(SDCardUtils.getSDCardPath() + "kkk_tools/log.txt").toPath(), Charset.forName("gbk"));
        System.out.println("LogUtils log.txt:");
        for (String line : log) {
            System.out.println("  " + line);
        }

        System.out.println("DeviceIdentity.getDeviceIdentity: " + DeviceIdentity.getDeviceIdentity(context));
        System.out.println("UUIDUtils.getUUID: " + UUIDUtils.getUUID(context));

        AesCrypto aes = new AesCrypto();
        // The same 16-character key string is used for encrypt and decrypt, so the printed pair
        // shows whether "hello" comes back.
        String encrypted = aes.encrypt("hello", "0123456789abcdef");
        System.out.println("AesCrypto.encrypt: " + encrypted + ", decrypt: " + aes.decrypt(encrypted, "0123456789abcdef"));

        DBManager db = DBManager.getInstance();
        db.init(context, "example.db", 1);
        db.createTable(Note.class, "id");
        ContentValues values = new ContentValues();
        values.put("id", 1);
        values.put("text", "buy milk");
        // The insert result is not checked here; the query below prints whatever row id 1 holds.
        db.insert(Note.class, values);
        Note note = db.queryByPrimaryKey(Note.class, "id", "1");
        System.out.println("DBManager.queryByPrimaryKey: id=" + note.id + ", text=" + note.text);

        // Prints longitude before latitude, "116.397,39.908" for the location set above.
        System.out.println("LocationUtils.getLocations: " + LocationUtils.getLocations(context));
    }
}
