package cn.draritro.tools;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LogUtilsTest {

	private static List<String> logLines() throws Exception {
		// The log path is fixed when LogUtils is first loaded, which may be in an earlier test.
		Field field = LogUtils.class.getDeclaredField("filePath");
		field.setAccessible(true);
		File file = new File((String) field.get(null));
		// Lines are decoded as GBK. A missing file counts as no lines.
		return file.exists() ? Files.readAllLines(file.toPath(), Charset.forName("gbk")) : Collections.<String>emptyList();
	}

	@Test
	public void levelsAppendTimedTaggedLines() throws Exception {
		// Later lines are indexed from here, so lines from earlier tests are skipped.
		int before = logLines().size();
		LogUtils.w("careful");
		LogUtils.i("hello");
		LogUtils.e(new IllegalStateException("broken"));
		List<String> lines = logLines();
		// The tag is "kkk_tools:Class.method(L:line)"; index 4 of the stack is the caller on ART,
		// one frame further up on the JVM.
		String prefix = "\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}:\\d{3}-->kkk_tools:[\\w$]+\\.[\\w$]+\\(L:-?\\d+\\):";
		assertTrue(lines.get(before), lines.get(before).matches(prefix + "careful"));
		assertTrue(lines.get(before + 1).matches(prefix + "hello"));
		assertTrue(lines.get(before + 2).matches(prefix + "java.lang.IllegalStateException: broken"));
		// The exception's first stack frame follows on its own indented line.
		assertTrue(lines.get(before + 3).trim().startsWith("at cn.draritro.tools.LogUtilsTest."));
	}

	@Test
	public void debugLineIsStoredAsCiphertext() throws Exception {
		int before = logLines().size();
		LogUtils.d("secret text");
		List<String> lines = logLines();
		// Exactly one line per call.
		assertEquals(before + 1, lines.size());
		String line = lines.get(before);
		assertFalse(line.contains("secret text"));
		// The stored text starts after the first "):" that closes the tag.
		String stored = line.substring(line.indexOf("):") + 2);
		// One block of the 2048-bit key.
		assertEquals(256, Base64.decode(stored, Base64.NO_WRAP).length);
	}
}
