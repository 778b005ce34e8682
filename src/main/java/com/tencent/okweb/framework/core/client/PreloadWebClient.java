/*
 * Holds one named web page that is set up and loaded ahead of display. preloadUrl builds the
 * adapter, strategy, binding and JS modules and starts the preload. loadUrl asks the strategy
 * whether a reload is needed, and go then checks the URL and the network before handing the URL to
 * the strategy. onViewDestroy releases view-side objects, and destroy lets the strategy decide
 * whether the rest is released. mStrategy, mWebAdapter, mUrl and similar fields come from
 * WebClient and are shared by all of these steps.
 */
package com.tencent.okweb.framework.core.client;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.tencent.okweb.framework.config.PreloadConfig;
import com.tencent.okweb.framework.config.WebConfig;
import com.tencent.okweb.framework.core.adapter.IFactory;
import com.tencent.okweb.framework.core.adapter.WebAdapterFactory;
import com.tencent.okweb.framework.core.manager.OkWebManager;
import com.tencent.okweb.framework.core.ui.IWebParentProxy;
import com.tencent.okweb.framework.core.ui.WebParentProxy;
import com.tencent.okweb.framework.core.ui.WebUiController;
import com.tencent.okweb.framework.interceptor.Interceptor;
import com.tencent.okweb.framework.jsmodule.IJSModuleRegistry;
import com.tencent.okweb.framework.jsmodule.IJsModuleProvider;
import com.tencent.okweb.framework.loadstrategy.StrategyCreator;
import com.tencent.okweb.utils.OkWebLog;
import com.tencent.okweb.utils.OkWebNetUtil;

import java.util.List;

public class PreloadWebClient extends WebClient {

    private String mWebName;

    PreloadWebClient(IJSModuleRegistry jsModuleRegistry, PreloadConfig config) {
        super();
        mJSModuleRegistry = jsModuleRegistry;
        // A null config falls back to the default preload config, so mConfig and mWebName are
        // always set from a config.
        if (config == null) {
            config = PreloadConfig.getDefaultConfig();
        }
        mConfig = config;
        mWebName = mConfig.webName;
    }

    void updateWebParentProxy(IWebParentProxy webParentProxy) {
        mProxy = new WebParentProxy(webParentProxy);
        mWebConfig = mProxy.getWebConfig();
        // Falls back to the default web config when the parent proxy supplies none, because go
        // reads mWebConfig without a null check.
        if (mWebConfig == null) {
            mWebConfig = WebConfig.getDefaultConfig();
        }
        // Only an existing controller is rebuilt with the new config and the current URL; a null
        // controller stays null.
        if (mWebUiController != null) {
            mWebUiController = new WebUiController(mWebConfig, mUrl);
        }
    }

    void updateConfig(PreloadConfig config) {
        if (config == null) {
            OkWebLog.e("BaseWebClient", "updateConfig(name):" + mWebName + "config is null, return");
            return;
        }
        // A client without a name adopts the incoming one. After that, a config with a different
        // or null webName is rejected; for example, name "a" against config "b" returns with
        // nothing changed.
        if (mWebName == null) {
            mWebName = config.webName;
        }
        if (mWebName != null) {
            if (!mWebName.equals(config.webName)) {
                OkWebLog.e("BaseWebClient", "updateConfig(name):" + mWebName + "web name is not same, return");
                return;
            }
        }
        mConfig = config;
        if (mStrategy != null) {
            mStrategy.update(mConfig);
        }
    }

    void updateJSModule(IJSModuleRegistry moduleRegistry) {
        if (moduleRegistry == null) {
            return;
        }
        mJSModuleRegistry = moduleRegistry;
    }

