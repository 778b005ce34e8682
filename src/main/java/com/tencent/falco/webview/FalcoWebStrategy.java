/*
 * Adjusts WebViewStrategy so that a web bean is loaded only when none exists, and so that
 * destroying also tears down the adapter's activity-level state.
 */
package com.tencent.falco.webview;

import com.tencent.okweb.framework.config.PreloadConfig;
import com.tencent.okweb.framework.core.adapter.BaseWebAdapter;
import com.tencent.okweb.webview.strategy.WebViewStrategy;

public class FalcoWebStrategy extends WebViewStrategy {

    private boolean isPreload = false;

    public FalcoWebStrategy(PreloadConfig preloadConfig, String pageId) {
        super(preloadConfig, pageId);
    }

    @Override
    public void createWebBean(boolean canPreload) {
        // isPreload starts false and is only ever set to false here, so the outcome depends on the
        // bean: a bean is loaded only when it is null, and an existing bean, loaded or not, is
        // left as it is.
        if (!isPreload && (mWebViewBean == null || !mWebViewBean.hasLoadUrl)) {
            if (mWebViewBean == null) {
                loadWebViewBean(canPreload, mUrl);
            }
        } else {
            isPreload = false;
        }
    }



    @Override
    public boolean onDestroy(BaseWebAdapter webAdapter) {
        destroy();
        if (webAdapter != null) {
            webAdapter.onActivityDestroy();
        }
        return true;
    }

    @Override
    public void onViewDestroy(BaseWebAdapter webAdapter) {
        if (webAdapter != null) {
            webAdapter.onDestroyWithoutWeb();
        }
    }

    @Override
    public boolean needSetWebAdapterNUllOnViewDestroy() {
        return true;
    }


}
