package com.tencent.falco.base;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Downloads files to a path; every listener of a url hears its progress and its end.
 */
public interface IDownLoaderService extends IService {

    void startDownload(String url, String filePath, IDownLoadListener listener);

    void startDownload(String url, String filePath, IDownLoadListener listener, Map<String, String> headers);

    void startDownload(String url, String offlineType, String filePath, IDownLoadListener listener,
                       Map<String, String> headers);

    void pauseDownload(String url);

    void cancelDownload(String url);

    interface IDownLoadListener {
        /**
         * errorCode 0 when the file is at its path.
         */
        void onCompleted(String url, int errorCode);

        void onProgress(int progress);
    }

    /**
     * One url being downloaded and everyone waiting for it.
     */
    class DownLoadInfo {
        public String fileName;
        public String filePath;
        public String offlineType;
        public List<IDownLoadListener> listener = new ArrayList<>();

        public DownLoadInfo(String fileName, String filePath, String offlineType, IDownLoadListener listener) {
            this.fileName = fileName;
            this.filePath = filePath;
            this.offlineType = offlineType;
            if (listener != null) {
                this.listener.add(listener);
            }
        }
    }
}
