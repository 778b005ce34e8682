/*
 * Fluent builder for one page's client. build first asks the global preload pool for a client
 * already loaded for the url. On a hit, that client gets this builder's binding proxy creator,
 * host and JS module registry. On a miss, a new client gets those plus the concurrent-load flag,
 * then starts loading through the strategy creator.
 */
package com.tencent.okweb.framework.core.client;

import com.tencent.okweb.framework.binding.BindingProxyCreator;
import com.tencent.okweb.framework.core.manager.OkWebManager;
import com.tencent.okweb.framework.core.ui.IWebParentProxy;
import com.tencent.okweb.framework.jsmodule.IJSModuleRegistry;
import com.tencent.okweb.framework.loadstrategy.StrategyCreator;

/**
 * Builds the client of one page: a client preloaded for the url if there is one, else a new one.
 */
public class WebBuilder {
    private final String mUrl;
    private final IWebParentProxy mProxy;
    private BindingProxyCreator mBindingProxyCreator;
    private IJSModuleRegistry mRegistry;
    private StrategyCreator mStrategyCreator;
    private boolean mConcurrentLoad;
    private boolean mPreloadJsFrame;

    private WebBuilder(String url, IWebParentProxy proxy) {
        mUrl = url;
        mProxy = proxy;
    }

    public static WebBuilder with(String url, IWebParentProxy proxy) {
        return new WebBuilder(url, proxy);
    }

    public WebBuilder setBindingProxyCreator(BindingProxyCreator creator) {
        mBindingProxyCreator = creator;
        return this;
    }

    public WebBuilder setJSModuleRegistry(IJSModuleRegistry registry) {
        mRegistry = registry;
        return this;
    }

    public WebBuilder setStrategyCreator(StrategyCreator creator) {
        mStrategyCreator = creator;
        return this;
    }

    public WebBuilder enableConcurrentLoad(boolean enable) {
        mConcurrentLoad = enable;
        return this;
    }

    public WebBuilder enablePreloadJsFrame(boolean enable) {
        mPreloadJsFrame = enable;
        return this;
    }

    public BaseWebClient build() {
        PreloadWebClientPool pool = OkWebManager.getInstance().getPreloadWebClientPool();
        // take removes the pooled client, so a second build for the same url makes a fresh one.
        PreloadWebClient client = pool == null ? null : pool.take(mUrl);
        if (client != null) {
            client.mBindingProxyCreator = mBindingProxyCreator;
            client.updateWebParentProxy(mProxy);
            // A pooled client keeps its own concurrent-load setting (true from preload) and its
            // own strategy; mConcurrentLoad and mStrategyCreator are ignored on this path.
            client.updateJSModule(mRegistry);
            return client;
        }
        // Here the registry goes in through the constructor, whereas a pooled client, built
        // without one, gets it through updateJSModule.
        client = new PreloadWebClient(mRegistry, null);
        client.isUseConcurrentLoad = mConcurrentLoad;
        client.mBindingProxyCreator = mBindingProxyCreator;
        client.updateWebParentProxy(mProxy);
        client.preloadUrl(mUrl, mStrategyCreator);
        return client;
    }
}
