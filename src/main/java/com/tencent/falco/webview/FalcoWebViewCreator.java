/*
 * Supplies the web container with FalcoWebView instances, each built from the given Application
 * context.
 */
package com.tencent.falco.webview;

import android.app.Application;

import com.tencent.okweb.webview.BaseWebView;
import com.tencent.okweb.webview.IWebViewCreator;

/**
 * The container's web views are FalcoWebViews.
 */
class FalcoWebViewCreator implements IWebViewCreator {
    @Override
    public BaseWebView createWebView(Application application) {
        return new FalcoWebView(application);
    }
}
