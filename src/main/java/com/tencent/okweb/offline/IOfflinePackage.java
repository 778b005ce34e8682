package com.tencent.okweb.offline;

import com.tencent.smtt.export.external.interfaces.WebResourceResponse;

/**
 * Serves one web view's pages and resources from offline packages.
 */
public interface IOfflinePackage {
    boolean isOfflineUrl(String url);

    void loadUrl(String url);

    /**
     * The local response for a resource, or null to fetch it from the network.
     */
    WebResourceResponse interceptRequest(String url);

    void reset();

    void destroy();
}
