/*
 * Tests DownloadTask against a local HttpServer that serves a 16-byte body from the start given in
 * any Range header. runToEnd starts a task and pumps the main looper until its state is 3 or 4,
 * the two end values the tests expect. The cases cover a plain download, resuming from a ".tmp_"
 * file, a 416 that forces a restart, starting again after a failed connection, and a 404.
 */
package com.ralrotia.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Robolectric with a plain Application; work the task posts to the main looper only runs when a
 * test idles it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DownloadTaskTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private final byte[] body = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile.
     */
    private volatile String lastRange;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file", exchange -> {
            lastRange = exchange.getRequestHeaders().getFirst("Range");
            // The regex keeps the digits before the dash, so "bytes=4-" gives 4; with no header
            // the start is 0.
            int from = lastRange == null ? 0 : Integer.parseInt(lastRange.replaceAll("\\D*(\\d+)-.*", "$1"));
            // A start at or past the end gets 416 with no body (length -1): a 40-byte temp file
            // asks for 40, and 40 ≥ 16.
            if (from >= body.length) {
                exchange.sendResponseHeaders(416, -1);
            } else {
                // A start of 4 sends 206 with the 12 bytes "456789abcdef"; a start of 0 sends 200
                // with all 16.
                exchange.sendResponseHeaders(from == 0 ? 200 : 206, body.length - from);
                try (OutputStream out = exchange.getResponseBody()) { out.write(body, from, body.length - from); }
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() { server.stop(0); }

    private String url() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/file"; }

    private int runToEnd(DownloadTask task) throws InterruptedException {
        task.start();
        // Bounded at 500 rounds of 10 ms, about 5 s; after that the current state is returned, so
        // a stuck task fails the assertion rather than hanging.
        for (int i = 0; i < 500 && task.getState() != 3 && task.getState() != 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return task.getState();
    }

    // LIB-21: a download lands in the target file and reports success.
    @Test
    public void downloadsIntoTargetFile() throws Exception {
        File target = new File(folder.getRoot(), "a.bin");
        DownloadTask task = new DownloadTask(url(), target);
        assertEquals(3, runToEnd(task));
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
        assertEquals(100, task.getProgress());
    }

    // A partial temp file is resumed with a Range header from its length.
    @Test
    public void resumesFromPartialTempFile() throws Exception {
        File target = new File(folder.getRoot(), "b.bin");
        // The temp file is the target name with a ".tmp_" prefix, holding the body's first 4
        // bytes, so the task should ask from byte 4 and end with the whole body.
        Files.write(new File(folder.getRoot(), ".tmp_b.bin").toPath(), "0123".getBytes(StandardCharsets.UTF_8));
        assertEquals(3, runToEnd(new DownloadTask(url(), target)));
        assertEquals("bytes=4-", lastRange);
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
    }

    // A temp file longer than the resource gets 416, and the task restarts from scratch.
    @Test
    public void restartsWithoutRangeOn416() throws Exception {
        File target = new File(folder.getRoot(), "c.bin");
        // 40 zero bytes exceed the 16-byte resource, and lastRange being null shows the final
        // request carried no Range.
        Files.write(new File(folder.getRoot(), ".tmp_c.bin").toPath(), new byte[40]);
        assertEquals(3, runToEnd(new DownloadTask(url(), target)));
        assertEquals(null, lastRange);
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
    }

    // A download that failed can be started again.
    @Test
    public void startsAgainAfterAFailure() throws Exception {
        // Nothing in the test listens on port 1 of loopback, so the connection fails.
        DownloadTask task = new DownloadTask("http://127.0.0.1:1/file", new File(folder.getRoot(), "e.bin"));
        assertEquals(4, runToEnd(task));
        assertTrue(task.start());
    }

    // An HTTP error fails the task; the cancelled request does not turn it into "cancelled".
    @Test
    public void httpErrorEndsFailed() throws Exception {
        // Added to the running server; every request to this path gets 404 with no body.
        server.createContext("/missing", exchange -> { exchange.sendResponseHeaders(404, -1); exchange.close(); });
        DownloadTask task = new DownloadTask(url().replace("/file", "/missing"), new File(folder.getRoot(), "d.bin"));
        assertEquals(4, runToEnd(task));
        // About 200 ms more of idling lets any late callback run before checking the state is
        // still 4.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(4, task.getState());
    }
}
