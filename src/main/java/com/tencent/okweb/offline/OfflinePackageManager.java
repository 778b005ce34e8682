/*
 * Wraps an optional IOffline so callers need no null check: with no IOffline, init does nothing,
 * readiness is false and no package is made.
 */
package com.tencent.okweb.offline;

import com.tencent.okweb.debug.DebugSetting;
import com.tencent.okweb.webview.BaseWebView;

/**
 * Hands the container's offline requests to the app's IOffline, if it set one.
 */
public class OfflinePackageManager {
    private final IOffline mOffline;

    public OfflinePackageManager(IOffline offline) {
        mOffline = offline;
    }

    public void init() {
        if (mOffline != null) {
            mOffline.init();
        }
    }

    public boolean isOfflinePackageReady(String packageName) {
        return mOffline != null && mOffline.isOfflinePackageReady(packageName);
    }

    /**
     * Also null while the debug switch disables offline packages, so the web view falls back to
     * loading from the network.
     */
    public IOfflinePackage createOfflinePackage(BaseWebView webView) {
        if (mOffline == null || DebugSetting.sDisableOffline) {
            return null;
        }
        return mOffline.createOfflinePackage(webView);
    }
}
