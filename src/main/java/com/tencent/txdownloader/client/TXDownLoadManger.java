/*
 * Process-wide singleton that hands out one DownLoaderClient per process name, creating and
 * initialising it on first request, so every caller in a process shares one client and its
 * listeners.
 */
package com.tencent.txdownloader.client;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.txdownloader.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TXDownLoadManger {

    protected Context mContext = null;
    protected static TXDownLoadManger sInstance;
    private Map<String, DownLoaderClient> mDownLoaderMap = new HashMap<>();
    private Logger logger = LoggerFactory.getLogger(DownLoaderClient.class);

    protected TXDownLoadManger(Context context) {
        // Only the application context is kept, so the singleton does not hold on to a short-lived
        // Activity or Service.
        mContext = context.getApplicationContext();
    }

    /**
     * Synchronized so the instance is created once across threads. Calls after the first ignore
     * their context argument.
     */
    public static synchronized TXDownLoadManger getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TXDownLoadManger(context);
        }
        return sInstance;
    }

    /**
     * 通过进程来创建下载器，每个下载器为客户端结点
     */
    public DownLoaderClient getDownloadSDKClient() {
        // Returns null when the current process name cannot be resolved.
        String procName = Utils.getProcesses(mContext);
        if (TextUtils.isEmpty(procName)) {
            logger.error("getDownloadSDKClient proc name is null");
            return null;
        }
        // Repeated calls from the same process return the cached client that was already
        // initialised.
        DownLoaderClient client = mDownLoaderMap.get(procName);
        if (client == null) {
            client = new DownLoaderClient();
            client.init(mContext);
            mDownLoaderMap.put(procName, client);
            logger.error("getDownloadSDKClient create new downloadclient proc:" + procName);
        }
        return client;
    }

}
