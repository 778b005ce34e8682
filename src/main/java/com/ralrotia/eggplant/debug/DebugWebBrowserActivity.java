/*
 * Hosts an in-app debug browser in which a URL typed into an address field is loaded into a web
 * view. The JS bridge handlers and default cookies are set up first, then the web view settings
 * and clients. Opening a URL syncs cookies for it and hides the address bar and keyboard.
 * Navigations that the bridge claims, and "about:" URLs, are kept out of the web view. File
 * chooser requests from the page go out through startActivityForResult, and their results come
 * back through onActivityResult.
 */
package com.ralrotia.eggplant.debug;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.ralrotia.account.AccountManager;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.jsapi.CommonJsApiPlugin;
import com.ralrotia.eggplant.wallet.WalletBridgeHandler;
import com.ralrotia.ui.AppToast;
import com.ralrotia.ui.base.BaseActivity;
import com.ralrotia.webbridge.CookieHelper;
import com.ralrotia.webbridge.FileChooserClient;
import com.ralrotia.webbridge.UrlRouter;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class DebugWebBrowserActivity extends BaseActivity {

    protected LinearLayout contentView = null;
    protected WebView webView = null;
    protected boolean pageLoading = false;
    protected UrlRouter jsBridge = null;
    private FileChooserClient chromeClient = null;
    private EditText addressEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug_web_browser);
        initViews();
        // Runs after initViews because it uses the webView and jsBridge fields assigned there.
        initWebView();
        findViewById(R.id.url_open_button).setOnClickListener(this::onUrlOpenClicked);
    }

    /**
     * Loads the URL first, then hides the address bar, drops focus from the field and keeps the
     * soft keyboard hidden so the page gets the whole screen.
     */
    private void onUrlOpenClicked(View v) {
        openUrl();
        findViewById(R.id.browser_address_view).setVisibility(View.GONE);
        addressEdit.clearFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    protected void initViews() {
        contentView = findViewById(R.id.browser_content_view);
        webView = findViewById(R.id.browser_web_view);
        addressEdit = findViewById(R.id.browser_edit_view);

        // The router wraps this web view, so the two handlers registered below receive the URLs it
        // accepts in shouldOverrideUrlLoading.
        jsBridge = new UrlRouter(this.webView);
        WalletBridgeHandler bridgeHandler = new WalletBridgeHandler("QZWallet");
        jsBridge.register("QZWallet", bridgeHandler);
        CommonJsApiPlugin commonPlugin = new CommonJsApiPlugin("QZCommon");
        jsBridge.register("QZCommon", commonPlugin);
        CookieHelper.syncDefaultCookies(this);
    }

    private void openUrl() {
        String url = addressEdit.getText().toString();
        // An empty field shows a toast and returns, so nothing is loaded and no cookies are
        // synced.
        if (Strings.isNullOrEmpty(url)) {
            AppToast.makeText("", Toast.LENGTH_LONG).show();
            return;
        }

        if (!url.startsWith("http")) {
            url = "" + url;
        }

        // Cookies are synced for this exact URL before the load, so the first request already
        // carries them.
        CookieHelper.syncCookies(this, url);
        webView.loadUrl(url);
    }

    protected void initWebView() {
        webView.setVerticalScrollBarEnabled(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        // Built from the web view's current user agent, so this has to run after the web view
        // exists and before any page loads.
        webView.getSettings().setUserAgentString(buildUserAgent(webView));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setTextZoom(100);
        // Third-party cookies are accepted and software layer rendering is used for this web view.
        if (Build.VERSION.SDK_INT >= 11) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        chromeClient = new FileChooserClient();
        // The file chooser client cannot start activities on its own, so it gets a launcher that
        // routes through this activity's startActivityForResult.
        chromeClient.setLauncher(new FileChooserClient.ActivityLauncher() {
            @Override
            public void launch(Intent intent, int requestCode) {
                startActivityWithResult(intent, requestCode);
            }
        });
        webView.setWebChromeClient(chromeClient);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView webView,
                                        int errorCode,
                                        String description,
                                        String failUrl) {
                super.onReceivedError(webView, errorCode, description, failUrl);
            }

            @Override
            public void onReceivedError(WebView webview, WebResourceRequest request, WebResourceError webresourceerror) {
                super.onReceivedError(webview, request, webresourceerror);

            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                super.onPageStarted(webView, url, favicon);
                // The flag is set when a page starts loading and cleared in onPageFinished, so it
                // is true only while a load is in progress.
                pageLoading = true;
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                boolean wasLoading = pageLoading;
                pageLoading = false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Returning true stops the web view from loading the URL itself; "about:" URLs are
                // always dropped here.
                if (url.startsWith("about:")) {
                    return true;
                }
                // URLs that the JS bridge handles are consumed as bridge calls; any other URL
                // returns false and loads normally.
                if (jsBridge.shouldHandleUrl(url)) {
                    return true;
                }
                return false;
            }
        });
    }

    private void startActivityWithResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 is passed on to the file chooser client; results for other codes go
        // only to the superclass.
        if (requestCode == 1) {
            chromeClient.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * For example, a default agent of "Mozilla/5.0 ..." and app version 2.3 give "Mozilla/5.0 ...
     * App/2.3".
     */
    private String buildUserAgent(WebView webView) {
        // append App version info to the default user agent
        return String.format("%s App/%s",
                webView.getSettings().getUserAgentString(),
                AccountManager.getInstance().getAppVersion());
    }

    @Override
    public boolean useNoTitleActionBar() {
        return true;
    }
}
