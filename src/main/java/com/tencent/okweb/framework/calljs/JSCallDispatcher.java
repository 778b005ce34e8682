package com.tencent.okweb.framework.calljs;

import java.util.HashMap;

/**
 * Builds one JS callback with its result fields and hands it to the sender.
 */
public class JSCallDispatcher {
    private final IJsSender mSender;
    private final JsCallBean mBean = new JsCallBean();

    private JSCallDispatcher(IJsSender sender) {
        mSender = sender;
        mBean.mResultMap = new HashMap<>();
        mBean.isUseOldFunc = true;
    }

    public static JSCallDispatcher with(IJsSender sender) {
        return new JSCallDispatcher(sender);
    }

    public JSCallDispatcher callback(String callback) {
        mBean.mCallback = callback;
        return this;
    }

    public JSCallDispatcher addResultKV(String key, Object value) {
        mBean.mResultMap.put(key, value);
        return this;
    }

    public void dispatcher() {
        mBean.mRemoteCallTimestamp = System.currentTimeMillis();
        // No sender (the page is gone) or no callback name: nobody to answer.
        if (mSender != null && mBean.mCallback != null) {
            mSender.notifyJs(mBean);
        }
    }
}
