package com.tencent.okweb.webview.preloadcgi;

/**
 * Holds server data loaded ahead of pages; nothing is loaded while no ICGILoader is set.
 */
public class CGIDataManager {
}
