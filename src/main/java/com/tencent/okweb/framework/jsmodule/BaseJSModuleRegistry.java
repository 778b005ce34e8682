/*
 * A default registry whose registration hook only logs an error and returns when the provider is
 * null; overriding subclasses must call it because of @CallSuper.
 */
package com.tencent.okweb.framework.jsmodule;

import android.support.annotation.CallSuper;

import com.tencent.okweb.utils.OkWebLog;

/**
 * Native注册Module到JS，一个默认实现
 */
public class BaseJSModuleRegistry implements IJSModuleRegistry {

    public static final String TAG = "JSModuleRegistry";

    @CallSuper
    public void registerJSModule(IJsModuleProvider jsModuleProvider) {
        if(jsModuleProvider == null){
            OkWebLog.e(TAG, "registerJSModule: js module provider is null, return");
            return;
        }
    }
}
