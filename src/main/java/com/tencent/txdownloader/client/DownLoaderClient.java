/*
 * Client-side front end of the downloader. The command methods turn a url into a DownLoadInfo with
 * a cmd code and hand it to DownLoadClientCenter. Replies come back through onResponse, which
 * records each url's last state and passes it to every registered listener. init must run first,
 * because it creates the center and makes this object its response listener. isDownLoading only
 * reads the state map that onResponse keeps up to date.
 */
package com.tencent.txdownloader.client;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.txdownloader.core.DownLoadClientCenter;
import com.tencent.txdownloader.core.IDownLoader;
import com.tencent.txdownloader.core.IDownLoaderListener;
import com.tencent.txdownloader.core.IService2ClientListener;
import com.tencent.txdownloader.service.aidl.DownLoadInfo;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownLoaderClient implements IDownLoader, IService2ClientListener {

    private DownLoadClientCenter mDownLoadClientCenter = null;
    /**
     * A copy-on-write set, so listeners can be added or removed while onResponse is iterating;
     * adding the same listener twice keeps one entry.
     */
    private Set<IDownLoaderListener> mDownLoaderListenerSet = new CopyOnWriteArraySet<>();
    /**
     * Holds the last reported state per url; an entry is dropped once its task reports state 0, 1
     * or 5, so only live tasks remain.
     */
    private Map<String, Integer> mDownLoadStateMap = new ConcurrentHashMap<>();
    private Logger logger = LoggerFactory.getLogger(DownLoaderClient.class);

    /**
     * Must run before start, cancel, pause and resume, which all call mDownLoadClientCenter; it
     * stays null until this runs.
     */
    public void init(Context context) {
        mDownLoadClientCenter = new DownLoadClientCenter();
        mDownLoadClientCenter.init(context);
        mDownLoadClientCenter.setService2ClientListener(this);
    }

    /**
     * 经DownLoadServiceCenter层处理，通过客户端跨进程响应到这里
     */
    @Override
    public void onResponse(DownLoadInfo info) {

        if (info == null) {
            logger.error("onResponse download info is null");
            return;
        }

        // With no listener registered, the response only updates the state map and is not
        // delivered further.
        if (mDownLoaderListenerSet.isEmpty()) {
            logger.error("onResponse download listener is null");
            // Does the same bookkeeping as the listener path below but dispatches nothing: a
            // terminal state deletes the url and any other state is stored.
            if (info.state == 0 || info.state == 1 || info.state == 5) {
                mDownLoadStateMap.remove(info.url);
            } else {
                mDownLoadStateMap.put(info.url, info.state);
            }
            return;
        }

        logger.info("onResponse  info=" + info);
        // The state is stored before dispatch, so a listener that calls isDownLoading from inside
        // onProgress already sees state 2.
        mDownLoadStateMap.put(info.url, info.state);
        // state 2 carries progress, every other state is a state change
        if (info.state == 2) {
            for (IDownLoaderListener listener : mDownLoaderListenerSet) {
                if (listener == null) {
                    continue;
                }
                listener.onProgress(info.url, info.fileLength, info.filePercentage, info.filedownloadspeed);
            }
        } else {
            for (IDownLoaderListener listener : mDownLoaderListenerSet) {
                if (listener == null) {
                    continue;
                }
                listener.OnDownloadStateChanged(info.state, info.url, info.filepath, info.errorCode);
            }
        }
        // states 0, 1 and 5 end the task
        if (info.state == 0 || info.state == 1 || info.state == 5) {
            // Example: a progress reply (state 2) leaves the url mapped to 2, so isDownLoading
            // returns true; a later state 5 reply first overwrites that value, notifies listeners,
            // then deletes the key.
            mDownLoadStateMap.remove(info.url);
        }

    }


    @Override
    public void setPid(String pid) {

    }


    @Override
    public void start(String url, String filepath, int priority, int maxSpeedLimit, Map<String, String> header) {
        logger.info("start() called with: url = [" + url + "], filePath = [" + filepath + "], priority = [" + priority + "], maxSpeedLimit = [" + maxSpeedLimit + "]");
        // Both url and filepath are required. Otherwise nothing reaches the service, and every
        // listener gets state 1 with error -5000 at once, on the caller's thread.
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(filepath)) {
            DownLoadInfo info = new DownLoadInfo();
            info.cmd = 1;
            info.url = url;
            info.filepath = filepath;
            info.priority = priority;
            info.maxSpeedLimit = maxSpeedLimit;
            // A null header is simply not assigned, leaving the field as DownLoadInfo initialises
            // it.
            if (header != null) {
                info.header = header;
            }
            mDownLoadClientCenter.send2Service(info);
        } else {
            for (IDownLoaderListener listener : mDownLoaderListenerSet) {
                if (listener == null) {
                    continue;
                }
                listener.OnDownloadStateChanged(1, url, filepath, -5000);
            }
        }

    }

    @Override
    public void cancel(String url) {
        // cancel, pause and resume share one shape: an empty url is reported to listeners as state
        // 1 with error -5000. Otherwise the only difference is the cmd code sent (2 cancel, 4
        // pause, 3 resume).
        if (TextUtils.isEmpty(url)) {
            for (IDownLoaderListener listener : mDownLoaderListenerSet) {
                if (listener == null) {
                    continue;
                }
                listener.OnDownloadStateChanged(1, url, null, -5000);
            }
        } else {
            DownLoadInfo info = new DownLoadInfo();
            info.cmd = 2;
            info.url = url;
            mDownLoadClientCenter.send2Service(info);
        }
    }

    @Override
    public void pause(String url) {
        if (TextUtils.isEmpty(url)) {
            for (IDownLoaderListener listener : mDownLoaderListenerSet) {
                if (listener == null) {
                    continue;
                }
                listener.OnDownloadStateChanged(1, url, null, -5000);
            }
        } else {
            DownLoadInfo info = new DownLoadInfo();
            info.cmd = 4;
            info.url = url;
            mDownLoadClientCenter.send2Service(info);
        }
    }

    @Override
    public void resume(String url) {
        if (TextUtils.isEmpty(url)) {
            for (IDownLoaderListener listener : mDownLoaderListenerSet) {
                if (listener == null) {
                    continue;
                }
                listener.OnDownloadStateChanged(1, url, null, -5000);
            }
        } else {
            DownLoadInfo info = new DownLoadInfo();
            info.cmd = 3;
            info.url = url;
            mDownLoadClientCenter.send2Service(info);
        }
    }


    @Override
    public void addListener(IDownLoaderListener listener) {
        if (listener == null) {
            return;
        }
        // Null is ignored; adding the same listener twice still notifies it only once per
        // response.
        mDownLoaderListenerSet.add(listener);
    }

    @Override
    public void removeListener(IDownLoaderListener listener) {
        if (listener == null) {
            return;
        }
        mDownLoaderListenerSet.remove(listener);
    }

    /**
     * Returns true only when the last recorded state is 2; an unknown url, or any other stored
     * state, gives false.
     */
    public boolean isDownLoading(String url){
        if (!mDownLoadStateMap.containsKey(url)) {
            return false;
        }
        Integer state = mDownLoadStateMap.get(url);
        return state != null && state.intValue() == 2;
    }

}
