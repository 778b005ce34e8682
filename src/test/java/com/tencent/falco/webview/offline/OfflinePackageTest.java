/*
 * Tests the offline web package path end to end under Robolectric. setUp boots the framework,
 * lists the app's process in the shadow ActivityManager, and serves a package zip built by
 * packageZip from a JDK HttpServer on a free loopback port. The download tests fetch that zip
 * through the downloader service. The update test feeds a one-entry update list to
 * BidDownLoadComponent, then checks unzipping and the config. The last test unpacks a package by
 * hand and checks that pages and sub-resources come from it. Results that arrive asynchronously
 * are polled with await, which also drains the main looper between looks.
 */
package com.tencent.falco.webview.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.tencent.falco.base.IDownLoaderService;
import com.tencent.falco.base.IWebViewService;
import com.tencent.falco.framework.Falco;
import com.tencent.falco.framework.FalcoBootTestAccess;
import com.tencent.falco.webview.FalcoWebView;
import com.tencent.falco.webview.offline.component.dowload.BidDownLoadComponent;
import com.tencent.falco.webview.offline.component.dowload.BidDownLoadInfo;
import com.tencent.falco.webview.offline.component.update.UpdateInfo;
import com.tencent.falco.webview.offline.utils.OfflineUtils;
import com.tencent.falco.webview.offline.utils.ZipUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OfflinePackageTest {
    private Application app;
    private HttpServer server;
    /**
     * The bytes the server answers with; setUp sets them to a version 3 package, so tests compare
     * lengths and versions against this value.
     */
    private byte[] zip;

    /**
     * Builds a package in memory: config.json carries the given version and loadmode 1, and two
     * files sit under a folder named 127.0.0.1. That is the host the tests' urls use, and the
     * offline test expects a page of that host to resolve into this folder.
     */
    static byte[] packageZip(int version) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            z.putNextEntry(new ZipEntry("config.json"));
            z.write(("{\"version\":" + version + ",\"loadmode\":1}").getBytes(StandardCharsets.UTF_8));
            z.putNextEntry(new ZipEntry("127.0.0.1/index.html"));
            z.write("<html>offline</html>".getBytes(StandardCharsets.UTF_8));
            z.putNextEntry(new ZipEntry("127.0.0.1/app.css"));
            z.write("body{}".getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    @Before
    public void setUp() throws Exception {
        app = FalcoBootTestAccess.boot();
        // the host lists the app's own process, as Android does
        android.app.ActivityManager.RunningAppProcessInfo proc = new android.app.ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), null);
        shadowOf((android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(proc));
        zip = packageZip(3);
        // Port 0 lets the system pick a free port, so url() has to read the real port back from
        // the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Context matching is on the path only, so a url with a query such as ?b reaches this
        // handler too. Each request gets status 200 with the full zip, and its length is sent up
        // front.
        server.createContext("/pkg.zip", exchange -> {
            exchange.sendResponseHeaders(200, zip.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(zip);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Delay 0 stops the server at once, without waiting for exchanges in progress.
        server.stop(0);
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/pkg.zip";
    }

    /**
     * Polls done up to 300 times. Before each 20 ms sleep it idles the main looper so callbacks
     * posted there run, which caps the wait near 6 seconds. It returns quietly on timeout or
     * interrupt, so the assertion that follows is what reports a failure.
     */
    private static void await(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    // FALCO-37: the download service fetches a url to a path and tells every listener
    @Test
    public void downloadServiceFetchesFile() throws Exception {
        IDownLoaderService downloader = Falco.getService(IDownLoaderService.class);
        File target = new File(app.getFilesDir(), "dl/pkg.zip");
        // Integer.MIN_VALUE means no callback yet; the one-element array lets the anonymous
        // listener write the result.
        final int[] code = {Integer.MIN_VALUE};
        downloader.startDownload(url(), target.getPath(), new IDownLoaderService.IDownLoadListener() {
            @Override
            public void onCompleted(String u, int errorCode) {
                code[0] = errorCode;
            }

            @Override
            public void onProgress(int progress) {
            }
        });
        await(() -> code[0] != Integer.MIN_VALUE);
        // The download must report error code 0, and the file on disk must have the served byte
        // count.
        assertEquals(0, code[0]);
        assertEquals(zip.length, Files.readAllBytes(target.toPath()).length);
    }

    // pausing one download leaves the other downloads reporting to their callers
    @Test
    public void pausingOneDownloadKeepsOthersReporting() {
        IDownLoaderService downloader = Falco.getService(IDownLoaderService.class);
        final int[] code = {Integer.MIN_VALUE};
        IDownLoaderService.IDownLoadListener listener = new IDownLoaderService.IDownLoadListener() {
            @Override
            public void onCompleted(String u, int errorCode) {
                if (u.equals(url())) {
                    code[0] = errorCode;
                }
            }

            @Override
            public void onProgress(int progress) {
            }
        };
        downloader.startDownload(url(), new File(app.getFilesDir(), "dl/kept.zip").getPath(), listener);
        // This url differs only by its query, so the same handler serves it, but the downloader
        // keys it as a separate download that can be paused on its own.
        downloader.startDownload(url() + "?b", new File(app.getFilesDir(), "dl/paused.zip").getPath(), listener);
        downloader.pauseDownload(url() + "?b");
        // The listener records only callbacks for the unpaused url, so this waits for that
        // download's own completion.
        await(() -> code[0] != Integer.MIN_VALUE);
        assertEquals(0, code[0]);
    }

    // FALCO-20: the packages the server names are downloaded and unzipped under html5/<bid>/
    @Test
    public void packageIsDownloadedAndUnzipped() {
        // An update entry for business id 1001, version 3, whose full zip is the local server's
        // package.
        UpdateInfo info = new UpdateInfo();
        info.bussinessId = "1001";
        info.type = 1;
        info.version = 3;
        info.fullZipUrl = url();
        // A generic array serves as a writable holder for the list the download listener receives.
        final List<BidDownLoadInfo>[] done = new List[1];
        BidDownLoadComponent component = new BidDownLoadComponent.Builder(app)
                .setBusinessId("1001")
                .setUpdateCGI((bizHverMap, uin, source, listener) -> listener.onComplete(Collections.singletonList(info)))
                .setDownLoadListener(list -> done[0] = list)
                .build();
        component.download();
        await(() -> done[0] != null);
        assertEquals("1001", done[0].get(0).bid);
        // After the download, unZip finds the package for bid 1001, and its config reports version
        // 3, from packageZip(3).
        assertTrue(OfflineUtils.unZip("1001", app));
        assertEquals(3, OfflineUtils.getConfig("1001", app).optInt("version"));
    }

    // FALCO-21: a page of an installed package is served from disk
    @Test
    public void offlinePageIsServedFromDisk() throws Exception {
        // The package folder is the html dir for bid 1002 with the bid appended. It is filled by
        // unzipping a version 4 package directly, with no download.
        File pkg = new File(OfflineUtils.getHtmlDir("1002", app) + "1002");
        File tmp = new File(app.getCacheDir(), "p.zip");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(packageZip(4));
        }
        // A return value of 0 is taken as success.
        assertEquals(0, ZipUtils.unZipFolder(tmp.getPath(), pkg.getPath()));
        IWebViewService web = Falco.getService(IWebViewService.class);
        web.setUserUniqueId("10086");
        final String[] loaded = new String[1];
        // The web view subclass overrides loadUrl, so the url the engine settles on is captured
        // instead of loaded.
        IOfflineWebEngine engine = new OfflineWebEngine.Builder().setContext(app).setUin("10086")
                .setWebView(new com.tencent.smtt.sdk.WebView(app) {
                    @Override
                    public void loadUrl(String url) {
                        loaded[0] = url;
                    }
                }).build();
        // The _bid query names the package; the engine is expected to turn the http url into a
        // file url under that package's folder.
        engine.loadUrl("http://127.0.0.1/index.html?_bid=1002");
        await(() -> loaded[0] != null);
        assertTrue(loaded[0], loaded[0].startsWith("file://" + pkg.getPath() + "/127.0.0.1/index.html"));
        assertNotNull(engine.interceptRequest("http://127.0.0.1/index.html?_bid=1002"));
        // a path leaving the package is refused
        assertEquals(null, engine.interceptRequest("http://127.0.0.1/../../../etc/passwd?_bid=1002"));
        // the container's web view asks its client for each sub-resource: it comes from the package
        FalcoWebView w = new FalcoWebView(app);
        w.offlineLoadUrl("http://127.0.0.1/index.html?_bid=1002");
        android.webkit.WebView system = (android.webkit.WebView) w.getView();
        await(() -> shadowOf(system).getLastLoadedUrl() != null);
        // A dynamic proxy stands in for WebResourceRequest: every method call returns the Uri of
        // app.css, so getUrl() names the stylesheet.
        android.webkit.WebResourceRequest css = (android.webkit.WebResourceRequest) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{android.webkit.WebResourceRequest.class},
                (proxy, method, args) -> android.net.Uri.parse("http://127.0.0.1/app.css"));
        // Calls the client that FalcoWebView installed on its system web view, as the web view
        // itself would for a sub-resource.
        android.webkit.WebResourceResponse res = shadowOf(system).getWebViewClient().shouldInterceptRequest(system, css);
        // The response must carry the css mime type and the exact bytes packageZip stored for
        // app.css.
        assertEquals("text/css", res.getMimeType());
        assertEquals("body{}", new String(res.getData().readAllBytes(), StandardCharsets.UTF_8));
    }
}
