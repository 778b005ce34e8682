package com.tencent.okweb.framework.calljs;

/**
 * Delivers a native result to the page's JS.
 */
public interface IJsSender {
    void notifyJs(JsCallBean jsCallBean);
}
