package com.ralrotia.webbridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.ralrotia.account.AccountManager;
import com.ralrotia.account.AppConfig;
import com.ralrotia.commonutils.AppContextHolder;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WebBridgeTest {
    /**
     * The base URL that the proxy's getServerUrl returns; pages under it count as the app's own.
     */
    private static final String SERVER = "http://127.0.0.1:8080/h5";
    private Activity activity;
    private WebView webView;

    @Before
    public void setUp() {
        AppContextHolder.setAppContext(RuntimeEnvironment.getApplication());
        AccountManager.getInstance().setDeviceInfoProvider((AppConfig) Proxy.newProxyInstance(AppConfig.class.getClassLoader(),
                new Class<?>[]{AppConfig.class}, (proxy, method, args) -> {
                    // getUserId returns 42 and getSkey returns an empty string; any other String
                    // method answers with its own name, and other return types get null.
                    switch (method.getName()) {
                        case "getServerUrl": return SERVER;
                        case "getUserId": return 42L;
                        case "getSkey": return "";
                        case "getPackageNameList": return Collections.emptyList();
                        default: return method.getReturnType() == String.class ? method.getName() : null;
                    }
                }));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The WebView wraps a platform view, which the tests cast to android.webkit.WebView to
        // read its shadow.
        webView = new WebView(activity);
    }

    private String lastCallbackJson() throws Exception {
        String url = shadowOf((android.webkit.WebView) webView.getView()).getLastLoadedUrl();
        // Takes the text between "','" and the closing "')": for
        // ...callbackFromNative('cb1','%7B%22paid%22%3A6%7D') this gives %7B%22paid%22%3A6%7D,
        // which decodes to {"paid":6}.
        String encoded = url.substring(url.indexOf("','") + 3, url.length() - 2);
        return URLDecoder.decode(encoded, "UTF-8");
    }

    // LIB-17: a bridge call from the app's own page reaches its module and gets a callback.
    @Test
    public void bridgeCallFromAppPageIsAnswered() throws Exception {
        // The router checks the page that is currently loaded, so an app page is loaded before any
        // bridge call.
        webView.loadUrl(SERVER + "/wallet.html");
        UrlRouter router = new UrlRouter(webView);
        List<JsRequest> seen = new ArrayList<>();
        router.register("QZWallet", new JsApiHandler("QZWallet") {
            @Override
            public Boolean handle(JsRequest request) {
                seen.add(request);
                try {
                    // sendSuccess loads the callback URL for the request's callbackId; handle
                    // returns true to report the call as handled.
                    sendSuccess(request, new JSONObject().put("paid", 6));
                } catch (Exception ignored) {
                }
                return true;
            }
        });
        assertTrue(router.shouldHandleUrl("mvpjsbridge://QZWallet/pay?amount=6&callbackId=cb1"));
        // The method comes from the URL path and the parameters from the query, with callbackId
        // cb1 used in the reply.
        assertEquals("pay", seen.get(0).method);
        assertEquals("6", seen.get(0).params.get("amount"));
        assertTrue(shadowOf((android.webkit.WebView) webView.getView()).getLastLoadedUrl().startsWith("javascript:window.callbackFromNative('cb1','"));
        assertEquals("{\"paid\":6}", lastCallbackJson());
    }

    @Test
    public void encodedAmpersandStaysInItsValue() {
        webView.loadUrl(SERVER + "/wallet.html");
        UrlRouter router = new UrlRouter(webView);
        List<JsRequest> seen = new ArrayList<>();
        router.register("QZCommon", new JsApiHandler("QZCommon") {
            @Override
            public Boolean handle(JsRequest request) {
                seen.add(request);
                return true;
            }
        });
        // Inside the url value, %26 is an encoded ampersand.
        assertTrue(router.shouldHandleUrl("mvpjsbridge://QZCommon/openNativePage?url=qz%3A%2F%2Fpage%3Fa%3D1%26b%3D2&callbackId=cb2"));
        assertEquals("qz://page?a=1&b=2", seen.get(0).params.get("url"));
        // The query is split before decoding, so b=2 stays part of the decoded url value instead
        // of becoming a key of its own.
        assertNull(seen.get(0).params.get("b"));
    }

    @Test
    public void foreignPagesAndWebLinksAreNotBridged() {
        webView.loadUrl("http://other.example/h5/wallet.html");
        UrlRouter router = new UrlRouter(webView);
        // The page comes from another host, so the bridge call is refused, and a plain https link
        // is left to the WebView.
        assertFalse(router.shouldHandleUrl("mvpjsbridge://common/getUserInfo?callbackId=1"));
        assertFalse(router.shouldHandleUrl("https://example.org/"));
        // The weixin scheme is handled by starting an activity whose data is the link.
        assertTrue(router.shouldHandleUrl("weixin://dl/business"));
        assertEquals("weixin://dl/business", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    // LIB-18: the common module answers device, user and app info.
    @Test
    public void commonModuleAnswersInfo() throws Exception {
        webView.loadUrl(SERVER + "/index.html");
        UrlRouter router = new UrlRouter(webView);
        assertTrue(router.shouldHandleUrl("mvpjsbridge://common/getDeviceInfo?callbackId=1"));
        // getDeviceInfo answers with the AccountManager's DUA and BIZ values under the keys #D-UA
        // and #BIZ.
        JSONObject device = new JSONObject(lastCallbackJson());
        assertEquals(AccountManager.getInstance().getDua(), device.getString("#D-UA"));
        assertEquals(AccountManager.getInstance().getBiz(), device.getString("#BIZ"));
        // Robolectric's WebView takes the callback's javascript: URL as the page's; load the page again
        webView.loadUrl(SERVER + "/index.html");
        assertTrue(router.shouldHandleUrl("mvpjsbridge://common/getUserInfo?callbackId=2"));
        // #UID carries the 42 that the proxy's getUserId returns.
        assertEquals(42, new JSONObject(lastCallbackJson()).getLong("#UID"));
        webView.loadUrl(SERVER + "/index.html");
        assertTrue(router.shouldHandleUrl("mvpjsbridge://common/getAppInfo?callbackId=3"));
        assertEquals(AccountManager.getInstance().getDua(), new JSONObject(lastCallbackJson()).getString("#DUA"));
    }

    // LIB-19: the app's pages get the user's cookies; only pages under the server URL count as the app's.
    @Test
    public void cookiesAndAppUrlRule() {
        CookieHelper.syncDefaultCookies(activity);
        String cookies = android.webkit.CookieManager.getInstance().getCookie("127.0.0.1");
        assertTrue(cookies, cookies.contains("UID=42") && cookies.contains("SKEY=''") && cookies.contains("UUID=" + AccountManager.getInstance().getUuid()));
        assertTrue(CookieHelper.isAppUrl(SERVER + "/a/b.html"));
        // This URL starts with SERVER's text but continues with h5x, so a bare string prefix is
        // not enough to count as the app's; the https URL below also fails because the scheme
        // differs.
        assertFalse(CookieHelper.isAppUrl("http://127.0.0.1:8080/h5x/b.html"));
        assertFalse(CookieHelper.isAppUrl("https://127.0.0.1:8080/h5/b.html"));
    }

    // LIB-20: a page's file input gets the picked image, or nothing when the picker returns none.
    @Test
    public void fileChooserReturnsPickedImage() {
        FileChooserClient client = new FileChooserClient();
        List<Intent> launched = new ArrayList<>();
        // Captures the chooser intent instead of starting an activity.
        client.setLauncher((intent, code) -> launched.add(intent));
        List<Uri[]> values = new ArrayList<>();
        ValueCallback<Uri[]> callback = values::add;
        assertTrue(client.onShowFileChooser(webView, callback, null));
        assertEquals(Intent.ACTION_PICK, launched.get(0).getAction());
        // A result with data hands the callback a one-element array holding that URI.
        client.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/7")));
        assertArrayEquals(new Uri[]{Uri.parse("content://media/7")}, values.get(0));

        client.onShowFileChooser(webView, callback, null);
        // A result with no intent hands the callback null.
        client.onActivityResult(1, Activity.RESULT_OK, null);
        assertNull(values.get(1));
    }
}
