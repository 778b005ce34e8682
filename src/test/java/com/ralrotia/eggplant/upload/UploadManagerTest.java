/*
 * Runs UploadManager against a backend and checks what comes back through the upload callback.
 * setUp calls pointAtBackend and writes a four-byte temporary picture, and each test passes that
 * file to uploadFile. The shared callback appends path, success flag and URL to results, so the
 * tests can wait on its size and inspect each answer. The refusal test starts its own local
 * HttpServer, and tearDown stops it.
 */
package com.ralrotia.eggplant.upload;

import static com.ralrotia.eggplant.mineTab.MineTestSupport.pointAtBackend;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrotia.account.AccountManager;
import com.ralrotia.account.AppConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import bellenor.FcgiGw;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UploadManagerTest {
    /**
     * Each callback call adds one {path, success, url} triple, so a test counts entries to know
     * how many uploads have answered. Index 1 holds the Boolean success and index 2 the URL.
     */
    private final List<Object[]> results = new ArrayList<>();
    private final UploadCallback callback = (path, success, url) -> results.add(new Object[]{path, success, url});
    private File picture;
    /**
     * Only the refusal test sets this; it stays null otherwise, which is why tearDown checks it
     * before stopping.
     */
    private HttpServer refusing;

    @Before
    public void setUp() throws Exception {
        pointAtBackend();
        picture = File.createTempFile("avatar", ".jpg");
        // These four known bytes let the first test compare what the CDN URL serves with what was
        // uploaded.
        Files.write(picture.toPath(), new byte[]{1, 2, 3, 4});
    }

    @After
    public void tearDown() {
        if (refusing != null) {
            refusing.stop(0);
        }
    }

    // IMPAY-18: the avatar goes to its signed address and comes back as its CDN URL, once.
    @Test
    public void uploadReturnsCdnUrlOfTheStoredFileAndCachesIt() throws Exception {
        UploadManager manager = new UploadManager();
        manager.uploadFile(picture.getPath(), callback);
        waitFor(() -> results.size() == 1);
        assertEquals(true, results.get(0)[1]);
        String cdnUrl = (String) results.get(0)[2];
        // The URL itself is the assertion message, so a failure shows what came back.
        assertTrue(cdnUrl, cdnUrl.endsWith(".jpg"));
        try (InputStream in = new URL(cdnUrl).openStream()) {
            assertArrayEquals(new byte[]{1, 2, 3, 4}, in.readAllBytes());
        }

        // This is the same path again, and the test expects the cached URL. No waitFor comes
        // before the size check, so the callback must run before uploadFile returns.
        manager.uploadFile(picture.getPath(), callback);
        assertEquals(2, results.size());
        assertEquals(cdnUrl, results.get(1)[2]);
    }

    @Test
    public void refusedUploadFailsAndIsTriedAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // Port 0 lets the system choose a free port, which is read back below to build the base
        // URL used by both handlers and the app.
        refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String url = "http://127.0.0.1:" + refusing.getAddress().getPort();
        refusing.createContext("/fcgi/gw/uploadfaceicon", exchange -> {
            asked.incrementAndGet();
            // The gateway answers with a signed address on this same server, so the upload itself
            // lands on the /upload handler below.
            byte[] body = FcgiGw.UploadFaceIconRsp.newBuilder().setCDNUrl(url + "/cdn/x.jpg")
                    .setSign(url + "/upload?sign=old").build().toByteArray();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        refusing.createContext("/upload", exchange -> {
            exchange.getRequestBody().readAllBytes();
            // The request body is drained before answering 403 so the client can finish writing;
            // length -1 sends no body.
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        refusing.start();
        // The device info provider becomes a dynamic proxy: getServerUrl returns the local server,
        // any other String-returning method returns "QZ", and every other method returns null.
        AccountManager.getInstance().setDeviceInfoProvider((AppConfig) Proxy.newProxyInstance(
                AppConfig.class.getClassLoader(), new Class<?>[]{AppConfig.class},
                (proxy, method, args) -> method.getName().equals("getServerUrl") ? url
                        : method.getReturnType() == String.class ? "QZ" : null));

        UploadManager manager = new UploadManager();
        manager.uploadFile(picture.getPath(), callback);
        waitFor(() -> results.size() == 1);
        assertFalse((Boolean) results.get(0)[1]);
        // When asked reaches 2, the failed upload was not cached: the second call went back to the
        // gateway for a sign instead of reusing the first answer.
        manager.uploadFile(picture.getPath(), callback);
        waitFor(() -> results.size() == 2);
        assertEquals(2, asked.get());
    }
}
