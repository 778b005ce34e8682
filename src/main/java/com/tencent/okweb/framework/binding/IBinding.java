/*
 * Declares how an implementation attaches a web instance from a load strategy and a parent view
 * group, takes a proxy and a UI controller, and exposes a JS sender.
 */
package com.tencent.okweb.framework.binding;

import android.support.annotation.NonNull;
import android.view.ViewGroup;

import com.tencent.okweb.framework.calljs.IJsSender;
import com.tencent.okweb.framework.core.ui.WebUiController;
import com.tencent.okweb.framework.loadstrategy.IStrategy;

/**
 * 用来绑定与设置webParent, webInstance
 */
public interface IBinding {

    void bindWebInstance(@NonNull IStrategy strategy, boolean force);
    void bindWebParent(@NonNull ViewGroup webParent, boolean isReplaceWebParent);
    void bindProxy(IBindingProxy proxy);
    void setting(WebUiController webUiController);
    IJsSender getJsSender();
}
