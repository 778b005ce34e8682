package com.tencent.okweb.webview;

import android.app.Application;
import android.content.MutableContextWrapper;

/**
 * Builds a plain web view when the app sets no creator.
 */
public class DefaultWebViewCreator implements IWebViewCreator {
    @Override
    public BaseWebView createWebView(Application application) {
        return new BaseWebView(new MutableContextWrapper(application), null) {
            @Override
            protected BaseWebViewClient createOkWebClient() {
                return new BaseWebViewClient(this) {
                };
            }
        };
    }
}
