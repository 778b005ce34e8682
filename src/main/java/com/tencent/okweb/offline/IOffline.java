/*
 * The app's offline package store: init prepares it, each web view gets its own package, and
 * packages can be checked, located or fetched from the web.
 */
package com.tencent.okweb.offline;

import com.tencent.okweb.webview.BaseWebView;

/**
 * The app's offline packages, as the container uses them.
 */
public interface IOffline {
    void init();

    IOfflinePackage createOfflinePackage(BaseWebView webView);

    String getOfflinePackagePath(String offlineName);

    String getPreloadJsConfig(String offlinePackageName);

    boolean isOfflinePackageReady(String packageName);

    void loadOfflinePackageFromWeb(boolean unzip, boolean force, String... packageNames);
}
