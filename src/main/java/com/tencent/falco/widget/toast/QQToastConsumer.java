/*
 * Serialises toasts on the main thread. enqueueToast posts each toast into a FIFO queue. showNext
 * shows one toast and schedules itself again after 2 or 3.5 seconds until the queue is empty.
 */
package com.tencent.falco.widget.toast;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.LinkedList;

/**
 * Shows the QQ-style toasts one at a time, each for its own duration.
 */
public class QQToastConsumer {
    private static final long SHORT_MS = 2000;
    private static final long LONG_MS = 3500;
    private static final QQToastConsumer sInstance = new QQToastConsumer();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final LinkedList<Toast> mQueue = new LinkedList<>();
    /**
     * Touched only on the main looper, so it needs no lock. It is true while a showNext chain is
     * pending.
     */
    private boolean mShowing;

    public static QQToastConsumer getInstance() {
        return sInstance;
    }

    public void enqueueToast(final Toast toast) {
        // Posting keeps all queue access on the main thread, even when the caller is on another
        // thread.
        mHandler.post(() -> {
            mQueue.add(toast);
            if (!mShowing) {
                showNext();
            }
        });
    }

    private void showNext() {
        final Toast toast = mQueue.poll();
        if (toast == null) {
            mShowing = false;
            return;
        }
        mShowing = true;
        toast.show();
        mHandler.postDelayed(this::showNext, toast.getDuration() == Toast.LENGTH_LONG ? LONG_MS : SHORT_MS);
    }
}
