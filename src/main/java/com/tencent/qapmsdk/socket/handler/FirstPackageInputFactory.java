/*
 * Records a timestamp each time data is read from a socket, by handing out a handler that stamps
 * the socket's info with the elapsed-realtime clock. The factory keeps one monitor and returns
 * that same instance from every create() call.
 */
package com.tencent.qapmsdk.socket.handler;

import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tencent.qapmsdk.socket.model.SocketInfo;

/**
 * Monitor the time cost of first package in.
 *
 */
public class FirstPackageInputFactory implements ITrafficInputStreamHandlerFactory {

    private FirstPackageInputMonitor firstPackageInputMonitor = new FirstPackageInputMonitor();

    @Override
    public ITrafficInputStreamHandler create() {
        if (null == firstPackageInputMonitor) {
            firstPackageInputMonitor = new FirstPackageInputMonitor();
        }
        // All streams share this one instance, which holds no per-stream state.
        return firstPackageInputMonitor;
    }

    private class FirstPackageInputMonitor implements ITrafficInputStreamHandler {

        private FirstPackageInputMonitor() {

        }

        @Override
        public void onInput(@NonNull byte[] b, int off, int len, int total, @Nullable SocketInfo socketInfo) {
            // Reads with no SocketInfo are ignored.
            if (socketInfo != null) {
                // elapsedRealtime counts from boot and includes sleep, so wall-clock changes do
                // not shift the stamps.
                socketInfo.readStamp(SystemClock.elapsedRealtime());
            }
        }

        @Override
        public void onClose() {}
    }
}
