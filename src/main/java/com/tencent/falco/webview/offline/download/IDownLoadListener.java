package com.tencent.falco.webview.offline.download;

public interface IDownLoadListener {
    void onProgress(int progress);

    /**
     * errorCode 0 when the file is at its path.
     */
    void onCompleted(String url, int errorCode);
}
