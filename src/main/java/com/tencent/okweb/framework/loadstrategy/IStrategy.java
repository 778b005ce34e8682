/*
 * Load strategy of one page: update and init set its config and mode, createWebBean gets a view,
 * preloadUrl or go loads urls, and onViewDestroy or onDestroy ends it.
 */
package com.tencent.okweb.framework.loadstrategy;

import com.tencent.okweb.framework.config.PreloadConfig;
import com.tencent.okweb.framework.core.adapter.BaseWebAdapter;
import com.tencent.okweb.framework.interceptor.Interceptor;
import com.tencent.okweb.framework.jsmodule.IJsModuleProvider;

import java.util.List;

/**
 * How a page's view is obtained (new, pooled or preloaded) and loaded.
 */
public interface IStrategy {
    void update(PreloadConfig config);

    void init(boolean isUseConcurrentLoad, BaseWebAdapter adapter);

    void createWebBean(boolean canPreload);

    void preloadUrl(String url, IJsModuleProvider provider);

    void setLoadUrlState(boolean hasLoad);

    /**
     * True when the page's url still has to be loaded into its view.
     */
    boolean needReload();

    void go(String url, List<Interceptor> interceptors);

    void onViewDestroy(BaseWebAdapter webAdapter);

    boolean needSetWebAdapterNUllOnViewDestroy();

    boolean onDestroy(BaseWebAdapter webAdapter);
}
