/*
 * Told when a page starts loading and when it finishes.
 */
package com.tencent.okweb.webview.listeners;

public interface OnPageLoadingListener {
    void onLoadingPageStart();

    void onLoadingPageComplete();
}
