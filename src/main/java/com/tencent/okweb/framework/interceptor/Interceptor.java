package com.tencent.okweb.framework.interceptor;

/**
 * Looks at a url before it loads; returns true to stop the load.
 */
public interface Interceptor {
    boolean intercept(String url);
}
