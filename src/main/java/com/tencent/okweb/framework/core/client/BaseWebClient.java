package com.tencent.okweb.framework.core.client;

import android.view.ViewGroup;

import com.tencent.okweb.framework.calljs.IJsSender;
import com.tencent.okweb.framework.config.WebConfig;
import com.tencent.okweb.framework.core.adapter.BaseWebAdapter;
import com.tencent.okweb.framework.core.ui.WebParentProxy;
import com.tencent.okweb.framework.interceptor.Interceptor;

import java.util.List;
import java.util.Observer;

/**
 * One page as its host and its JS modules see it.
 */
public abstract class BaseWebClient {

    public abstract void loadUrl(String url);

    public abstract void loadUrl(String url, List<Interceptor> publishInterceptors);

    public abstract void loadUrl(String url, boolean isForce, List<Interceptor> publishInterceptors);

    /**
     * Shows the page inside container (root is the container's parent).
     */
    public abstract void onCreate(ViewGroup root, ViewGroup container);

    public abstract void destroy();

    public abstract IJsSender getJsSender();

    /**
     * Keeps a JS callback name under an event name, e.g. "visibilitychange"; null removes it.
     */
    public abstract void putCallback(String key, String callback);

    public abstract String getCallback(String key);

    public abstract void hideLoading();

    public abstract void refreshPage(boolean isForce);

    public abstract WebConfig getWebConfig();

    public abstract BaseWebAdapter getWebAdapter();

    public abstract WebParentProxy getParentProxy();

    /**
     * The observer gets 0 when a load starts, 1 when it ends, 2 when it fails.
     */
    public abstract void registerLoadStateObserver(Observer observer);
}
