package com.tencent.falco.webview.offline.component.urltransfer;

public interface IUrlTransferListener {
    /**
     * The url to load and the load mode (0 network, 2 and 3 network tagged with the version,
     * else local).
     */
    void onCompleted(String url, int mode);
}
