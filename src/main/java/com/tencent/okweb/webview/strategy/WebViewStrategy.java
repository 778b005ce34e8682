/*
 * Takes a pooled WebViewBean and loads urls into its web view. createWebBean asks the pool once;
 * go runs interceptors, loads through offlineLoadUrl and marks the bean loaded, which needReload
 * reads. preloadUrl loads early only in concurrent mode. onDestroy ends the adapter and drops the
 * bean, leaving the view's teardown to the binding.
 */
package com.tencent.okweb.webview.strategy;

import com.tencent.okweb.framework.config.PreloadConfig;
import com.tencent.okweb.framework.core.adapter.BaseWebAdapter;
import com.tencent.okweb.framework.core.manager.OkWebManager;
import com.tencent.okweb.framework.interceptor.Interceptor;
import com.tencent.okweb.framework.jsmodule.IJsModuleProvider;
import com.tencent.okweb.framework.loadstrategy.IStrategy;
import com.tencent.okweb.webview.BaseWebView;

import java.util.List;

/**
 * Takes a web view from the pool and loads urls in it.
 */
public class WebViewStrategy implements IStrategy {
    protected WebViewBean mWebViewBean;
    protected String mUrl;
    protected PreloadConfig mPreloadConfig;
    protected boolean mIsUseConcurrentLoad;

    public WebViewStrategy(PreloadConfig preloadConfig, String url) {
        mPreloadConfig = preloadConfig;
        mUrl = url;
    }

    @Override
    public void update(PreloadConfig config) {
        mPreloadConfig = config;
    }

    @Override
    public void init(boolean isUseConcurrentLoad, BaseWebAdapter adapter) {
        mIsUseConcurrentLoad = isUseConcurrentLoad;
    }

    @Override
    public void createWebBean(boolean canPreload) {
        // Asks the pool only while no bean is held; a bean already held is kept.
        if (mWebViewBean == null) {
            loadWebViewBean(canPreload, mUrl);
        }
    }

    protected void loadWebViewBean(boolean canPreload, String url) {
        mUrl = url;
        // The bean arrives through the pool's callback; until it does, getWebView is null and go
        // loads nothing.
        OkWebManager.getInstance().getWebViewPool().getWebViewBean(canPreload,
                (webViewBean, isLoadedFrame, from) -> mWebViewBean = webViewBean);
    }

    /**
     * Loads the url at once only for a concurrent (ahead of display) load; otherwise go loads it.
     */
    @Override
    public void preloadUrl(String url, IJsModuleProvider provider) {
        // The provider is not used here; without concurrent load nothing happens now and go loads
        // the url later.
        if (mIsUseConcurrentLoad) {
            go(url, null);
        }
    }

    @Override
    public void setLoadUrlState(boolean hasLoad) {
        if (mWebViewBean != null) {
            mWebViewBean.hasLoadUrl = hasLoad;
        }
    }

    @Override
    public boolean needReload() {
        // True with no bean yet, or with a bean whose url has not been loaded.
        return mWebViewBean == null || !mWebViewBean.hasLoadUrl;
    }

    @Override
    public void go(String url, List<Interceptor> interceptors) {
        if (interceptors != null) {
            for (Interceptor interceptor : interceptors) {
                // The first interceptor that returns true stops the load; mUrl and the bean stay
                // unchanged.
                if (interceptor.intercept(url)) {
                    return;
                }
            }
        }
        BaseWebView webView = getWebView();
        // With no web view yet, the call is dropped without recording the url.
        if (webView == null) {
            return;
        }
        mUrl = url;
        webView.offlineLoadUrl(url);
        mWebViewBean.hasLoadUrl = true;
    }

    @Override
    public void onViewDestroy(BaseWebAdapter webAdapter) {
        if (webAdapter != null) {
            // Only the adapter's web-free cleanup runs here, so the web view stays.
            webAdapter.onDestroyWithoutWeb();
        }
    }

    @Override
    public boolean needSetWebAdapterNUllOnViewDestroy() {
        return false;
    }

    @Override
    public boolean onDestroy(BaseWebAdapter webAdapter) {
        if (webAdapter != null) {
            webAdapter.onActivityDestroy();
        }
        destroy();
        // Always reports the strategy as destroyed.
        return true;
    }

    /**
     * Drops the web view; the adapter's binding destroys it.
     */
    public void destroy() {
        mWebViewBean = null;
    }

    public BaseWebView getWebView() {
        return mWebViewBean == null ? null : mWebViewBean.webView;
    }
}
