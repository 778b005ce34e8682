/*
 * Downloads a file from a URL to a caller-chosen path and reports the outcome and progress to a
 * per-URL IDownLoadListener. startDownload validates its inputs and the network, records a
 * DownLoadInfo keyed by URL in a static map, gets the download client on first use, registers this
 * instance's listener and starts the task. The listener looks up each event's URL in that map,
 * turns terminal states into onCompleted codes and removes the entry. pauseDownload and
 * cancelDownload also remove entries and detach the listener once the map is empty. Connectivity
 * helpers back the network check.
 */
package com.tencent.falco.webview.offline.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.tencent.txdownloader.client.DownLoaderClient;
import com.tencent.txdownloader.client.TXDownLoadManger;
import com.tencent.txdownloader.core.IDownLoaderListener;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("MissingPermission")
public class OfflineDownLoader implements IOfflineDownLoader {
    private final static Logger logger = LoggerFactory.getLogger("OfflineDownLoader");

    /**
     * Static, so all instances share it, keyed by URL; starting the same URL again replaces the
     * earlier entry, and only the latest callback hears about it.
     */
    private static HashMap<String, DownLoadInfo> mDownloadInfoMap = new HashMap<String, DownLoadInfo>();

    private DownLoaderClient mDownloadClient;

    /**
     * One listener per instance serves every URL; it finds the right callback through
     * mDownloadInfoMap rather than holding any per-download state itself.
     */
    private IDownLoaderListener mDownloadListener = new IDownLoaderListener() {
        @Override
        public void OnDownloadStateChanged(int state, String url, String fileLocalPath, int errorCode) {
            logger.error("state={}, url={}, errorCode={}", state, url, errorCode);
            DownLoadInfo info = mDownloadInfoMap.get(url);
            // Events for an untracked URL, or one with no callback, are dropped and any leftover
            // entry is cleared.
            if (info == null || info.listener == null) {
                logger.error("download info is null or callback is null");
                mDownloadInfoMap.remove(url);
                return;
            }
            // A state other than 0, 1 or 5 matches no case, so nothing is reported and the entry
            // stays in the map.
            switch (state) {
                // complete
                case 0:
                    if (info != null && info.listener != null) {
                        // Success is judged from the path recorded at start, not from
                        // fileLocalPath given by the client: an empty path reports -5000, a
                        // missing file -5006, otherwise 0; each branch untracks the URL.
                        String path = info.filePath;
                        if (TextUtils.isEmpty(path)) {
                            logger.error("get current download path fail after download");
                            info.listener.onCompleted(url, -5000);
                            mDownloadInfoMap.remove(url);
                        } else {
                            if (!new File(path).exists()) {
                                logger.info("cannot get current file after download");
                                info.listener.onCompleted(url, -5006);
                                mDownloadInfoMap.remove(url);
                            } else {
                                logger.info("offline zip download success");
                                info.listener.onCompleted(url, 0);
                                mDownloadInfoMap.remove(url);
                            }
                        }
                    } else {
                        logger.error("info data is null");
                        mDownloadInfoMap.remove(url);
                    }
                    break;
                // failed
                case 1:
                    // The client's errorCode is passed to the caller unchanged.
                    logger.error("DownloadSDKTaskState_FAILED error code: {}", errorCode);
                    if (info.listener != null) {
                        info.listener.onCompleted(url, errorCode);
                    }
                    mDownloadInfoMap.remove(url);
                    break;
                // deleted
                case 5:
                    logger.error("DownloadSDKTaskState_DELETE error code: {}", errorCode);
                    if (info.listener != null) {
                        info.listener.onCompleted(url, errorCode);
                    }
                    mDownloadInfoMap.remove(url);
                    break;
            }
        }

        @Override
        public void onProgress(String url, long oldProgress, int newProgress, int diskSpace) {
            // Progress leaves the entry in place; only newProgress is forwarded, while oldProgress
            // and diskSpace are not used.
            DownLoadInfo info = mDownloadInfoMap.get(url);
            if (info == null || info.listener == null) {
                logger.error("progress changed download info is null or callback is null {}, per ={}", url, newProgress);
                return;
            }
            info.listener.onProgress(newProgress);
        }
    };


    @Override
    public void startDownload(Context context, String url, String targetFilePath, IDownLoadListener callback) {
        // Without a checksum argument the md5 recorded in DownLoadInfo is "0".
        startDownload(context, url, "0", targetFilePath, callback, null);
    }

    @Override
    public void startDownload(Context context, String url, String targetFilePath, IDownLoadListener callback, Map<String, String> headers) {
        startDownload(context, url, "0", targetFilePath, callback, headers);
    }

    @Override
    public void startDownload(Context context, String url, String md5, String targetFilePath, IDownLoadListener callback,
                              Map<String, String> headers) {
        // Priority defaults to 2 and is handed to the client's start call.
        startDownload(context, url, md5, targetFilePath, callback, headers, 2);
    }

