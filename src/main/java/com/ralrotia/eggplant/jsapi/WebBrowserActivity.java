/*
 * Hosts web pages in a WebViewActivity subclass and wires them to native code. On create, it
 * registers the wallet and common bridge handlers in a UrlRouter and syncs default cookies. Before
 * each load, it syncs cookies for that URL, then shows or hides the navigation bar from the URL's
 * _wv query parameter. URL interception is decided by the registry. After the activity has been
 * stopped and resumed, every registered handler is re-attached to the web view. Back presses move
 * through web history before leaving.
 */
package com.ralrotia.eggplant.jsapi;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.ralrotia.eggplant.commonUI.WebViewActivity;
import com.ralrotia.eggplant.wallet.WalletBridgeHandler;
import com.ralrotia.webbridge.CookieHelper;
import com.ralrotia.webbridge.JsApiHandler;
import com.ralrotia.webbridge.UrlRouter;
import com.tencent.smtt.sdk.WebView;

public class WebBrowserActivity extends WebViewActivity {

    /**
     * Stays true, since this class never reassigns it; it gates re-attachment in onResume.
     */
    private boolean resumeNotifyEnabled = true;
    /**
     * Set in onStop and cleared on the next onResume, so re-attachment happens once per stop, not
     * on the first resume.
     */
    private boolean wasStopped = false;
    protected UrlRouter jsApiRegistry = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        registerJSAPIPlugin();
        addWebViewCookie();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        int sdkInt = Build.VERSION.SDK_INT;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (wasStopped) {
            wasStopped = false;
            if (resumeNotifyEnabled) {
                for (JsApiHandler handler : jsApiRegistry.getHandlers()) {
                    handler.attachWebView(webView);
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        wasStopped = true;
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    public void registerJSAPIPlugin() {
        jsApiRegistry = new UrlRouter(webView);

        // 注册自定义的JSAPI Handler Plugin QZWallet及QZCommon
        jsApiRegistry.register("QZWallet", new WalletBridgeHandler("QZWallet"));
        jsApiRegistry.register("QZCommon", new CommonJsApiPlugin("QZCommon"));
    }

    public void addWebViewCookie() {
        CookieHelper.syncDefaultCookies(this);
    }

    @Override
    protected boolean shouldOverrideLoading(WebView view, String url) {
        // Any about: URL is reported as handled without consulting the registry; other URLs are
        // decided by jsApiRegistry.shouldHandleUrl.
        if (url.startsWith("about:")) {
            return true;
        }
        return jsApiRegistry.shouldHandleUrl(url);
    }

    @Override
    public void loadUrl(String url) {
        // Cookies for this specific URL are synced before the load starts.
        CookieHelper.syncCookies(this, url);
        super.loadUrl(url);

        updateTitleBarVisibility(url);
    }

    private void updateTitleBarVisibility(String url) {
        Uri uri = Uri.parse(url);
        String wvStr = uri.getQueryParameter("_wv");

        boolean isFullScreen = false;
        // _wv is parsed as a decimal int: "?_wv=1" hides the bar, while "_wv=0" or no _wv shows
        // it. A non-numeric value throws NumberFormatException after the load has already started.
        if (wvStr != null && Integer.parseInt(wvStr) > 0) {
            isFullScreen = true;
        }

        if (isFullScreen) {
            navigationBar.setVisibility(View.GONE);
        } else {
            navigationBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean useNoTitleActionBar() {
        return true;
    }
}
