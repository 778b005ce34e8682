/*
 * Provides a web view built on the Application's base context, with hidden scrollbars, several
 * JavaScript interfaces removed, and fixed web settings; its client routes each navigation by URI
 * scheme. The mqqapi and weixin schemes start an ACTION_VIEW activity, jsbridge calls are
 * dispatched to the JS module provider, schemes registered in schemeMap go to their handler, and
 * only http/https reach the base client. The three static fields are shared by every instance and
 * are set through package-private setters. The user agent suffix is applied at construction and
 * checked again on every http load, and fastestId is read on each load.
 */
package com.tencent.falco.webview;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;

import com.tencent.falco.base.IWebViewService;
import com.tencent.falco.components_shared_lib.TestUtil;
import com.tencent.falco.webview.url.UrlInject;
import com.tencent.okweb.webview.BaseWebView;
import com.tencent.okweb.webview.BaseWebViewClient;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 描述：WebView基础封装实现
 */
public class FalcoWebView extends BaseWebView {
    private Logger logger;
    /**
     * Shared by all instances; appended in initWebSetting and re-applied by loadUrlSetting only
     * when it is non-empty and not already in the user agent.
     */
    private static String userAgentSuffix = "";
    /**
     * Stays -1 until setFastestSuffix is called; it is only used when the WebViewUrlFastest test
     * flag rewrites a URL to the fast proxy.
     */
    private static long fastestId = -1;
    /**
     * Keys are compared exactly as stored, while mqqapi, weixin, jsbridge and http(s) are matched
     * ignoring case; registering the same scheme again replaces the earlier handler.
     */
    static Map<String, IWebViewService.onSchemeHandle> schemeMap = new HashMap<>();

    /*
     * 内部统一使用Application的BaseContext创建
     * @param context
     * @param attrs
     */
    public FalcoWebView(Context context, AttributeSet attrs) {
        // Whatever context is passed in is swapped for the Application's base context, so the cast
        // requires getApplicationContext() to return an Application.
        super(((Application)context.getApplicationContext()).getBaseContext(), attrs);
        this.logger = LoggerFactory.getLogger("FalcoWebView");
        // Runs after the super constructor so getSettings() and the X5 extension are available.
        initSelf();
    }

    public FalcoWebView(Context context) {
        this(((Application)context.getApplicationContext()).getBaseContext(), null);
    }

    static void setSchemeMap(String scheme, IWebViewService.onSchemeHandle handle) {
        schemeMap.put(scheme, handle);
    }

    static void setUserAgentSuffix(String s) {
        userAgentSuffix = s;
    }

    static void setFastestSuffix(long id) {
        fastestId = id;
    }

    @Override
    protected BaseWebViewClient createOkWebClient() {
        // The client is an inner class, so it uses this view's logger and mJsModuleProvider.
        return new FalcoWebViewClient(this);
    }

