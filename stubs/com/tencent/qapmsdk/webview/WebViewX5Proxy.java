// Stand-in for the QAPM SDK (com.tencent.qapmsdk, not served by any registry; the tree holds a few
// of its files): the page timings that the X5 kernel hands over, waiting to be
// serialized. No X5 kernel runs here, so only what is offered arrives.
package com.tencent.qapmsdk.webview;

import org.json.JSONObject;

import java.util.concurrent.ConcurrentLinkedQueue;

public class WebViewX5Proxy {
    private static final WebViewX5Proxy sInstance = new WebViewX5Proxy();
    private final ConcurrentLinkedQueue<JSONObject> mMonitorData = new ConcurrentLinkedQueue<>();

    public static WebViewX5Proxy getInstance() {
        return sInstance;
    }

    public ConcurrentLinkedQueue<JSONObject> getMonitorData() {
        return mMonitorData;
    }

    public void clear() {
        mMonitorData.clear();
    }
}
