/*
 * Robolectric tests of BitmapCacheManager.loadImage against a local HttpServer. The server serves
 * an 8x8 PNG for every path except /missing.png, which gets 404, and counts each request in hits.
 * The load helper waits for the AsyncTask serial executor and then idles the main looper so the
 * result reaches the view. The tests cover fetching from network, then memory, then disk; a late
 * download not overwriting a newer image; and a failed download leaving both view and disk cache
 * empty. Disk entries are named by the MD5 of the url.
 */
package cn.draritro.tools.bitmap;

import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import cn.draritro.tools.encryption.Md5Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BitmapCacheManagerTest {

	private HttpServer server;
	/**
	 * Counts every request, so a test can show that later loads were served from a cache.
	 */
	private final AtomicInteger hits = new AtomicInteger();
	private File cacheDir;

	@Before
	public void setUp() throws IOException {
		BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		final ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		// Port 0 lets the system pick a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				hits.incrementAndGet();
				boolean found = !exchange.getRequestURI().getPath().equals("/missing.png");
				// A length of -1 tells sendResponseHeaders there is no body.
				exchange.sendResponseHeaders(found ? 200 : 404, found ? png.size() : -1);
				if (found) {
					exchange.getResponseBody().write(png.toByteArray());
				}
				exchange.close();
			}
		});
		server.start();
		cacheDir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "images");
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private ImageView load(BitmapCacheManager manager, String url) throws InterruptedException {
		return load(manager, new ImageView(RuntimeEnvironment.getApplication()), url);
	}

	private ImageView load(BitmapCacheManager manager, ImageView view, String url) throws InterruptedException {
		manager.loadImage(view, url);
		// Runs after the load's doInBackground, which has posted its result by then.
		final CountDownLatch loaded = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks one at a time in submission order, so this marker runs only
		// after the load queued before it. This holds only if loadImage uses that executor.
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			public void run() {
				loaded.countDown();
			}
		});
		// The ten-second limit turns a stuck load into a test failure instead of a hang.
		assertTrue(loaded.await(10, TimeUnit.SECONDS));
		// Idling runs the posted result on the main thread, which sets the drawable.
		shadowOf(Looper.getMainLooper()).idle();
		return view;
	}

	@Test
	public void imageComesFromTheNetworkThenMemoryThenDisk() throws Exception {
		BitmapCacheManager manager = new BitmapCacheManager(RuntimeEnvironment.getApplication(), cacheDir.getPath());
		String url = url("/logo.png");
		ImageView first = load(manager, url);
		assertNotNull(first.getDrawable());
		// The network load wrote a non-empty file under the MD5 name of the url.
		assertTrue(new File(cacheDir, Md5Utils.encodeByMD5(url)).length() > 0);

		ImageView second = new ImageView(RuntimeEnvironment.getApplication());
		manager.loadImage(second, url);
		// No waiting is needed here: a memory hit sets the same Bitmap instance during loadImage.
		assertSame(((BitmapDrawable) first.getDrawable()).getBitmap(), ((BitmapDrawable) second.getDrawable()).getBitmap());

		ImageView fromDisk = new ImageView(RuntimeEnvironment.getApplication());
		// A new manager starts with an empty memory cache, so this image can only come from the
		// disk file, and it is already set when loadImage returns.
		new BitmapCacheManager(RuntimeEnvironment.getApplication(), cacheDir.getPath()).loadImage(fromDisk, url);
		assertNotNull(fromDisk.getDrawable());
		// Only the first load reached the server.
		assertEquals(1, hits.get());
	}

	@Test
	public void lateDownloadDoesNotReplaceTheViewsNewerImage() throws Exception {
		BitmapCacheManager manager = new BitmapCacheManager(RuntimeEnvironment.getApplication(), cacheDir.getPath());
		ImageView view = load(manager, url("/icon.png"));
		BitmapDrawable icon = (BitmapDrawable) view.getDrawable();
		// The view is reused for the cached icon while the banner is still downloading.
		manager.loadImage(view, url("/banner.png"));
		// The cached icon is set at once. The wait also lets the queued banner download finish,
		// and that late result must not replace the icon.
		load(manager, view, url("/icon.png"));
		assertSame(icon.getBitmap(), ((BitmapDrawable) view.getDrawable()).getBitmap());
		// One request for the icon and one for the banner; the second icon load made none.
		assertEquals(2, hits.get());
	}

	@Test
	public void failedDownloadLeavesViewAndCacheEmpty() throws Exception {
		BitmapCacheManager manager = new BitmapCacheManager(RuntimeEnvironment.getApplication(), cacheDir.getPath());
		String url = url("/missing.png");
		ImageView view = load(manager, url);
		// After a 404 the view gets no drawable, and no disk entry is created.
		assertNull(view.getDrawable());
		assertFalse(new File(cacheDir, Md5Utils.encodeByMD5(url)).exists());
		assertEquals(1, hits.get());
	}
}
