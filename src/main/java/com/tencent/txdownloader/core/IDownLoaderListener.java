package com.tencent.txdownloader.core;

/**
 * A download's state (0 done, 1 failed, 2 progress, 3 pending, 4 paused, 5 deleted, 6 started)
 * and progress.
 */
public interface IDownLoaderListener {
    void OnDownloadStateChanged(int state, String url, String filePath, int errorCode);

    void onProgress(String url, long fileLength, int percentage, int speed);
}
