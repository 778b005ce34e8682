/*
 * Wraps a download center for callers. The constructor prepares the network helper and
 * HalleyHelper with the application context, then creates and initializes a DownLoadServiceCenter.
 * Requests are forwarded to it through req2Service, and onDestroy uninitializes it.
 */
package com.tencent.txdownloader.service;

import android.content.Context;

import com.tencent.txdownloader.core.DownLoadServiceCenter;
import com.tencent.txdownloader.core.HalleyHelper;
import com.tencent.txdownloader.service.aidl.DownLoadInfo;
import com.tencent.txdownloader.utils.NetworkUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownLoadService {
    private static final String TAG = "txDownLoader";

    private Logger logger = LoggerFactory.getLogger(DownLoadService.class);
    private DownLoadServiceCenter mDownLoadCenter;

    public DownLoadService(Context context) {
        logger.error("download service create");
        // Runs first so that NetworkUtil's static context is set before the download center
        // starts.
        NetworkUtil.init(context);
        HalleyHelper.init(context.getApplicationContext());

        mDownLoadCenter = new DownLoadServiceCenter();
        mDownLoadCenter.init(context.getApplicationContext());
    }

    public void req2Service(DownLoadInfo downloadInfo){
        if(mDownLoadCenter != null){
            mDownLoadCenter.startDownload(downloadInfo);
        }
    }

    public void onDestroy() {
        logger.error("download service destroy");
        mDownLoadCenter.uninit();
    }
}
