/*
 * Keeps one lazily created shared instance, built with double-checked locking on the class. Each
 * instance owns a read-write lock, and the nested listener interface supplies an object through
 * saveWebView.
 */
package com.tencent.qapmsdk.webview;

import com.tencent.qapmsdk.common.BaseListener;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class WebViewBreadCrumb {
    private static WebViewBreadCrumb instance;

    private final ReentrantReadWriteLock reentrantLock;

    public WebViewBreadCrumb()
    {
        this.reentrantLock = new ReentrantReadWriteLock();
    }

    public static WebViewBreadCrumb getInstance() {
        if (null == instance) {
            synchronized (WebViewBreadCrumb.class) {
                if (null == instance) {
                    instance = new WebViewBreadCrumb();
                }
            }
        }
        return instance;
    }

    /**
     * Adds to BaseListener a single method whose returned object is chosen by the implementer.
     */
    public interface WebViewBreadCrumbListener extends BaseListener {
        Object saveWebView();
    }

}
