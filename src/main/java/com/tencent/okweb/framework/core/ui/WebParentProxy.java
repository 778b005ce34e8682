/*
 * Wraps the host so a page can drop its reference on release. After release the activity is null,
 * closing does nothing, and only an already-fetched config is still returned.
 */
package com.tencent.okweb.framework.core.ui;

import android.app.Activity;

import com.tencent.okweb.framework.config.WebConfig;

/**
 * Holds the page's host until the page is released.
 */
public class WebParentProxy {
    private IWebParentProxy mProxy;
    private WebConfig mWebConfig;

    public WebParentProxy(IWebParentProxy proxy) {
        mProxy = proxy;
    }

    /**
     * The host's config, asked for once.
     */
    public WebConfig getWebConfig() {
        // A null result is not cached, so createWebConfig is asked again on the next call.
        if (mWebConfig == null && mProxy != null) {
            mWebConfig = mProxy.createWebConfig();
        }
        return mWebConfig;
    }

    public Activity getParentActivity() {
        return mProxy == null ? null : mProxy.getParentActivity();
    }

    public void closeCurrentWebPage() {
        if (mProxy != null) {
            mProxy.closeCurrentPage();
        }
    }

    public void release() {
        mProxy = null;
    }
}
