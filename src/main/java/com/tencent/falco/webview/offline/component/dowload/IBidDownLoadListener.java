package com.tencent.falco.webview.offline.component.dowload;

import java.util.List;

public interface IBidDownLoadListener {
    /**
     * The packages downloaded, or null when none needed one.
     */
    void onCompleted(List<BidDownLoadInfo> bidInfos);
}
