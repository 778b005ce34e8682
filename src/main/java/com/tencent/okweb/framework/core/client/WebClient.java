/*
 * Abstract page state shared by client subclasses. onCreate stores the host views and builds a
 * WebUiController from the web config. It then replays observers registered so far, binds the page
 * view to the container, builds the JS modules and forwards activity creation to the adapter.
 * bindContent does nothing until the binding and strategy are set, so they must exist before
 * onCreate. hideLoading and later observer registrations reach the controller only after onCreate
 * has run.
 */
package com.tencent.okweb.framework.core.client;

import android.view.ViewGroup;

import com.tencent.okweb.framework.binding.BindingProxyCreator;
import com.tencent.okweb.framework.binding.IBinding;
import com.tencent.okweb.framework.calljs.IJsSender;
import com.tencent.okweb.framework.config.PreloadConfig;
import com.tencent.okweb.framework.config.WebConfig;
import com.tencent.okweb.framework.core.adapter.BaseWebAdapter;
import com.tencent.okweb.framework.core.manager.OkWebManager;
import com.tencent.okweb.framework.core.ui.WebParentProxy;
import com.tencent.okweb.framework.core.ui.WebUiController;
import com.tencent.okweb.framework.jsmodule.IJSModuleRegistry;
import com.tencent.okweb.framework.jsmodule.IJsModuleProvider;
import com.tencent.okweb.framework.jsmodule.IJsModuleProviderCreator;
import com.tencent.okweb.framework.loadstrategy.IStrategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;

/**
 * The state of one page: its adapter, load strategy, binding to the host's views, UI controller
 * and JS modules. PreloadWebClient drives the loading.
 */
public abstract class WebClient extends BaseWebClient {
    protected IJSModuleRegistry mJSModuleRegistry;
    protected PreloadConfig mConfig;
    protected WebParentProxy mProxy;
    protected WebConfig mWebConfig;
    protected WebUiController mWebUiController;
    protected String mUrl;
    protected String mRNUrl;
    protected BaseWebAdapter mWebAdapter;
    protected IStrategy mStrategy;
    protected boolean isUseConcurrentLoad;
    /**
     * Maps event names to JS callback names. Putting null leaves the key mapped to null, which
     * getCallback returns just like a missing key.
     */
    protected Map<String, String> mCallbackMap = new HashMap<>();
    protected IBinding mBinding;
    protected ViewGroup mWebContainer;
    protected ViewGroup mRootView;
    /**
     * Package-private so that WebBuilder can set it; bindContent reads it to attach the host
     * hooks.
     */
    BindingProxyCreator mBindingProxyCreator;
    private IJsModuleProvider mJsModuleProvider;
    /**
     * Kept so that observers registered before onCreate can be added to the controller that
     * onCreate builds.
     */
    private final List<Observer> mLoadStateObservers = new ArrayList<>();

    protected WebClient() {
    }

    protected void setUrl(String url) {
        mUrl = url;
    }

    /**
     * Binds the page's view to this client; unless preloading, also to the host's container and
     * UI controller.
     */
    protected void bindContent(boolean isPreload) {
        // Without a binding and a strategy there is nothing to bind; the call is then a no-op, not
        // deferred.
        if (mBinding == null || mStrategy == null) {
            return;
        }
        if (mBindingProxyCreator != null) {
            // The proxy is created on each bind from the current adapter, so a later bind picks up
            // a changed adapter.
            mBinding.bindProxy(mBindingProxyCreator.create(mWebAdapter));
        }
        // Transparency comes from the web config, and a null config means opaque.
        mBinding.bindWebInstance(mStrategy, mWebConfig != null && mWebConfig.getWebViewTransParent());
        // During preload there is no host container yet, so the view is tied only to its strategy;
        // onCreate binds the host side.
        if (!isPreload && mWebContainer != null) {
            mBinding.bindWebParent(mWebContainer, true);
            mBinding.setting(mWebUiController);
        }
    }

    /**
     * Builds this page's JS modules once and hands them to the adapter.
     */
    protected IJsModuleProvider initJsModule() {
        if (mJsModuleProvider == null) {
            IJsModuleProviderCreator creator = OkWebManager.getInstance().getJsModuleProviderCreator();
            // With no creator registered in OkWebManager, the page gets no JS modules and the
            // adapter is never told.
            if (creator == null) {
                return null;
            }
            mJsModuleProvider = creator.create();
            mJsModuleProvider.setWebClient(this);
            if (mJSModuleRegistry != null) {
                mJSModuleRegistry.registerJSModule(mJsModuleProvider);
            }
        }
        // The adapter is rebound on every call, even when the provider already existed, so a
        // replaced adapter still receives it.
        if (mWebAdapter != null) {
            mWebAdapter.bindJSModuleProvider(mJsModuleProvider);
        }
        return mJsModuleProvider;
    }

    protected void clearJsModule() {
        if (mJsModuleProvider != null) {
            mJsModuleProvider.removeAllJsModule();
        }
        // Nulling lets the next initJsModule build a fresh provider.
        mJsModuleProvider = null;
    }

    @Override
    public void onCreate(ViewGroup root, ViewGroup container) {
        mRootView = root;
        mWebContainer = container;
        // A new controller is built on each call. With mWebConfig unset, it has no loading, error
        // or title components.
        mWebUiController = new WebUiController(mWebConfig, mUrl);
        mWebUiController.setWebClient(this);
        for (Observer o : mLoadStateObservers) {
            mWebUiController.addLoadStateObserver(o);
        }
        bindContent(false);
        initJsModule();
        if (mWebAdapter != null) {
            mWebAdapter.onActivityCreate(mProxy == null ? null : mProxy.getParentActivity());
        }
    }

    @Override
    public IJsSender getJsSender() {
        return mBinding == null ? null : mBinding.getJsSender();
    }

    @Override
    public void putCallback(String key, String callback) {
        if (mCallbackMap != null) {
            mCallbackMap.put(key, callback);
        }
    }

    @Override
    public String getCallback(String key) {
        return mCallbackMap == null ? null : mCallbackMap.get(key);
    }

    @Override
    public void hideLoading() {
        if (mWebUiController != null) {
            mWebUiController.hideLoading();
        }
    }

    @Override
    public void refreshPage(boolean isForce) {
        // A forced refresh reloads mUrl through the subclass's loadUrl with no interceptors.
        // Otherwise the adapter's refreshPage is used, when there is an adapter.
        if (isForce) {
            loadUrl(mUrl, true, null);
        } else if (mWebAdapter != null) {
            mWebAdapter.refreshPage(null);
        }
    }

    @Override
    public WebConfig getWebConfig() {
        return mWebConfig;
    }

    @Override
    public BaseWebAdapter getWebAdapter() {
        return mWebAdapter;
    }

    @Override
    public WebParentProxy getParentProxy() {
        return mProxy;
    }

    @Override
    public void registerLoadStateObserver(Observer observer) {
        // The observer is kept in the list and also added to any live controller, so it survives a
        // later onCreate, which replays the list.
        mLoadStateObservers.add(observer);
        if (mWebUiController != null) {
            mWebUiController.addLoadStateObserver(observer);
        }
    }
}
