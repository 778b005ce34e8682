/*
 * Provides the download service on top of a client obtained from TXDownLoadManger, tracking each
 * URL's target path and callbacks in a static map that every instance shares. onLoad must run
 * first to store the application context. startDownload then checks its inputs, looks for a
 * network, creates the target directory, registers or extends the URL's entry and asks the client
 * to start. The single mDownloadListener receives the client's state and progress callbacks, looks
 * the URL up in the map, reports to each registered listener and removes the entry once a failed,
 * deleted or finished state arrives. pauseDownload and cancelDownload also drop entries and detach
 * that listener once none remain.
 */
package com.tencent.txdownloader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.tencent.falco.base.IDownLoaderService;
import com.tencent.falco.base.context.FalcoContext;
import com.tencent.txdownloader.client.DownLoaderClient;
import com.tencent.txdownloader.client.TXDownLoadManger;
import com.tencent.txdownloader.core.IDownLoaderListener;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Suppresses the lint check for missing permissions on the ConnectivityManager calls in this
 * class.
 */
@SuppressLint("MissingPermission")
public class OfflineDownLoader implements IDownLoaderService {
    private Logger logger = LoggerFactory.getLogger(OfflineDownLoader.class);

    private Context context;
    private DownLoaderClient mDownloadClient;
    /**
     * Keyed by URL; one entry gathers every listener that asked for that URL. Static, so all
     * instances share it.
     */
    private static HashMap<String, DownLoadInfo> mDownloadInfoMap = new HashMap<>();

    private IDownLoaderListener mDownloadListener = new IDownLoaderListener() {

        @Override
        public void OnDownloadStateChanged(final int opState, final String url, final String localFile, final int req_code) {
            logger.info( " state=" + opState + " url=" + url + " errorCode=" + req_code);
            // A missing entry or an entry without listeners ends handling; the URL is still
            // removed so no stale key stays behind.
            final DownLoadInfo info = mDownloadInfoMap.get(url);
            if (info == null || info.listener == null) {
                logger.info( "download info is null or callback is null , info is null? " + (info == null));
                mDownloadInfoMap.remove(url);
                return;
            }

            // 1: failed
            if (opState == 1) {
                logger.info( "DownloadSDKTaskState_FAILED error code:" + req_code);

                if (info.listener != null) {
                    for (IDownLoadListener listener : info.listener) {
                        listener.onCompleted(url, req_code);
                    }
                }

                // Failed and deleted states both pass req_code unchanged to each listener, then
                // drop the entry so a later request for this URL makes a fresh one.
                mDownloadInfoMap.remove(url);
                return;
            }

            // 5: deleted
            if (opState == 5) {
                logger.info( "DownloadSDKTaskState_DELETE error code:" + req_code);
                if (info.listener != null) {
                    for (IDownLoadListener listener : info.listener) {
                        listener.onCompleted(url, req_code);
                    }
                }
                mDownloadInfoMap.remove(url);
                return;
            }

            // 0: finished
            if (opState != 0) {
                return;
            }

            // Success is judged from the path stored with the first request for this URL: an
            // existing file reports 0, while an empty path or a missing file reports -5000.
            String filePath = info.filePath;
            if (TextUtils.isEmpty(filePath)) {
                logger.info("get current download path fail after download url=" + url);
                for (IDownLoadListener listener : info.listener) {
                    listener.onCompleted(url, -5000);
                }
                mDownloadInfoMap.remove(url);
                return;
            }

            File file = new File(filePath);
            if (file.exists()) {
                logger.info("offline zip download success ,url=" + url);
                for (IDownLoadListener listener : info.listener) {
                    listener.onCompleted(url, 0);
                }
            } else {
                logger.info("cannot get current file after download ,url=" + url);
                for (IDownLoadListener listener : info.listener) {
                    listener.onCompleted(url, -5000);
                }
            }
            mDownloadInfoMap.remove(url);
        }

        @Override
        public void onProgress(String url, long __, int np, int ___) {
            // Only np is forwarded to each listener; the other arguments are ignored. Unlike state
            // changes, a missing entry here is not removed.
            DownLoadInfo info = mDownloadInfoMap.get(url);
            if (info == null || info.listener == null) {
                logger.info("progress changed download info is null or callback is null " + url + " per=" + np);
                return;
            }
            for (IDownLoadListener listener : info.listener) {
                listener.onProgress(np);
            }
        }
    };


