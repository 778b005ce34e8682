/*
 * Download engine contract: start a url into a save path, control it later by url, and report
 * through listeners.
 */
package com.tencent.txdownloader.core;

import java.util.Map;

public interface IDownLoader {
    void start(String url, String savePath, int priority, int speedLimit, Map<String, String> headers);

    void cancel(String url);

    void pause(String url);

    void resume(String url);

    void setPid(String pid);

    void addListener(IDownLoaderListener listener);

    void removeListener(IDownLoaderListener listener);
}
