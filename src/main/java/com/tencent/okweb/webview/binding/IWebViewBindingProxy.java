package com.tencent.okweb.webview.binding;

import com.tencent.okweb.framework.binding.IBindingProxy;
import com.tencent.okweb.framework.widget.IWebRefreshParent;
import com.tencent.okweb.webview.BaseWebView;

/**
 * The host's hooks for a web view page: its pull-to-refresh layout and extra web view setup.
 */
public interface IWebViewBindingProxy extends IBindingProxy {
    IWebRefreshParent createRefreshLayout();

    void initWebViewExtra(BaseWebView webView);
}