    @Override
    public void onLoad(FalcoContext context) {
        // Until this runs, startDownload reports -5000 for every request.
        this.context = context.getApplicationContext();
    }

    @Override
    public void onUnload() {

    }

    /**
     * The shorter overloads fill in offlineType "0", no params and priority 2 before reaching the
     * six-argument form.
     */
    @Override
    public void startDownload(String url, String filePath, IDownLoadListener listener) {
        startDownload(url, "0", filePath, listener, null);
    }

    @Override
    public void startDownload(String url, String filePath, IDownLoadListener listener, Map<String, String> params) {
        startDownload(url, "0", filePath, listener, params);
    }

    @Override
    public void startDownload(String url, String offlineType, String filePath, IDownLoadListener listener, Map<String, String> params) {
        startDownload(url, offlineType, filePath, listener, params, 2);
    }

    /**
     * The checks run in order and each returns before the map is touched: a null listener is only
     * logged, a missing context, URL or path gives -5000, no network info gives -5004, and a
     * directory that cannot be created gives -5000.
     */
    public void startDownload(String url, String offlineType, String filePath, IDownLoadListener listener, Map<String, String> params, int priority) {
        if (listener == null) {
            logger.error(" listener is null ,ulr=" + url);
            return;
        }

        if (context == null) {
            logger.error(" context is null ,ulr=" + url);
            listener.onCompleted(url, -5000);
            return;
        }

        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(filePath)) {
            logger.error(" path or url is null ,ulr=" + url+" path="+filePath);
            listener.onCompleted(url, -5000);
            return;
        }

        NetworkInfo networkInfo = getNetworkInfo(context);
        // Only null is rejected; any network that getNetworkInfo returns is accepted, whatever its
        // type.
        if (networkInfo == null) {
            logger.error( " network info is null ,ulr=" + url);
            listener.onCompleted(url, -5004);
            return;
        }

