/*
 * Queue between DownLoaderClient and DownLoadService. send2Service appends a DownLoadInfo to a
 * concurrent queue and posts mSendTask as a logic task. Each run of mSendTask sends one item and
 * reposts itself while items remain. Before sending, doSend2Service stamps the reply listener and
 * the current process name onto the info. A send that throws puts the info back in the queue for a
 * later run.
 */
package com.tencent.txdownloader.core;

import android.content.Context;

import com.tencent.falco.common.thread.ThreadCenter;
import com.tencent.txdownloader.client.DownLoaderClient;
import com.tencent.txdownloader.service.DownLoadService;
import com.tencent.txdownloader.service.aidl.DownLoadInfo;
import com.tencent.txdownloader.utils.Utils;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownLoadClientCenter implements ThreadCenter.UIThreadHost {

    /**
     * Tag under which mSendTask is posted to ThreadCenter.
     */
    private static final String SEND_TASK = "SEND_TASK";
    private Context mContext = null;
    private Logger logger = LoggerFactory.getLogger(DownLoaderClient.class);
    private IService2ClientListener mService2ClientListener;
    private ConcurrentLinkedQueue<DownLoadInfo> mWaitToSend = new ConcurrentLinkedQueue<>();
    DownLoadService downLoadService;
    /**
     * Each run sends at most one item. For example, three queued infos are sent over three
     * consecutive runs.
     */
    private Runnable mSendTask = new Runnable() {
        @Override
        public void run() {
            final DownLoadInfo info = mWaitToSend.poll();
            if (null != info) {
                doSend2Service(info);
            }
            logger.info("send  waiting task...info=" + info);
            if (!mWaitToSend.isEmpty()) {
                ThreadCenter.postLogicTask(this, SEND_TASK);
            }
        }
    };

    public void init(Context context) {
        mContext = context;
        ThreadCenter.postLogicTask(mSendTask, SEND_TASK);
        downLoadService = new DownLoadService(mContext);
    }

    public void setService2ClientListener(IService2ClientListener service2ClientListener) {
        mService2ClientListener = service2ClientListener;
    }


    /**
     * 保证跨进程传递消息不丢，如 当下载器状态没有绑定或初始化时，延迟发送task
     */
    public void send2Service(DownLoadInfo info) {
        // The item is sent later by mSendTask on the logic thread, not on the caller's thread.
        mWaitToSend.offer(info);
        ThreadCenter.postLogicTask(mSendTask, SEND_TASK);
    }


    private void doSend2Service(DownLoadInfo info) {
        // Serialises sends through this center.
        synchronized (this) {
            try {
                info.rsp = mService2ClientListener;
                info.pid = Utils.getProcesses(mContext);
                // An info whose state is still -1 is sent with state 6 instead. Any other state
                // passes through unchanged.
                if (info.state == -1) {
                    info.state = 6;
                }
                downLoadService.req2Service(info);
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("download service disconnected " + e.toString());
                // The info is re-queued at the tail. The run that called this then finds the queue
                // non-empty and reposts itself, so the send is retried after any items already
                // waiting.
                mWaitToSend.offer(info);
            }
        }
    }

}
