/*
 * Tests effect-pack downloads through the shared MaterialManager instance against a local JDK HTTP
 * server. Before each test the server starts on a free port and counts every request. Paths
 * starting with /pack get a one-entry zip, paths starting with /missing get a 404, and every other
 * path gets plain text that is not a zip. Each test starts a download and polls a Heard recorder
 * until it holds a folder or an error code. Those results are then checked against the unpacked
 * content, the request count and the error codes.
 */
package com.ralrotia.eggplant.room.materials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.ralrotia.commonutils.AppContextHolder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

// ROOM-30: an effect pack is downloaded once, unzipped into the Materials folder and handed on.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MaterialManagerTest {
    private HttpServer server;
    /**
     * Counts every request, including failing ones. JUnit builds a new test instance per test
     * method, so each test starts from zero.
     */
    private final AtomicInteger hits = new AtomicInteger();

    /** What the callback heard: the folder, or the error code. */
    private static class Heard implements MaterialManager.MaterialCallback {
        /**
         * The folder and the error code are set by the callbacks; await stops as soon as either
         * one is non-null.
         */
        File dir;
        Integer error;

        @Override public void onReady() { }
        @Override public void onProgress(int progress) { }
        @Override public void onComplete(File directory) { dir = directory; }
        @Override public void onError(int errorCode) { error = errorCode; }

        /**
         * Polls up to 300 rounds of idling the main looper and sleeping 20 ms, so about six
         * seconds of waiting. Idling runs work posted to Robolectric's main looper, which does not
         * run by itself. On timeout it returns anyway, and the failure shows up as a null dir or
         * error in the caller's asserts.
         */
        Heard await() throws InterruptedException {
            for (int i = 0; i < 300 && dir == null && error == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            return this;
        }
    }

    /**
     * Builds the zip in memory. The entry name "pack/data.json" puts data.json inside a top-level
     * folder named pack.
     */
    private static byte[] zip(String name, String content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    @Before
    public void startServer() throws Exception {
        AppContextHolder.setAppContext(RuntimeEnvironment.getApplication());
        byte[] pack = zip("pack/data.json", "{}");
        // Port 0 lets the system pick a free port, so url() only works after this setup has run. A
        // backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // The body is chosen before the 404 check. /broken.zip does not start with /pack, so
            // it receives the "not a zip" text.
            byte[] body = path.startsWith("/pack") ? pack : "not a zip".getBytes(StandardCharsets.UTF_8);
            if (path.startsWith("/missing")) {
                // A length of -1 sends the 404 with no response body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void packIsUnzippedOnceThenServedFromTheFolder() throws Exception {
        Heard first = new Heard();
        MaterialManager.getInstance().downloadMaterial(url("/pack.zip"), first);
        first.await();
        // /pack.zip and the zip's top entry both give the name pack, so this check passes
        // whichever of the two the folder is named after.
        assertEquals("pack", first.dir.getName());
        assertEquals("{}", new String(Files.readAllBytes(new File(first.dir, "data.json").toPath()), StandardCharsets.UTF_8));
        assertTrue(first.dir.getPath().contains("Materials"));

        Heard again = new Heard();
        MaterialManager.getInstance().downloadMaterial(url("/pack.zip"), again);
        again.await();
        assertEquals(first.dir, again.dir);
        // One request in total means the second download was answered from the unpacked folder
        // without contacting the server.
        assertEquals(1, hits.get());
    }

    @Test
    public void failedDownloadAndBrokenZipAreTold() throws Exception {
        // The 404 is reported as -1, and a 200 response whose body cannot be unzipped is reported
        // as -3.
        assertEquals(Integer.valueOf(-1), waitFor("/missing.zip").error);
        assertEquals(Integer.valueOf(-3), waitFor("/broken.zip").error);
    }

    private Heard waitFor(String path) throws InterruptedException {
        Heard heard = new Heard();
        MaterialManager.getInstance().downloadMaterial(url(path), heard);
        return heard.await();
    }
}
