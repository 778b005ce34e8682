// Stand-in for the falco React Native load strategy: the React Native engine is not available
// here, so it loads nothing.
package com.tencent.falco.webview.react.strategy;

import com.tencent.okweb.framework.config.PreloadConfig;
import com.tencent.okweb.framework.core.adapter.BaseWebAdapter;
import com.tencent.okweb.framework.interceptor.Interceptor;
import com.tencent.okweb.framework.jsmodule.IJsModuleProvider;
import com.tencent.okweb.framework.loadstrategy.IStrategy;

import java.util.List;

/**
 * Every method is empty or returns a fixed value: needReload gives false and both destroy hooks
 * give true, so nothing is loaded.
 */
public class ReactStrategy implements IStrategy {
    public ReactStrategy(BaseWebAdapter adapter) {
    }

    @Override
    public void update(PreloadConfig config) {
    }

    @Override
    public void init(boolean isUseConcurrentLoad, BaseWebAdapter adapter) {
    }

    @Override
    public void createWebBean(boolean canPreload) {
    }

    @Override
    public void preloadUrl(String url, IJsModuleProvider provider) {
    }

    @Override
    public void setLoadUrlState(boolean hasLoad) {
    }

    @Override
    public boolean needReload() {
        return false;
    }

    @Override
    public void go(String url, List<Interceptor> interceptors) {
    }

    @Override
    public void onViewDestroy(BaseWebAdapter webAdapter) {
    }

    @Override
    public boolean needSetWebAdapterNUllOnViewDestroy() {
        return true;
    }

    @Override
    public boolean onDestroy(BaseWebAdapter webAdapter) {
        return true;
    }
}
