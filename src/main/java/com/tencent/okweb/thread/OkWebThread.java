package com.tencent.okweb.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

/**
 * One background thread for the container's logic tasks, and main-thread tasks grouped by the key
 * that posted them, so each owner can drop its own.
 */
public class OkWebThread {

    /**
     * An owner of main-thread tasks.
     */
    public interface HandlerKey {
    }

    private static Handler sLogicHandler;
    private static final Handler sUIHandler = new Handler(Looper.getMainLooper());

    public static synchronized void init() {
        if (sLogicHandler == null) {
            HandlerThread thread = new HandlerThread("okweb-logic");
            thread.start();
            sLogicHandler = new Handler(thread.getLooper());
        }
    }

    public static void postLogicTask(Runnable task) {
        init();
        sLogicHandler.post(task);
    }

    public static void postDelayedUITask(HandlerKey key, Runnable task, long delayMillis) {
        sUIHandler.postAtTime(task, key, SystemClock.uptimeMillis() + delayMillis);
    }

    public static void removeUITask(HandlerKey key, Runnable task) {
        sUIHandler.removeCallbacks(task, key);
    }

    public static void clear(HandlerKey key) {
        if (key != null) {
            sUIHandler.removeCallbacksAndMessages(key);
        }
    }
}
