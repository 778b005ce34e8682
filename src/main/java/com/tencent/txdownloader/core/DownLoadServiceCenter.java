/*
 * Service-side hub that owns one DownLoaderImp per url and is fed by startDownload with commands
 * from clients identified by pid. It keeps three maps: pid to that client's response listener, url
 * to its downloader, and url to the set of pids waiting on it. Each state or progress callback
 * from a downloader is copied into a fresh DownLoadInfo for every pid of that url and sent back
 * through that pid's listener. It also reacts to connectivity changes: it pauses all tasks when
 * the network drops, resumes them when it returns, and cancels them if delayed checks keep finding
 * no connection. init registers the broadcast receiver, and uninit unregisters it and clears all
 * state.
 */
package com.tencent.txdownloader.core;

import android.content.Context;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.tencent.falco.common.thread.ThreadCenter;
import com.tencent.txdownloader.service.aidl.DownLoadInfo;
import com.tencent.txdownloader.utils.NetworkUtil;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownLoadServiceCenter implements ThreadCenter.UIThreadHost, IDownLoaderListener, INetworkListener {
    private static final String TAG = "txDownLoader";
    private Context mContext;
    private NetworkReceiver mNetworkReceiver = new NetworkReceiver();
    private Logger logger = LoggerFactory.getLogger(DownLoadServiceCenter.class);
    /**
     * Counts the delayed connectivity checks made since the last network change; it is reset to 0
     * on every change and after the checks give up.
     */
    private int mNetWorkRetyTime = 0;

    private ConcurrentHashMap<String, IService2ClientListener> mRspMap = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, DownLoaderImp> mDownLoaderMap = new ConcurrentHashMap<>();
    /**
     * Maps a url to the pids of the clients that sent a command for it; one running download can
     * serve several clients.
     */
    private ConcurrentHashMap<String, Set<String>> mUrl4PidMap = new ConcurrentHashMap<>();

    private Runnable mDetectNetWorkRunnable = new Runnable() {

        // Timeline after the 1s first check posted by onNetWorkStateChanged: while still offline,
        // counter 0, 1 and 2 reschedule after 3s, 5s and 8s. The next failure, at counter 3,
        // cancels every task, about 17s after the drop.
        @Override
        public void run() {
            if (NetworkUtil.isNetworkConnected(mContext)) {
                // If connected but not on WiFi, tasks stay paused and no further check is
                // scheduled, so they wait for the next connectivity broadcast.
                if (NetworkUtil.isWiFi()) {
                    resumeAllDownLoadTask();
                    logger.error("DetectNetWork network restore ,and is wifi resume donwnload!!");
                }
            } else {
                int delay = 8000;
                if (mNetWorkRetyTime == 0) {
                    logger.error("DetectNetWork 2 time wait 3s to detect");
                    delay = 3000;
                } else if (mNetWorkRetyTime == 1) {
                    logger.error("DetectNetWork 3 time wait 5s to detect");
                    delay = 5000;
                } else if (mNetWorkRetyTime == 2) {
                    logger.error("DetectNetWork 4 time wait 8s to detect");
                    delay = 8000;
                } else {
                    mNetWorkRetyTime = 0;
                    cancelAllDownLoadTask();
                    logger.error("DetectNetWork retry time over 4!!!!!");
                    // The runnable is not reposted, so the chain of checks ends here.
                    ThreadCenter.removeDefaultUITask(mDetectNetWorkRunnable);
                    return;
                }
                mNetWorkRetyTime++;
                ThreadCenter.postDelayedUITask(DownLoadServiceCenter.this, mDetectNetWorkRunnable, delay);
            }
        }
    };

    public void init(Context context) {
        mContext = context;
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // The action string is the platform's connectivity-change broadcast.
        context.registerReceiver(mNetworkReceiver, mFilter);
        mNetworkReceiver.setListener(this);
    }


    public void uninit() {
        logger.error("DownLoadServiceCenter destroy!!!");
        for (Map.Entry<String, DownLoaderImp> entry : mDownLoaderMap.entrySet()) {
            // The listener is detached before cancel, so no state callback the cancel produces is
            // handled here while the maps are being cleared.
            entry.getValue().removeListener(this);
            entry.getValue().cancel(entry.getKey());
        }
        mRspMap.clear();
        mDownLoaderMap.clear();
        mUrl4PidMap.clear();
        mNetworkReceiver.removeListener();
        mContext.unregisterReceiver(mNetworkReceiver);
        // Passes the same host object that postDelayedUITask received when the connectivity check
        // was scheduled.
        ThreadCenter.clear(this);
    }

    /**
     * 回调给DownLoaderClient层
     */
    public void send2Client(DownLoadInfo info) {
        logger.debug("{} ServiceCenter send2Client pid:{}", TAG, info.pid);
        // info.rsp must already be set; every caller copies it from mRspMap by pid.
        info.rsp.onResponse(info);
    }

    public void startDownload(DownLoadInfo info) {
        logger.info("startDownload() called with: info = [" + info + "]");
        // Registration runs before the cmd switch, for every cmd, so even a rejected command has a
        // pid to report failure to. An empty pid registers nothing and gets no callbacks, and a
        // repeated pid replaces its earlier listener.
        if (!TextUtils.isEmpty(info.pid)) {
            mRspMap.put(info.pid, info.rsp);
            Set<String> pidSet = mUrl4PidMap.get(info.url);
            if (pidSet == null) {
                pidSet = new CopyOnWriteArraySet<>();
            }
            pidSet.add(info.pid);
            mUrl4PidMap.put(info.url, pidSet);
        }
        // cmd: 1 start, 2 cancel, 3 resume, 4 pause
        switch (info.cmd) {
            case 1:
                // A second start for a url that is already running launches nothing, but its pid
                // was added above, so that client also receives the existing task's callbacks.
                if (mDownLoaderMap.containsKey(info.url)) {
                    logger.error("has same download task");
                    break;
                }
                DownLoaderImp downloader = new DownLoaderImp(mContext);
                // The listener is attached and the map entry stored before start, so callbacks
                // fired during start already find this downloader.
                downloader.addListener(this);
                mDownLoaderMap.put(info.url, downloader);
                downloader.start(info.url, info.filepath, info.priority, info.maxSpeedLimit, info.header);
                break;
            case 2:
                if (!mDownLoaderMap.containsKey(info.url)) {
                    // notifyClientFailed reports state 1 with error -5003 to each registered pid,
                    // then drops the url's pid set.
                    notifyClientFailed(info.url);
                    logger.error("has not download task 2 cancel");
                } else {
                    mDownLoaderMap.get(info.url).cancel(info.url);
                }
                break;
            case 4:
                if (!mDownLoaderMap.containsKey(info.url)) {
                    notifyClientFailed(info.url);
                    logger.error("has not download task 2 pause");
                } else {
                    mDownLoaderMap.get(info.url).pause(info.url);
                }
                break;
            case 3:
                if (!mDownLoaderMap.containsKey(info.url)) {
                    notifyClientFailed(info.url);
                    logger.error("has not download task 2 resume");
                } else {
                    mDownLoaderMap.get(info.url).resume(info.url);
                }
                break;
            default:
                // An unknown cmd code fails the same way and clears both url maps.
                notifyClientFailed(info.url);
                logger.error("your download cmd:" + info.cmd);
                break;
        }
    }

    /**
     * 处理下载层返回的各种状态
     * 如果是下载完成状态，需要移除各种map里的缓存引用
     */
    @Override
    public void OnDownloadStateChanged(int state, String url, String filepath, int errcode) {
        if (TextUtils.isEmpty(url)) {
            logger.error("OnDownloadStateChanged url is null");
            return;
        }
        DownLoaderImp downloader = mDownLoaderMap.get(url);
        // A callback for a url that is no longer in the map, because it has finished or been
        // cleaned up, is dropped, and any leftover pid set is removed.
        if (downloader == null) {
            mDownLoaderMap.remove(url);
            mUrl4PidMap.remove(url);
            logger.info("OnDownloadStateChanged downloader is null state:" + state + " url:" + url);
            return;
        }

        Set<String> pidSet = mUrl4PidMap.get(url);
        if (pidSet == null) {
            logger.error("OnDownloadStateChanged pids can not happen!!!!!");
        } else {

            // Delivers to the pids present at this moment; pids added while the loop runs wait for
            // the next callback.
            Set<String> set = new CopyOnWriteArraySet<>(pidSet);

            for (String pid : set) {

                if (TextUtils.isEmpty(pid)) {
                    continue;
                }

                IService2ClientListener rsp = mRspMap.get(pid);

                if (rsp == null) {
                    logger.error("OnDownloadStateChanged rsp is null pid:" + pid);
                    continue;
                }

                DownLoadInfo info = new DownLoadInfo();
                info.pid = pid;
                info.url = url;
                info.filepath = filepath;
                info.state = state;
                info.errorCode = errcode;
                info.rsp = mRspMap.get(pid);
                send2Client(info);
            }

        }

        // states 0, 1 and 5 end the task
        if (state == 0
                || state == 1
                || state == 5) {
            // Cleanup order: the listener is detached first so later callbacks from this
            // downloader are not received, then the map entries are dropped, and finally the
            // downloader is asked to remove its task.
            downloader.removeListener(this);
            mDownLoaderMap.remove(url);
            mUrl4PidMap.remove(url);
            downloader.removeDownLoadTask(url);
            logger.error("download finished need remove url" + url);
        }

    }

    @Override
    public void onProgress(String url, long fileLength, int filePercentage, int filedownloadspeed) {
        // Progress is always forwarded as state 2 with error 0; progress for a url with no
        // downloader is ignored.
        DownLoaderImp downloader = mDownLoaderMap.get(url);
        if (downloader == null) {
            mDownLoaderMap.remove(url);
            logger.error("onProgress downloader is null");
            return;
        }

        Set<String> pidSet = mUrl4PidMap.get(url);
        if (pidSet == null) {
            logger.error("onProgress pids can not happen!!!!!");
        } else {
            for (String pid : pidSet) {
                DownLoadInfo info = new DownLoadInfo();
                info.pid = pid;
                info.url = url;
                info.fileLength = fileLength;
                info.filePercentage = filePercentage;
                info.filedownloadspeed = filedownloadspeed;
                info.state = 2;
                info.errorCode = 0;
                info.rsp = mRspMap.get(pid);
                send2Client(info);
            }
        }

    }


    private void notifyClientFailed(String url) {
        Set<String> pidSet = mUrl4PidMap.get(url);
        if (pidSet == null) {
            logger.error("notifyClientFailed pids can not happen!!!!!");
        } else {
            for (String pid : pidSet) {
                DownLoadInfo info = new DownLoadInfo();
                info.pid = pid;
                info.url = url;
                info.state = 1;
                info.errorCode = -5003;
                info.rsp = mRspMap.get(pid);
                send2Client(info);
            }
        }
        // Both removals happen even when no pid was registered, so later commands treat the url as
        // unknown.
        mDownLoaderMap.remove(url);
        mUrl4PidMap.remove(url);
    }

    @Override
    public void onNetWorkStateChanged(int state) {
        // Every change restarts the retry count, so each new drop gets the full 1s, 3s, 5s, 8s
        // sequence of checks.
        mNetWorkRetyTime = 0;
        // 100: no network
        if (state == 100) {
            pauseAllDownLoadTask();
            logger.error("network close, first pause all download task, and ready to test network 4 times");
            logger.error("DetectNetWork  1  time wait 1s to detect");
            ThreadCenter.postDelayedUITask(this, mDetectNetWorkRunnable, 1000L);
        } else {
            logger.error("network restore !!");
            // The pending check is removed before resuming, so that chain cannot later cancel
            // tasks that have restarted.
            ThreadCenter.removeDefaultUITask(mDetectNetWorkRunnable);
            resumeAllDownLoadTask();
        }
    }

    private void pauseAllDownLoadTask() {
        // Iterating a ConcurrentHashMap does not throw if entries are removed meanwhile, for
        // example by a terminal callback fired during the loop.
        for (Map.Entry<String, DownLoaderImp> entry : mDownLoaderMap.entrySet()) {
            if (entry != null) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    entry.getValue().pause(entry.getKey());
                }
            }
        }
    }

    private void resumeAllDownLoadTask() {
        for (Map.Entry<String, DownLoaderImp> entry : mDownLoaderMap.entrySet()) {
            if (entry != null) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    entry.getValue().resume(entry.getKey());
                }
            }
        }
    }

    /**
     * Called only from the detection runnable, after its last check still finds no connection.
     */
    private void cancelAllDownLoadTask() {
        for (Map.Entry<String, DownLoaderImp> entry : mDownLoaderMap.entrySet()) {
            if (entry != null) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    entry.getValue().cancel(entry.getKey());
                }
            }
        }
    }
}
