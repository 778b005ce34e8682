/*
 * Operations on a page's web view and state: its start time, refresh parent view, binding
 * creation, visibility value, web type and JS module provider.
 */
package com.tencent.okweb.framework.core.adapter;

import android.view.View;

import com.tencent.okweb.framework.binding.IBinding;
import com.tencent.okweb.framework.jsmodule.IJsModuleProvider;
import com.tencent.okweb.framework.widget.IWebInstance;

/**
 * What the web client does with the page's view.
 */
public interface IWebOperator {
    long getStartTime();

    IWebInstance getWebInstance();

    View getRefreshWebParent();

    IBinding createBinding(String data);

    void onDestroyWithoutWeb();

    void notifyVisibleChange(int value);

    int getWebType();

    void bindJSModuleProvider(IJsModuleProvider provider);
}
