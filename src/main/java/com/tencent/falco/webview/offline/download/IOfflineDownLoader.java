/*
 * Contract for a zip downloader keyed by url. The startDownload overloads add, in turn, request
 * headers, an expected MD5 and a priority. isDownLoading, pauseDownload and cancelDownload find a
 * running download by that same url.
 */
package com.tencent.falco.webview.offline.download;

import android.content.Context;

import java.util.Map;

/**
 * Downloads offline package zips, one listener per url.
 */
public interface IOfflineDownLoader {
    void startDownload(Context context, String url, String targetFilePath, IDownLoadListener callback);

    void startDownload(Context context, String url, String targetFilePath, IDownLoadListener callback, Map<String, String> headers);

    void startDownload(Context context, String url, String md5, String targetFilePath, IDownLoadListener callback,
                       Map<String, String> headers);

    void startDownload(Context context, String url, String md5, String targetFilePath, IDownLoadListener callback,
                       Map<String, String> headers, int priority);

    boolean isDownLoading(String url);

    void pauseDownload(String url);

    void cancelDownload(String url);
}
