/*
 * Runs DownloadManager against a local HTTP server that serves SIZE seeded random bytes at
 * /file.bin. A HEAD request returns only the length. A GET must name a byte range and is answered
 * with 206 in 4 KB pieces, with a pause between pieces that tests can set. Listener callbacks
 * reach the Recorder through the main looper, which Robolectric keeps paused, so the tests idle it
 * by hand while polling. The tests check one range request per thread, rising progress up to SIZE,
 * the exact file contents, and that pause and resume only fetch bytes not yet written.
 */
package cn.draritro.tools.download;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    /**
     * 307207 bytes, which splits unevenly both among 3 threads (102402.33 each) and into 4096-byte
     * pieces (75 full pieces plus 7 bytes), so the rounding at range and piece ends is covered.
     */
    private static final int SIZE = 300 * 1024 + 7;

    /**
     * Filled from Random(7) in setUp, so the content is the same on every run and is compared byte
     * for byte with the saved file.
     */
    private final byte[] served = new byte[SIZE];
    /** Each Range request as {first byte, last byte}. */
    private final List<int[]> ranges = new CopyOnWriteArrayList<int[]>();
    /** Milliseconds the server waits between 4 KB pieces. */
    private volatile int delay;
    /**
     * Bound to port 0 in setUp, so the system picks a free port and url is built from the port
     * actually used.
     */
    private HttpServer server;
    private String url;
    private String dir;

    /** Records what a listener was told, in order. */
    static class Recorder implements OnDownloadListener {
        List<Integer> starts = new ArrayList<Integer>();
        List<Integer> progress = new ArrayList<Integer>();
        int ends;

        public void downloadStart(int max) {
            starts.add(max);
        }

        public void downloadProgress(int value) {
            progress.add(value);
        }

        public void downloadEnd() {
            ends++;
        }

        int last() {
            return progress.isEmpty() ? 0 : progress.get(progress.size() - 1);
        }

        /**
         * Requires strictly increasing values, so a repeated or backward progress report fails the
         * test.
         */
        void assertRising() {
            for (int i = 1; i < progress.size(); i++) {
                assertTrue(progress.get(i) > progress.get(i - 1));
            }
        }
    }

    @Before
    public void setUp() throws IOException {
        new Random(7).nextBytes(served);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/file.bin", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // HEAD answers with only Content-Length; passing -1 to sendResponseHeaders means
                // no body is sent.
                if (exchange.getRequestMethod().equals("HEAD")) {
                    exchange.getResponseHeaders().set("Content-Length", String.valueOf(SIZE));
                    exchange.sendResponseHeaders(200, -1);
                    exchange.close();
                    return;
                }
                // Each GET must carry a closed range, bytes=first-last; the handler has no
                // whole-file path.
                String[] range = exchange.getRequestHeaders().getFirst("Range").replace("bytes=", "").split("-");
                int first = Integer.parseInt(range[0]);
                int last = Integer.parseInt(range[1]);
                ranges.add(new int[]{first, last});
                exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + SIZE);
                // The length sent is inclusive of both ends, e.g. bytes=0-102401 sends 102402
                // bytes.
                exchange.sendResponseHeaders(206, last - first + 1);
                OutputStream body = exchange.getResponseBody();
                try {
                    // Writing 4096 bytes at a time, with a flush and the delay after each piece,
                    // lets a pause land partway through a range.
                    for (int pos = first; pos <= last; pos += 4096) {
                        body.write(served, pos, Math.min(4096, last + 1 - pos));
                        body.flush();
                        Thread.sleep(delay);
                    }
                } catch (Exception clientGone) {
                    // a paused download closes its connection
                }
                exchange.close();
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/file.bin";
        dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "downloads").getPath();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Polls up to 3000 rounds of about 5 ms, running queued main-looper work each round until an
     * end (or, with ended false, a first progress value) has been seen. The final idle delivers
     * callbacks posted after the loop stopped.
     */
    private static void idleUntil(Recorder recorder, boolean ended) throws InterruptedException {
        for (int i = 0; i < 3000 && (ended ? recorder.ends == 0 : recorder.progress.isEmpty()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Adds up the inclusive lengths of the requests made from index on, e.g. {0, 99} counts as 100
     * bytes.
     */
    private int requestedSince(int index) {
        int bytes = 0;
        for (int[] range : ranges.subList(index, ranges.size())) {
            bytes += range[1] - range[0] + 1;
        }
        return bytes;
    }

    private DownloadManager manager(Recorder recorder) {
        // Three threads, so a fresh download is split into three Range requests.
        DownloadManager manager = new DownloadManager(RuntimeEnvironment.getApplication(), 3, dir, "file.bin", url);
        manager.setOnDownloadListener(recorder);
        return manager;
    }

    @Test
    public void resumableDownloadGetsTheWholeFile() throws Exception {
        Recorder recorder = new Recorder();
        manager(recorder).multiparThreadResumeDownload();
        idleUntil(recorder, true);
        assertEquals(1, recorder.ends);
        assertEquals(SIZE, recorder.last());
        assertEquals(SIZE, (int) recorder.starts.get(0));
        recorder.assertRising();
        assertEquals(3, ranges.size());
        assertArrayEquals(served, Files.readAllBytes(new File(dir, "file.bin").toPath()));
    }

    @Test
    public void pausedDownloadResumesWithoutFetchingWrittenBytesAgain() throws Exception {
        // 40 ms per 4 KB piece slows the transfer enough for the pause to come before the file is
        // complete.
        delay = 40;
        Recorder first = new Recorder();
        DownloadManager manager = manager(first);
        manager.multiparThreadResumeDownload();
        idleUntil(first, false);
        manager.pauseMultiparThreadResumeDownload();
        shadowOf(Looper.getMainLooper()).idle();
        // After the pause and an idle, the last progress value is taken as the number of bytes
        // already written.
        int saved = first.last();
        assertTrue(saved > 0 && saved < SIZE);

        // The same manager again, paused once more.
        int requests = ranges.size();
        manager.multiparThreadResumeDownload();
        for (int i = 0; i < 3000 && first.last() == saved; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        manager.pauseMultiparThreadResumeDownload();
        shadowOf(Looper.getMainLooper()).idle();
        // The resumed requests cover exactly the bytes missing at the first pause, none of those
        // already written.
        assertEquals(SIZE - saved, requestedSince(requests));
        saved = first.last();
        assertTrue(saved < SIZE);
        assertEquals(0, first.ends);
        first.assertRising();

        // A new manager learns of the saved bytes and finishes the rest.
        delay = 0;
        requests = ranges.size();
        Recorder second = new Recorder();
        manager(second).multiparThreadResumeDownload();
        idleUntil(second, true);
        assertEquals(SIZE - saved, requestedSince(requests));
        assertEquals(SIZE, (int) second.starts.get(0));
        // The first report from the new manager equals the bytes saved earlier, so the saved
        // positions are read back from storage before anything is fetched.
        assertEquals(saved, (int) second.progress.get(0));
        assertEquals(SIZE, second.last());
        assertEquals(1, second.ends);
        second.assertRising();
        assertArrayEquals(served, Files.readAllBytes(new File(dir, "file.bin").toPath()));
    }

    @Test
    public void plainMultiThreadDownloadGetsTheWholeFile() throws Exception {
        Recorder recorder = new Recorder();
        // The plain path also makes three ranged requests and produces the same file.
        manager(recorder).multiparThreadDownload();
        idleUntil(recorder, true);
        assertEquals(SIZE, (int) recorder.starts.get(0));
        assertEquals(SIZE, recorder.last());
        assertEquals(1, recorder.ends);
        recorder.assertRising();
        assertEquals(3, ranges.size());
        assertArrayEquals(served, Files.readAllBytes(new File(dir, "file.bin").toPath()));
    }
}
