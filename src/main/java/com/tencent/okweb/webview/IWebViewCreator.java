/*
 * Builds the container's web view from the application.
 */
package com.tencent.okweb.webview;

import android.app.Application;

public interface IWebViewCreator {
    BaseWebView createWebView(Application application);
}
