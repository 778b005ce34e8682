/*
 * Shows a web page from intent extras in a com.tencent.smtt WebView under a navigation bar.
 * onCreate reads the title, url, timestamp flag and page type, sets up the bar and the WebView,
 * then loads the url. loadUrl adds a timestamp parameter to each load unless that is disabled. The
 * legacy error callback hides the WebView behind an error view whose button reloads the unstamped
 * url. Both the bar's back button and the system back button walk the browser history before
 * closing the activity.
 */
package com.ralrotia.eggplant.commonUI;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.google.common.base.Strings;
import com.ralrotia.commonutils.log.Logger;
import com.ralrotia.account.AccountManager;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.mineTab.FriendEmptyView;
import com.ralrotia.report.ReportBaseActivity;
import com.ralrotia.webbridge.FileChooserClient;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class WebViewActivity extends ReportBaseActivity {

    /**
     * Its title comes from the "title" extra, or from the page title once loading finishes if that
     * extra is absent.
     */
    protected NavigationBar navigationBar;

    protected WebView webView;

    protected String title;
    protected String url;
    // loadUrl收到的原始url(未追加时间戳)
    private String originalUrl;

    /**
     * Created in initWebView; onActivityResult passes file-chooser results back to it.
     */
    private FileChooserClient chromeClient = null;
    private FriendEmptyView emptyView;

    // 是否在url后追加时间戳参数
    private boolean autoAddTimestamp = true;

    /**
     * The content view must be set before the findViewById calls, and initWebView must run before
     * loadUrl, which uses webView.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        // Default report page type; a non-empty "pageType" extra replaces it below.
        pageType = ReportBaseActivity.IGNORE_PAGE_TYPE;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // fetch intent data
        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        url = intent.getStringExtra("url");
        // Missing extras leave title and url null and timestamping on.
        autoAddTimestamp = intent.getBooleanExtra("autoAddUrlTimeStamp", true);

        String pageType = intent.getStringExtra("pageType");
        if (!Strings.isNullOrEmpty(pageType)) {
            this.pageType = pageType;
        }

        navigationBar = findViewById(R.id.top_bar);
        navigationBar.setTitle(title).setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBackOrFinish();
            }
        });


        // Must be found before any load starts, since the error callback calls showErrorState,
        // which uses emptyView.
        emptyView = findViewById(R.id.layout_webview_error_empty);

        // init webview
        initWebView();

        // With no url extra nothing loads, and subclasses may call loadUrl later.
        if (!Strings.isNullOrEmpty(url)) {
            loadUrl(url);
        }

    }

    protected void loadUrl(String url) {
        if (Strings.isNullOrEmpty(url)) {
            return;
        }
        // Appends a "ts" query parameter with the current millis, making each load a distinct URL.
        // The stamped URL is stored in this.url, and the unstamped one in originalUrl for retryLoad.
        this.originalUrl = url;
        // Example: "page?a=1" becomes "page?a=1&ts=" followed by the current millis; when the flag
        // is off, the url is loaded as given.
        if(autoAddTimestamp) {
            long timeStamp = System.currentTimeMillis();
            Uri.Builder uriBulder = Uri.parse(url).buildUpon();
            uriBulder.appendQueryParameter("ts", String.valueOf(timeStamp));
            url = uriBulder.toString();
        }
        this.url = url;
        // Shows the WebView again in case showErrorState hid it.
        this.webView.setVisibility(View.VISIBLE);
        // load url
        webView.loadUrl(url);
    }

    /**
     * Wide viewport with overview mode fits the page to the screen width, and text zoom 100
     * ignores the system font scale. JavaScript, DOM storage and multiple windows are enabled.
     */
    protected void initWebView() {

        webView = findViewById(R.id.web_view);
        webView.setVerticalScrollBarEnabled(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadsImagesAutomatically(true);

        // buildUserAgent extends the WebView's current default, so it must run before the setter
        // replaces it.
        String userAgent = buildUserAgent(webView);
        webView.getSettings().setUserAgentString(userAgent);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSupportMultipleWindows(true);

        webView.getSettings().setTextZoom(100);

        // file choose
        chromeClient = new FileChooserClient();
        // The client launches pickers through startActivityForResult; the results come back
        // through onActivityResult.
        chromeClient.setLauncher(new FileChooserClient.ActivityLauncher() {
            @Override
            public void launch(Intent intent, int code) {
                startActivityForCallback(intent, code);
            }
        });
        webView.setWebChromeClient(chromeClient);

        // web view client
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView webView, int i, String s, String s1) {
                super.onReceivedError(webView, i, s, s1);
                // url here is the activity's stamped field, not the failing url passed as s1; s is
                // the error description.
                Logger.error("WebViewActivity", String.format("url (%s) load error: %s", url, s));
                showErrorState();
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
                super.onReceivedError(webView, webResourceRequest, webResourceError);
                // This per-request variant only logs; it does not switch to the error view.
                Logger.error("WebViewActivity", String.format("url (%s) load error: %s", url, webResourceError.toString()));
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                WebViewActivity.this.onPageFinished(webView, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String s) {
                // Routes to the overridable hook, so subclasses decide which urls the WebView may
                // load itself.
                return WebViewActivity.this.shouldOverrideLoading(webView, s);
            }
        });
    }

    /**
     * A page finished loading. The page title is used only when no title extra was given.
     */
    protected void onPageFinished(WebView webView, String url) {
        updateTitle(webView);
    }

    private void updateTitle(WebView webView) {
        // Checks the field set from the extra; the local variable below shadows it.
        if (title == null) {
            String title = webView.getTitle();
            if (title != null) {
                navigationBar.setTitle(title);
            }
        }
    }

    public void setNavigationTitle(String title) {
        navigationBar.setTitle(title);
    }

    public void setNavigationTitleColor(int color) {
        navigationBar.setTitleColor(color);
    }

    public void setNavigationBackgroundColor(int color) {
        navigationBar.setBackgroundColor(color);
    }

    protected boolean shouldOverrideLoading(WebView webView, String s) {

        // Returning true stops the WebView from navigating, so any "about:" url is ignored.
        // Returning false lets the WebView load every other url itself.
        if (s.startsWith("about:")) {
            return true;
        }

        return false;
    }

    private void startActivityForCallback(Intent intent, int code) {
        startActivityForResult(intent, code);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 reaches the file chooser client; the super call above still runs for
        // every code.
        if (requestCode == 1) {
            chromeClient.onActivityResult(requestCode, resultCode, data);
        }
    }

    protected void showErrorState() {

        emptyView.setVisibility(View.VISIBLE);
        emptyView.setStatus(FriendEmptyView.LoadState.NETWORK_ERROR);
        webView.setVisibility(View.GONE);

        // The callback argument is cast to View before retryLoad receives it.
        emptyView.setButtonCallBack(view -> retryLoad((View) view));
    }

    private void retryLoad(View view) {
        emptyView.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        // Reloads originalUrl rather than this.url, so loadUrl adds a fresh ts instead of a second
        // one onto the stamped url.
        loadUrl(originalUrl);
    }

    @Override
    public boolean useNoTitleActionBar() {
        return true;
    }

    protected void goBackOrFinish() {
        // Steps back through the WebView history first, and closes the activity only when there is
        // none.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private String buildUserAgent(WebView webView) {
        // Example result: the default agent string followed by " App/" and the version from
        // AccountManager.
        return String.format("%s App/%s", webView.getSettings().getUserAgentString(), AccountManager.getInstance().getAppVersion());
    }

}
