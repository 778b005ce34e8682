/*
 * Holds one running download's target file name, path and expected MD5, together with the listener
 * that is told its progress and outcome.
 */
package com.tencent.falco.webview.offline.download;

/**
 * One running download of the offline downloader.
 */
public class DownLoadInfo {
    public String fileName;
    public String filePath;
    public String md5;
    public IDownLoadListener listener;

    public DownLoadInfo(String fileName, String filePath, String md5, IDownLoadListener listener) {
        this.fileName = fileName;
        this.filePath = filePath;
        this.md5 = md5;
        this.listener = listener;
    }
}
