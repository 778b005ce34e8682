package com.tencent.txdownloader.core;

import com.tencent.txdownloader.service.aidl.DownLoadInfo;

/**
 * The download service's answers to one client.
 */
public interface IService2ClientListener {
    void onResponse(DownLoadInfo info);
}
