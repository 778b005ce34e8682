package com.tencent.okweb.webview.strategy;

import com.tencent.okweb.webview.BaseWebView;

/**
 * A pooled web view, whether a url was loaded in it and whether it holds the web frame.
 */
public class WebViewBean {
    public BaseWebView webView;
    public boolean hasLoadUrl;
    public boolean isLoadHFrame;
}
