package com.tencent.falco.common.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

/**
 * The framework's threads: one logic thread for background tasks (a task posted again under the
 * same key while still waiting runs once), and main-thread tasks grouped by their host so each
 * host can drop its own.
 */
public class ThreadCenter {

    /**
     * An owner of main-thread tasks.
     */
    public interface UIThreadHost {
    }

    private static Handler sLogicHandler;
    private static final Handler sUIHandler = new Handler(Looper.getMainLooper());

    private static synchronized Handler logic() {
        if (sLogicHandler == null) {
            HandlerThread thread = new HandlerThread("falco-logic");
            thread.start();
            sLogicHandler = new Handler(thread.getLooper());
        }
        return sLogicHandler;
    }

    public static void postLogicTask(Runnable task, String key) {
        Handler handler = logic();
        handler.removeCallbacks(task, key);
        handler.postAtTime(task, key, SystemClock.uptimeMillis());
    }

    public static void postDelayedUITask(UIThreadHost host, Runnable task, long delayMillis) {
        sUIHandler.postAtTime(task, host, SystemClock.uptimeMillis() + delayMillis);
    }

    public static void removeDefaultUITask(Runnable task) {
        sUIHandler.removeCallbacks(task);
    }

    public static void clear(UIThreadHost host) {
        if (host != null) {
            sUIHandler.removeCallbacksAndMessages(host);
        }
    }
}
