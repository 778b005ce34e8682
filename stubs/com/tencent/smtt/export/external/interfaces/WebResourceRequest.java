// Stand-in for the Tencent X5 web SDK (TBS, com.tencent.smtt), which no registry serves: it hands on to
// android.webkit. A request the page makes.
package com.tencent.smtt.export.external.interfaces;

import android.net.Uri;

import java.util.Map;

public interface WebResourceRequest {
    Uri getUrl();

    boolean isForMainFrame();

    boolean hasGesture();

    String getMethod();

    Map<String, String> getRequestHeaders();
}
