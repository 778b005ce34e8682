/*
 * A Runnable whose run method does nothing when executed.
 */
package com.tencent.mtt.abtestsdk.network;

/**
 * 未完成 Task
 *
 */
class PendingTask implements Runnable {
    @Override
    public void run() {
    }
}