    void preloadUrl(String url, @NonNull StrategyCreator creator) {
        if (mConfig != null && !mConfig.isNeedPreloadUrl) {
            OkWebLog.e("BaseWebClient", "preloadUrl(name):" + mWebName + ", fail, isNeedPreloadUrl is false");
            return;
        }
        if (TextUtils.isEmpty(url)) {
            OkWebLog.e("BaseWebClient", "preloadUrl(name):" + mWebName + ", fail, url is null");
            return;
        }
        mUrl = url;
        mRNUrl = url;
        // The adapter is kept across calls. When it is created, the factory from the manager
        // configuration is used if set, and the default factory otherwise.
        if (mWebAdapter == null) {
            IFactory factory = OkWebManager.getInstance().getWebAdapterFactory();
            if (factory == null) {
                mWebAdapter = WebAdapterFactory.getWebAdapter(mUrl);//创建默认的网页适配器
            } else {
                mWebAdapter = factory.getWebAdapter(mUrl);
            }
        }
        // A new strategy is created on every call, then initialised and asked to build its web
        // objects before the binding is made from the adapter.
        mStrategy = creator.getStrategy(mWebAdapter);
        mStrategy.init(isUseConcurrentLoad, mWebAdapter);
        mStrategy.createWebBean(false);//根据网页适配器，创建承接各种真正要用的对象
        mWebAdapter.setCallbackMap(mCallbackMap);
        mBinding = mWebAdapter.createBinding(mUrl);
        bindContent(true);
        IJsModuleProvider jsModuleProvider = initJsModule();//生成js注入对象
        // All setup happens before the network check, so an offline device keeps the adapter,
        // binding and JS modules and only skips the page request.
        if(!OkWebNetUtil.isNetworkAvailable(OkWebManager.getInstance().getApplicationContext())) {
            OkWebLog.e("BaseWebClient", "preloadUrl(name):" + mWebName + ", fail, network disconnect");
            return;
        }

        mStrategy.preloadUrl(url, jsModuleProvider);
    }

    @Override
    public void loadUrl(String url) {
        loadUrl(url, null);
    }

    @Override
    public void loadUrl(String url, List<Interceptor> publishInterceptors) {
        loadUrl(url, false, publishInterceptors);
    }

    @Override
    public void loadUrl(String url, boolean isForce, List<Interceptor> publishInterceptors) {
        if (mStrategy == null) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            return;
        }
        setUrl(url);
        // A forced load resets the strategy's load state before go, which still checks needReload
        // itself; a normal load first returns early when needReload is false.
        if (isForce) {
            mStrategy.setLoadUrlState(false);
            go(publishInterceptors);
            return;
        }
        if (!mStrategy.needReload()) {
            OkWebLog.i("BaseWebClient", "loadUrl(name):" + mWebName + ", this url has load");
            return;
        }

        mStrategy.setLoadUrlState(false);
        go(publishInterceptors);
    }

    private void go(List<Interceptor> publishInterceptors) {
        if (mStrategy == null || !mStrategy.needReload()) {
            OkWebLog.i("BaseWebClient", "go(name):" + mWebName + ", begin load page, not need reload");
            return;
        }

        // An unsafe URL and a missing network both show the error view with a refresh prompt
        // instead of loading.
        if (!mWebConfig.getUrlIsSafe()) {//url是否在白名单中
            OkWebLog.i("BaseWebClient", "go(name):" + mWebName + ", begin load page, not safe page");
            if (mWebUiController != null) {
                mWebUiController.showErrorView("网络异常, 请点击刷新");
            }
            return;
        }

        if (!OkWebNetUtil.isNetworkAvailable(OkWebManager.getInstance().getApplicationContext())) {
            if (mWebUiController != null) {
                mWebUiController.showErrorView("网络异常，请点击刷新");
            }
            return;
        }
        if (mWebUiController != null) {
            mWebUiController.showLoading();
        }
        if (null != mStrategy) {
            mStrategy.go(mUrl, publishInterceptors);
        }
    }

    public void onViewDestroy() {
        if (mWebUiController != null) {
            mWebUiController.destroy();
        }
        if (mStrategy != null) {
            mStrategy.onViewDestroy(mWebAdapter);
        }
        // The adapter is dropped only when the strategy asks for it, so a preloaded adapter can
        // outlive the view.
        if (mStrategy != null && mStrategy.needSetWebAdapterNUllOnViewDestroy()) {
            mWebAdapter = null;
        }
    }

    @Override
    public void destroy() {
        if (mWebUiController != null) {
            mWebUiController.destroy();
            mWebUiController = null;
        }

        // With no strategy the client releases everything. With a strategy, the result of
        // onDestroy decides, and false keeps the proxy, registry, binding and callbacks.
        boolean dealDestroy = true;
        if (mStrategy != null) {
            dealDestroy = mStrategy.onDestroy(mWebAdapter);
        }
        if (dealDestroy) {
            if (mProxy != null) {
                mProxy.release();
            }
            mProxy = null;
            mJSModuleRegistry = null;
            mWebContainer = null;
            mRootView = null;
            mBinding = null;
            clearJsModule();

            if (mCallbackMap != null) {
                mCallbackMap.clear();
            }
            mCallbackMap = null;
        }
    }
}
