package com.tencent.okweb.webview.preloadcgi;

/**
 * Loads a page's server data ahead of the page; the app sets none.
 */
public interface ICGILoader {
}
