package com.tencent.falco.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tencent.falco.base.BaseJSPlugin;
import com.tencent.falco.base.ICustomLogAppender;
import com.tencent.falco.base.IWebViewService;
import com.tencent.falco.base.JsMethod;
import com.tencent.falco.framework.Falco;
import com.tencent.falco.framework.FalcoBootTestAccess;
import com.tencent.falco.log.LogServiceComponent;
import com.tencent.okweb.framework.config.PreloadConfig;
import com.tencent.okweb.framework.config.WebConfig;
import com.tencent.okweb.framework.core.client.BaseWebClient;
import com.tencent.okweb.framework.core.manager.OkWebManager;
import com.tencent.okweb.framework.core.ui.IWebParentProxy;
import com.tencent.smtt.sdk.CookieManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FalcoWebTest {
    private Application app;
    private IWebViewService web;

    @Before
    public void setUp() {
        app = FalcoBootTestAccess.boot();
        web = Falco.getService(IWebViewService.class);
    }

    /**
     * Depth-first search in child order; returns the first FalcoWebView found, or null when the
     * tree has none.
     */
    static FalcoWebView findWebView(View v) {
        if (v instanceof FalcoWebView) {
            return (FalcoWebView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                FalcoWebView w = findWebView(((ViewGroup) v).getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    static String lastUrl(FalcoWebView w) {
        // Idles first because bridge answers may be posted to the main looper rather than loaded
        // at once.
        shadowOf(Looper.getMainLooper()).idle();
        // Casts the wrapped view to the platform WebView to reach its shadow, so this only works
        // while FalcoWebView wraps a system WebView.
        return shadowOf((android.webkit.WebView) w.getView()).getLastLoadedUrl();
    }

    /** What the page's JS callback got: the JSON inside "javascript:cb(...)". */
    static JSONObject reply(FalcoWebView w, String callback) throws Exception {
        String url = lastUrl(w);
        String prefix = "javascript:" + callback + "(";
        assertTrue(url, url.startsWith(prefix));
        // Cuts off the prefix and the last character, the closing parenthesis: with callback
        // "vis", "javascript:vis({\"code\":0})" yields {"code":0}.
        return new JSONObject(url.substring(prefix.length(), url.length() - 1));
    }

    static void bridge(FalcoWebView w, String module, String method, String callback, String param) {
        String url = "jsbridge://" + module + "/" + method + "?callback=" + callback + "&seqid=7"
                + (param == null ? "" : "&param=" + Uri.encode(param));
        click(w, url);
    }

    /** The page navigates to url: the web view's client decides what happens. */
    static boolean click(FalcoWebView w, String url) {
        android.webkit.WebView system = (android.webkit.WebView) w.getView();
        // Returns the client's decision; true means the client took the URL itself instead of
        // letting the web view load it.
        return shadowOf(system).getWebViewClient().shouldOverrideUrlLoading(system, url);
    }

    private ActivityController<FalcoWebActivity> open(String url) {
        web.openWebActivity(url);
        Intent started = shadowOf(app).getNextStartedActivity();
        // setup() takes the activity through create, start and resume, so the page has loaded its
        // url when this returns.
        return Robolectric.buildActivity(FalcoWebActivity.class, started).setup();
    }

    // FALCO-10: a full-screen page loads its url and hears the page become hidden
    @Test
    public void fullScreenPageAndVisibility() throws Exception {
        ActivityController<FalcoWebActivity> page = open("http://127.0.0.1:1/page?needTitle=1");
        FalcoWebView w = findWebView(page.get().findViewById(R.id.container));
        assertEquals("http://127.0.0.1:1/page?needTitle=1", lastUrl(w));
        assertNotNull(page.get().findViewById(R.id.main_title));
        bridge(w, "event", "addEventListener", "vis", "{\"event\":\"visibilitychange\"}");
        // Pausing and stopping hides the page; the listener registered as "vis" then gets code 0
        // with state "0" as a string, not a number.
        page.pause().stop();
        JSONObject r = reply(w, "vis");
        assertEquals(0, r.getInt("code"));
        assertEquals("0", r.getJSONObject("data").getString("state"));
    }

    /**
     * Minimal FragmentActivity parent for embedded pages: box is the frame handed to
     * addEmbeddedWeb, and the proxy methods return the activity's own fragment managers, the
     * default WebConfig and the activity itself; closing the page finishes the activity.
     */
    public static class Host extends FragmentActivity implements IWebParentProxy {
        /**
         * Assigned in onCreate, so it is null until the activity has been set up.
         */
        FrameLayout box;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            box = new FrameLayout(this);
            root.addView(box);
            setContentView(root);
        }

        @Override
        public void closeCurrentPage() {
            finish();
        }

        @Override
        public FragmentManager getV4FragmentManager() {
            return getSupportFragmentManager();
        }

        @Override
        public android.app.FragmentManager getNormalFragmentManager() {
            return getFragmentManager();
        }

        @Override
        public WebConfig createWebConfig() {
            return WebConfig.getDefaultConfig();
        }

        @Override
        public Activity getParentActivity() {
            return this;
        }
    }

    // FALCO-11: a page embedded in a host layout, driven by loadUrl and callJs
    @Test
    public void embeddedPage() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        IWebViewService.IWebContainer c = web.addEmbeddedWeb(host.box);
        c.start("http://127.0.0.1:1/embedded", host);
        c.loadUrl("http://127.0.0.1:1/embedded");
        FalcoWebView w = findWebView(host.box);
        assertEquals("http://127.0.0.1:1/embedded", lastUrl(w));
        bridge(w, "event", "addEventListener", "onFoo", "{\"event\":\"visibilitychange\"}");
        // callJs uses the event name, not the callback, so it reaches the "onFoo" callback
        // registered for "visibilitychange" and passes {"a":1} as the reply's data.
        c.callJs("visibilitychange", new JSONObject("{\"a\":1}"));
        assertEquals(1, reply(w, "onFoo").getJSONObject("data").getInt("a"));
        // Stops the container at the end, ending the embedded page.
        c.stop();
    }

    // FALCO-12: settings given to the web module apply to new pages
    @Test
    public void userAgentSuffixApplies() {
        // The suffix is set before the view is built; the new view's user agent ends with it.
        web.setUserAgentSuffix(" falco-test/1");
        FalcoWebView w = new FalcoWebView(app);
        assertTrue(w.getSettings().getUserAgentString().endsWith(" falco-test/1"));
        // Resets the suffix so web views created later in the same process do not carry it.
        web.setUserAgentSuffix("");
    }

    // FALCO-13: cookies kept per domain are planted before a page loads
    @Test
    public void cookiesArePlanted() {
        web.getCookieMaintainer("127.0.0.1").addCookie("uid", "42");
        open("http://127.0.0.1:1/cookie");
        String cookie = CookieManager.getInstance().getCookie(".127.0.0.1");
        assertNotNull(cookie);
        assertTrue(cookie, cookie.contains("uid=42"));
    }

    // FALCO-14: app schemes open the app; the app's own schemes go to its handler
    @Test
    public void linksInsidePages() {
        FalcoWebView w = new FalcoWebView(app);
        final List<Uri> handled = new ArrayList<>();
        // The handler is the list's add method, so each Uri handed to it is recorded in order.
        web.setSchemeHandler("myapp", handled::add);
        assertTrue(click(w, "myapp://room/1"));
        assertEquals("room", handled.get(0).getHost());
        // A scheme with no handler is also taken by the client, which starts an activity with that
        // URL as its data.
        assertTrue(click(w, "mqqapi://card/show"));
        assertEquals("mqqapi", shadowOf(app).getNextStartedActivity().getData().getScheme());
    }

    // FALCO-15: ui.openUrl in the same page, in a new page, and its errors
    @Test
    public void uiModule() throws Exception {
        FalcoWebView w = findWebView(open("http://127.0.0.1:1/ui").get().findViewById(R.id.container));
        // Target 1 opens a new page: the next started activity carries the url as its "url" extra,
        // and the call answers with code 0.
        bridge(w, "ui", "openUrl", "u1", "{\"target\":1,\"url\":\"http://127.0.0.1:1/next\"}");
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals("http://127.0.0.1:1/next", next.getStringExtra("url"));
        assertEquals(0, reply(w, "u1").getInt("code"));
        // Target 5 is not accepted and answers -10002; a param that is not JSON answers -10001 and
        // still echoes the seqid 7 that bridge sends.
        bridge(w, "ui", "openUrl", "u2", "{\"target\":5,\"url\":\"x\"}");
        assertEquals(-10002, reply(w, "u2").getInt("code"));
        bridge(w, "ui", "openUrl", "u3", "not json");
        assertEquals(-10001, reply(w, "u3").getInt("code"));
        assertEquals(7, reply(w, "u3").getInt("seqid"));
        // With target 0 the page stays, and after idling the last thing loaded is still the u4
        // callback reply.
        bridge(w, "ui", "openUrl", "u4", "{\"target\":0,\"url\":\"http://127.0.0.1:1/same\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf((android.webkit.WebView) w.getView()).getLastLoadedUrl().startsWith("javascript:u4("));
    }

    // FALCO-16: device module
    @Test
    public void deviceModule() throws Exception {
        FalcoWebView w = findWebView(open("http://127.0.0.1:1/device").get().findViewById(R.id.container));
        // A null param leaves the call URL without a param part.
        bridge(w, "device", "getDeviceInfo", "d1", null);
        JSONObject data = reply(w, "d1").getJSONObject("data");
        assertEquals(android.os.Build.MODEL, data.getString("modelVersion"));
        bridge(w, "device", "getNetworkType", "d2", null);
        // Only the presence of "result" is checked, not its value.
        assertTrue(reply(w, "d2").getJSONObject("data").has("result"));
    }

    // FALCO-17: an event dispatched by one page reaches the listeners of another
    @Test
    public void eventModuleAcrossPages() throws Exception {
        // Both pages stay open; b's dispatch reaches the listener a registered, and the dispatched
        // data object arrives as a's reply data.
        FalcoWebView a = findWebView(open("http://127.0.0.1:1/a").get().findViewById(R.id.container));
        FalcoWebView b = findWebView(open("http://127.0.0.1:1/b").get().findViewById(R.id.container));
        bridge(a, "event", "addEventListener", "onPaid", "{\"event\":\"paid\"}");
        bridge(b, "event", "dispatchEvent", "x", "{\"event\":\"paid\",\"data\":{\"coins\":5}}");
        assertEquals(5, reply(a, "onPaid").getJSONObject("data").getInt("coins"));
    }

    // FALCO-18: util.writeLog writes the line under the page's filter
    @Test
    public void utilWriteLog() {
        final List<String> lines = new ArrayList<>();
        // Records only info-level lines, as "tag:msg"; the other levels record nothing, so
        // writeLog must log at info level with the filter as its tag.
        ICustomLogAppender appender = new ICustomLogAppender() {
            @Override
            public int v(String tag, String msg) {
                return 0;
            }

            @Override
            public int d(String tag, String msg) {
                return 0;
            }

            @Override
            public int i(String tag, String msg) {
                lines.add(tag + ":" + msg);
                return 0;
            }

            @Override
            public int w(String tag, String msg) {
                return 0;
            }

            @Override
            public int e(String tag, String msg) {
                return 0;
            }
        };
        // The appender list is static; the finally block removes this appender even when the
        // assertion fails, so it does not stay registered for other tests.
        LogServiceComponent.sCustomAppenders.add(appender);
        try {
            FalcoWebView w = findWebView(open("http://127.0.0.1:1/log").get().findViewById(R.id.container));
            bridge(w, "util", "writeLog", "l1", "{\"filter\":\"h5page\",\"text\":\"hello\"}");
            assertTrue(lines.toString(), lines.contains("h5page:hello"));
        } finally {
            LogServiceComponent.sCustomAppenders.remove(appender);
        }
    }

    /**
     * Answers every method with success and data {"method": <name>}; an exception while building
     * the JSON turns into callError(-1, ...). The service is given this class, not an instance,
     * together with a module name.
     */
    public static class EchoPlugin extends BaseJSPlugin {
        public EchoPlugin(BaseWebClient webClient) {
            super(webClient);
        }

        @Override
        public void handleJsMethod(String method, JsMethod jsMethod) {
            try {
                jsMethod.callSuccess(new JSONObject().put("method", method));
            } catch (Exception e) {
                jsMethod.callError(-1, e.toString());
            }
        }
    }

    // FALCO-19: an app plugin registered by module name answers its calls
    @Test
    public void appPlugin() throws Exception {
        web.addJSPluginClass("echo", EchoPlugin.class);
        FalcoWebView w = findWebView(open("http://127.0.0.1:1/plugin").get().findViewById(R.id.container));
        bridge(w, "echo", "ping", "p1", null);
        assertEquals("ping", reply(w, "p1").getJSONObject("data").getString("method"));
        // After removal a newly opened page gets no echo reply: its last URL is not a "p2"
        // callback. Pages opened before removal are not checked.
        web.removeJSPlugin("echo", EchoPlugin.class);
        FalcoWebView w2 = findWebView(open("http://127.0.0.1:1/plugin2").get().findViewById(R.id.container));
        bridge(w2, "echo", "ping", "p2", null);
        assertFalse(lastUrl(w2).startsWith("javascript:p2"));
    }

    // FALCO-22: clearing the cache removes the offline package folders
    @Test
    public void clearCacheRemovesOfflineDirs() {
        // Accepts a directory left over from an earlier run, since mkdirs returns false when the
        // directory already exists.
        java.io.File dir = new java.io.File(com.tencent.falco.webview.offline.utils.OfflineUtils.getSDRootDir(app), "html5/77");
        assertTrue(dir.mkdirs() || dir.isDirectory());
        web.clearCache();
        assertFalse(dir.exists());
    }

    // FALCO-23: a page preloaded ahead is the one a later page for that url gets
    @Test
    public void preloadedPageIsReused() {
        PreloadConfig config = new PreloadConfig();
        config.webName = "preload-test";
        // Preloads a FalcoWebStrategy for the url. The embedded container below is started with
        // the same url and no loadUrl call, so the url it shows must come from the preloaded page.
        OkWebManager.getInstance().preload(adapter -> new FalcoWebStrategy(config, "http://127.0.0.1:1/pre"),
                config, "http://127.0.0.1:1/pre");
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        IWebViewService.IWebContainer c = web.addEmbeddedWeb(host.box);
        c.start("http://127.0.0.1:1/pre", host);
        FalcoWebView w = findWebView(host.box);
        assertEquals("http://127.0.0.1:1/pre", lastUrl(w));
        c.stop();
    }
}