    private class FalcoWebViewClient extends BaseWebViewClient {
        FalcoWebViewClient(BaseWebView view) {
            super(view);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Returning false for a null URL lets the web view handle the load itself.
            if (url == null) {
                return false;
            }
            if (logger.isInfoEnabled()) {
                logger.info("override url:{}", url);
            }

            Uri nextLinkUri = Uri.parse(url);
            String scheme = nextLinkUri.getScheme();

            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK. A
            // launch failure is only logged, and true is still returned, so the page never
            // navigates to the mqqapi URL.
            if ("mqqapi".equalsIgnoreCase(scheme)) {   // mqq api
                try {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, nextLinkUri);
                    Context context = webView.getContext();

                    if (!(context instanceof Activity)) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }

                    context.startActivity(intent);
                } catch (Exception e) {
                    if (logger.isErrorEnabled()) {
                        logger.error("call mqqapi error", e);
                    }
                }
                return true;
            } else if ("weixin".equalsIgnoreCase(scheme)) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW).setData(nextLinkUri);
                    Context context = webView.getContext();

                    if (!(context instanceof Activity)) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    context.startActivity(intent);
                } catch (Exception e) {
                    if (logger.isErrorEnabled()) {
                        logger.error("call weixin error", e);
                    }
                }
                return true;
            } else if ("jsbridge".equalsIgnoreCase(scheme)) {
                Map<String, String> params = new HashMap<>();
                Set<String> paramsNames = nextLinkUri.getQueryParameterNames();
                for (String p : paramsNames) {
                    String val = nextLinkUri.getQueryParameter(p);
                    if (val != null) {
                        params.put(p, val);
                    }
                }

                String module = nextLinkUri.getAuthority();
                String method = nextLinkUri.getPath();
                if (method != null && method.length() > 0) {
                    method = method.substring(1);
                }

                mJsModuleProvider.callFunction(module, method, params);
            } else {
                // A registered handler consumes the URI; unregistered schemes continue to the http
                // check below.
                if (schemeMap.containsKey(scheme)) {
                    schemeMap.get(scheme).onHandleScheme(nextLinkUri);
                    return true;
                }
            }
            // The base client's result is ignored and true is returned for every non-null URL, so
            // only http/https are passed on to the base client.
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                super.shouldOverrideUrlLoading(webView, url);
            }
            return true;
        }
    }

    private void initSelf() {
        // Scrollbars are turned off on the X5 extension when one exists, otherwise on the view
        // itself.
        if(getX5WebViewExtension() != null) {
            getX5WebViewExtension().setHorizontalScrollBarEnabled(false);
            getX5WebViewExtension().setVerticalScrollBarEnabled(false);
        }else {
            setHorizontalScrollBarEnabled(false);
            setVerticalScrollBarEnabled(false);
        }
        removeJavascriptInterface("searchBoxJavaBridge_");
        removeJavascriptInterface("accessibility");
        removeJavascriptInterface("accessibilityTraversal");

        initWebSetting();
    }

    private void initWebSetting() {
        WebSettings webSettings = getSettings();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            webSettings.setPluginState(WebSettings.PluginState.ON);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setWebContentsDebuggingEnabled(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }

        // 100 keeps page text at normal size regardless of the system font scale.
        webSettings.setTextZoom(100);

        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(false);
        webSettings.setJavaScriptEnabled(true);

        removeJavascriptInterface("searchBoxJavaBridge_");
        webSettings.setSavePassword(false);

        webSettings.setAllowContentAccess(true);

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webSettings.setDomStorageEnabled(true);
        // 1024 * 1024 * 8 = 8388608 bytes (8 MiB) of application cache.
        webSettings.setAppCacheMaxSize(1024 * 1024 * 8);
        webSettings.setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 兼容模式：不加载不安全的脚本和框架
            webSettings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // getDir creates the app-private directory "cache" if it is missing, under the base
        // context.
        String appCachePath =
                getContext().getDir("cache", Context.MODE_PRIVATE).getPath();
        getSettings().setAppCachePath(appCachePath);
        getSettings().setAppCacheEnabled(true);

        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        webSettings.setUserAgentString(webSettings.getUserAgentString() + userAgentSuffix);
    }

    @Override
    protected String loadUrlSetting(String url) {
        // The prefix test also matches https. Only the presence of a cookie is logged, not its
        // value. Example: a user agent "UA" with suffix " S" becomes "UA S", and later loads leave
        // it unchanged because contains() already finds " S".
        if(url.startsWith("http")) {
            logger.info("cookie: {}" , (CookieManager.getInstance()).getCookie(url) != null ? "set" : "none");

            WebSettings webSettings = this.getSettings();
            String userAgent = webSettings.getUserAgentString();
            webSettings.setUserAgentString(
                    userAgentSuffix.isEmpty() || userAgent.contains(userAgentSuffix) ?
                            userAgent :
                            userAgent + userAgentSuffix);
        }

        // The http rewrite runs first, so the fast-proxy rewrite receives the already-converted
        // URL.
        if (TestUtil.ConfigFlag.Http.get()) {
            url = UrlInject.changeToHttp(url);
        }

        if (TestUtil.ConfigFlag.WebViewUrlFastest.get()) {
            url = UrlInject.changeToFastProxy(url, fastestId);
        }

        logger.info("load url translate: {}", url);

        // The returned, possibly rewritten URL is the one the base view loads.
        return url;
    }
}
