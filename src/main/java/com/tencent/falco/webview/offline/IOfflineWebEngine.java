/*
 * Per-web-view engine for offline packages: it is given its context, user id and web view, has
 * create and destroy hooks, and may answer a url request with a resource response.
 */
package com.tencent.falco.webview.offline;

import android.content.Context;

import com.tencent.okweb.offline.IOfflinePackage;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;

/**
 * Serves one web view from the offline packages.
 */
public interface IOfflineWebEngine extends IOfflinePackage {
    void onCreate();

    void onDestroy();

    void setContext(Context context);

    void setUin(String uin);

    void setWebView(WebView webView);

    WebResourceResponse shouldInterceptRequest(String url);
}
