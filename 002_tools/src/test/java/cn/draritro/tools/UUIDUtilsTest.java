/*
 * Robolectric tests of UUIDUtils.getUUID: the id's format, its encrypted copies in the cache
 * directory and on external storage, and each copy's ability to restore the other. A second test
 * shows that without storage permissions only the cache copy is written and reused.
 */
package cn.draritro.tools;

import android.Manifest;
import android.app.Application;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UUIDUtilsTest {

	private Application context;
	private File cacheCopy;
	private File externalCopy;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// External storage is reported as mounted so the external copy can be written when
		// permissions allow.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		cacheCopy = new File(context.getCacheDir(), "UUID_C.DAT");
		externalCopy = new File(Environment.getExternalStorageDirectory(), "Android/data/3kwan/UUID_C.DAT");
	}

	@Test
	public void uuidIsMadeKeptAndRestoredFromTheExternalCopy() {
		// Both storage permissions are granted so getUUID may use the external copy.
		shadowOf(context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		String uuid = UUIDUtils.getUUID(context);
		// Expected form: "uar_", then 10 digits, then 18 lowercase letters or digits.
		assertTrue(uuid, uuid.matches("uar_\\d{10}[a-z0-9]{18}"));
		assertTrue(cacheCopy.exists());
		assertTrue(externalCopy.exists());
		// Both copies are encrypted.
		assertFalse(FileUtils.readFile(externalCopy.getPath()).contains("uar_"));
		// A repeat call returns the stored id instead of making a new one.
		assertEquals(uuid, UUIDUtils.getUUID(context));

		assertTrue(cacheCopy.delete());
		// With the cache copy gone, the external copy alone supplies the id and the cache copy is
		// rewritten.
		assertEquals(uuid, UUIDUtils.getUUID(context));
		assertTrue(cacheCopy.exists());

		// The cache copy alone brings the external one back.
		assertTrue(externalCopy.delete());
		assertEquals(uuid, UUIDUtils.getUUID(context));
		assertTrue(externalCopy.exists());
	}

	@Test
	public void withoutStoragePermissionsOnlyTheCacheCopyIsUsed() {
		// Nothing is granted here, so getUUID is expected to leave external storage untouched.
		String uuid = UUIDUtils.getUUID(context);
		assertTrue(cacheCopy.exists());
		assertFalse(externalCopy.exists());
		assertEquals(uuid, UUIDUtils.getUUID(context));
	}
}