    public void startDownload(Context context, String url, String md5, String targetFilePath, IDownLoadListener callback,
                              Map<String, String> headers, int priority) {
        // With no callback there is nobody to report to, so it returns before anything is tracked.
        if (callback == null) {
            logger.error("listener is null, url={}", url);
            return;
        }
        if (context == null) {
            logger.error("context is null, url={}", url);
            callback.onCompleted(url, -5000);
            return;
        }
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(targetFilePath)) {
            logger.error("path or url is null, url={}, path={}", url, targetFilePath);
            callback.onCompleted(url, -5000);
            return;
        }
        // getNetworkInfo returns null only when there is no ConnectivityManager, the active
        // network is unavailable and no network is CONNECTED; that case reports -5004.
        NetworkInfo info = getNetworkInfo(context); //检查网络
        if (info == null) {
            logger.error("network info is null, url={}", url);
            callback.onCompleted(url, -5004);
            return;
        }
        // Splits at the last '/': "/data/off/a.zip" gives headPath "/data/off" and fileName
        // "a.zip". The directory must already exist because it is not created here, and the path
        // must contain '/' or substring(0, -1) throws.
        int index = targetFilePath.lastIndexOf("/");
        String headPath = targetFilePath.substring(0, index);
        File baseFile = new File(headPath);
        if (!baseFile.exists()) {
            logger.error("file exit is null ,url={}", url);
            callback.onCompleted(url, -5000);
            return;
        }
        String fileName = targetFilePath.substring(index + 1);
        DownLoadInfo downLoadInfo = new DownLoadInfo(fileName, targetFilePath, md5, callback);
        // The entry is stored before the client is fetched and started, so callbacks fired while
        // start runs can already find it.
        mDownloadInfoMap.put(url, downLoadInfo);
        // The client is fetched once and kept. If it is still null, the download does not start,
        // the entry is dropped and the callback is told the start failed.
        if (mDownloadClient == null) {
            mDownloadClient = TXDownLoadManger.getInstance(context).getDownloadSDKClient();
        }
        if (mDownloadClient != null) {
            // The listener is added on every start because pause and cancel detach it once no
            // download is tracked.
            mDownloadClient.addListener(mDownloadListener);
        } else {
            logger.error("download client is null, url={}", url);
            mDownloadInfoMap.remove(url);
            callback.onCompleted(url, -5003);
            return;
        }
        // If start throws, the caller gets -5003 but the entry stays in the map, so a later client
        // event for this URL can still reach the callback.
        try {
            if (mDownloadClient != null) {
                mDownloadClient.start(url, targetFilePath, priority, 0, null);
            }
        } catch (Exception e) {
            logger.error("offline downloader start fail url:{}", url);
            logger.error("", e);
            callback.onCompleted(url, -5003);
        }
    }

    /**
     * 判断当前可用网络
     */
    public boolean isNetworkAvailable(Context context) {
        // Returns true as soon as any network reports CONNECTED; a missing manager or empty list
        // yields false.
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager == null) {
            logger.error("NetWorkState Unavailabel");
            return false;
        } else {
            NetworkInfo[] networkInfo = connManager.getAllNetworkInfo();
            if (networkInfo != null) {
                for (int i = 0; i < networkInfo.length; i++) {
                    if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        logger.info("NetWorkState Availabel");
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 获取当前网络状态
     */
    public NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager == null) {
            logger.error("NetWorkState Unavailabel");
            return null;
        }
        // Prefers the active network when it reports available, otherwise falls back to the first
        // network in CONNECTED state.
        NetworkInfo activeInfo = connManager.getActiveNetworkInfo();
        if (activeInfo != null && activeInfo.isAvailable()) {
            logger.error("default NetWorkState Availabel");
            return activeInfo;
        } else {
            NetworkInfo[] networkInfo = connManager.getAllNetworkInfo();
            if (networkInfo != null) {
                for (int i = 0; i < networkInfo.length; i++) {
                    if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        logger.info("NetWorkState Availabel");
                        return networkInfo[i];
                    }
                }
            }
        }
        return null;
    }

    public boolean isDownLoading(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        // A null client means no download was ever started by this instance, so the answer is
        // false.
        DownLoaderClient client = mDownloadClient;
        if (client != null) {
            return client.isDownLoading(url);
        }
        return false;
    }

    @Override
    public void pauseDownload(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        DownLoaderClient client = mDownloadClient;
        if (client != null) {
            // Removing the entry means later events for this URL are dropped by the listener, and
            // the caller gets no onCompleted for the pause.
            client.pause(url);
            mDownloadInfoMap.remove(url);
            // The single shared listener is removed only when no other download is tracked; the
            // next startDownload adds it back.
            if (mDownloadInfoMap.isEmpty()) {
                client.removeListener(mDownloadListener);
            }
        }
    }

    @Override
    public void cancelDownload(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        // With no client yet, cancel does nothing and any tracked entry for the URL remains.
        DownLoaderClient client = mDownloadClient;
        if (client != null) {
            // Same bookkeeping as pause: the entry is untracked first, then the listener is
            // removed if no other URL remains.
            client.cancel(url);
            mDownloadInfoMap.remove(url);
            if (mDownloadInfoMap.isEmpty()) {
                client.removeListener(mDownloadListener);
            }
        }
    }

    /**
     * Counts Wi-Fi as connected while CONNECTING or OBTAINING_IPADDR as well as when CONNECTED;
     * the isConnectedOrConnecting value is only logged and does not decide the result.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isConnectedOrConnecting;
        if (manager == null) {
            return false;
        }
        NetworkInfo network = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (network != null) {
            isConnectedOrConnecting = network.isConnectedOrConnecting();
            logger.info("isConnectedOrConnecting =  {}", isConnectedOrConnecting);
            logger.debug("wifiNetworkInfo.getDetailedState() = {}", network.getDetailedState());
            if (network.getDetailedState() == NetworkInfo.DetailedState.OBTAINING_IPADDR || network.getDetailedState() == NetworkInfo.DetailedState.CONNECTING) {
                return true;
            } else if (network.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                return true;
            } else {
                logger.debug("getDetailedState() == {}", network.getDetailedState());
            }
        }
        return false;
    }

}