        // filePath must contain a '/': everything before the last one is the directory and the
        // rest the file name, so "/sdcard/off/a.zip" gives "/sdcard/off" and "a.zip".
        int index = filePath.lastIndexOf("/");
        String filePathExit = filePath.substring(0, index);
        File file = new File(filePathExit);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                logger.error(" file exit is null ,url=" + url);
                listener.onCompleted(url, -5000);
                return;
            }

        }

        String fileName = filePath.substring(index + 1);
        // A repeat request for a URL already in the map adds its listener to the existing entry,
        // whose file name, path and offlineType stay those of the first request; the client is
        // still asked to start with the new path.
        if (!mDownloadInfoMap.containsKey(url)) {
            DownLoadInfo info = new DownLoadInfo(fileName, filePath, offlineType, listener);
            mDownloadInfoMap.put(url, info);
            logger.info( " start down load, add new info=" + info);
        } else {
            DownLoadInfo info = mDownloadInfoMap.get(url);
            if (info != null) {
                info.listener.add(listener);
            } else {
                // Covers a key mapped to null, which gets a fresh entry.
                info = new DownLoadInfo(fileName, filePath, offlineType, listener);
                mDownloadInfoMap.put(url, info);
            }
            logger.info( " start down load, use same info=" + info);
        }
        // The client is fetched on first use. If none is returned, no download starts, the entry
        // is dropped and the listener is told the start failed.
        if (mDownloadClient == null) {
            TXDownLoadManger downLoadManger = TXDownLoadManger.getInstance(context);
            mDownloadClient = downLoadManger.getDownloadSDKClient();
        }
        if (mDownloadClient != null) {
            // The same listener object serves every URL. pauseDownload and cancelDownload remove
            // it once no download is left.
            mDownloadClient.addListener(mDownloadListener);
            int duration = 0;
            mDownloadClient.start(url, filePath, priority, duration, params);
        } else {
            logger.error(" download client is null ,url=" + url);
            mDownloadInfoMap.remove(url);
            listener.onCompleted(url, -5000);
        }
    }


    /**
     * True as soon as any network reports CONNECTED; a missing ConnectivityManager or a null list
     * gives false.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connect = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connect == null) {
            logger.info("NetWorkState Unavailabel");
            return false;
        } else {
            // 获取所有网络的连接信息
            NetworkInfo info[] = connect.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        logger.info("NetWorkState Availabel");
                        return true;
                    }

                }
            }
        }
        return false;
    }

    /**
     * Returns the active network when it reports available. Otherwise it falls back to the first
     * network in the CONNECTED state, and returns null when there is none or no
     * ConnectivityManager.
     */
    public NetworkInfo getNetworkInfo(Context context) {
        NetworkInfo resultNetwork = null;
        ConnectivityManager connect = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connect == null) {
            logger.info("NetWorkState Unavailabel");
            return resultNetwork;
        }

        // 获取活动网络连接信息
        NetworkInfo defaultNetwork = connect.getActiveNetworkInfo();
        if (defaultNetwork != null && defaultNetwork.isAvailable()) {
            resultNetwork = defaultNetwork;
            logger.info( "default NetWorkState Availabel");
            return resultNetwork;
        }

        // 获取所有网络的连接信息
        NetworkInfo info[] = connect.getAllNetworkInfo();
        if (info != null) {
            for (int i = 0; i < info.length; i++) {
                if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                    logger.info("NetWorkState Availabel");
                    resultNetwork = info[i];
                    break;
                }
            }
        }
        return resultNetwork;
    }

    /**
     * Returns false for every URL until the first startDownload has obtained a client; after that
     * the client answers.
     */
    public boolean isDownLoading(String url){
        if (TextUtils.isEmpty(url)){
            return false;
        }

        if (mDownloadClient != null){
            boolean isDownLoading = mDownloadClient.isDownLoading(url);
            return isDownLoading;
        }

        return false;
    }

    /**
     * Removing the entry means any later state callback for this URL finds nothing, so its
     * listeners get no completion. Before any client has been obtained the call does nothing.
     */
    @Override
    public void pauseDownload(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        if (mDownloadClient != null) {
            logger.info( "pauseDownload " + url);
            mDownloadClient.pause(url);
            mDownloadInfoMap.remove(url);
            if (mDownloadInfoMap.isEmpty()) {
                // The shared listener is detached only when the last tracked URL is gone, because
                // other downloads still depend on it.
                mDownloadClient.removeListener(mDownloadListener);
            }
        }
    }

    /**
     * Same bookkeeping as pauseDownload but asks the client to cancel; any later callback for this
     * URL finds no entry, so its listeners are not told.
     */
    @Override
    public void cancelDownload(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        if (mDownloadClient != null) {
            logger.info( "cancelDownload " + url);
            mDownloadClient.cancel(url);
            mDownloadInfoMap.remove(url);
            if (mDownloadInfoMap.isEmpty()) {
                mDownloadClient.removeListener(mDownloadListener);
            }
        }
    }

    /**
     * Treats CONNECTING and OBTAINING_IPADDR as connected as well as CONNECTED, so it can return
     * true before the Wi-Fi link has fully connected.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo != null) {
                if (networkInfo.getDetailedState() == NetworkInfo.DetailedState.OBTAINING_IPADDR || networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTING) {
                    return true;
                }
                return networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED;
            }
        }
        return false;
    }

}
