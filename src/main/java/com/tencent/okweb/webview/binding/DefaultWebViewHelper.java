package com.tencent.okweb.webview.binding;

import com.tencent.okweb.framework.widget.IWebRefreshParent;
import com.tencent.okweb.webview.BaseWebView;

/**
 * Used when the host gives no hooks: no pull-to-refresh, no extra setup.
 */
public class DefaultWebViewHelper implements IWebViewBindingProxy {
    @Override
    public IWebRefreshParent createRefreshLayout() {
        return null;
    }

    @Override
    public void initWebViewExtra(BaseWebView webView) {
    }
}
