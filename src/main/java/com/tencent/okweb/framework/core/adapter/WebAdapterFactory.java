package com.tencent.okweb.framework.core.adapter;

import com.tencent.okweb.webview.adapter.WebViewAdapter;

/**
 * The adapter used when the app sets no factory: every url goes to a web view.
 */
public class WebAdapterFactory {
    public static BaseWebAdapter getWebAdapter(String url) {
        return new WebViewAdapter();
    }
}
