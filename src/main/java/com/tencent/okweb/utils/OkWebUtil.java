/*
 * Helpers that detach and tear down a container web view.
 */
package com.tencent.okweb.utils;

import android.view.ViewGroup;

import com.tencent.okweb.webview.BaseWebView;

public class OkWebUtil {
    /**
     * Detaches the web view from its parent, if it has one.
     */
    public static void removeWebView(BaseWebView webView) {
        if (webView != null && webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
    }

    /**
     * Null is ignored; otherwise the view leaves its parent and stops loading, and its chrome
     * client is cleared before destroy.
     */
    public static void destroyWebView(BaseWebView webView) {
        if (webView == null) {
            return;
        }
        removeWebView(webView);
        webView.stopLoading();
        webView.setWebChromeClient(null);
        webView.destroy();
    }
}
