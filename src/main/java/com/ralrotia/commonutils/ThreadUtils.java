/*
 * Routes every main-thread method through either runOnUiThread or the main Handler that getHandler
 * builds lazily and keeps in a static field. All the delayed variants end in postDelayed, so
 * nothing with a delay runs inline. execute sends work instead to one static cached thread pool,
 * shared by all callers, which adds threads as needed.
 */
package com.ralrotia.commonutils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work on the main thread (now, posted or delayed) or on a background pool.
 */
public class ThreadUtils {
    /**
     * Shared by every caller; setHandler may replace it, but getHandler swaps in a new main-looper
     * Handler when the one set uses another looper.
     */
    private static Handler handler;
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static Handler getHandler() {
        if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    public static void setHandler(Handler mainHandler) {
        handler = mainHandler;
    }

    /**
     * Runs at once when called on the main thread, else posts to it.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            getHandler().post(runnable);
        }
    }

    public static void run(Runnable runnable) {
        runOnUiThread(runnable);
    }

    public static void runOnMainThread(Runnable runnable) {
        runOnUiThread(runnable);
    }

    /**
     * Always queued, even when called on the main thread, so the work runs after the current
     * message finishes.
     */
    public static void post(Runnable runnable) {
        getHandler().post(runnable);
    }

    public static void postToMain(Runnable runnable) {
        getHandler().post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        getHandler().postDelayed(runnable, delayMillis);
    }

    /**
     * Unlike the one-argument runOnUiThread, this overload always posts, even with a delay of 0.
     */
    public static void runOnUiThread(Runnable runnable, long delayMillis) {
        postDelayed(runnable, delayMillis);
    }

    public static void runOnUiThreadDelayed(Runnable runnable, long delayMillis) {
        postDelayed(runnable, delayMillis);
    }

    public static void runOnMainThreadDelayed(Runnable runnable, long delayMillis) {
        postDelayed(runnable, delayMillis);
    }

    public static void postToMainDelayed(Runnable runnable, long delayMillis) {
        postDelayed(runnable, delayMillis);
    }

    public static void runDelayed(Runnable runnable, long delayMillis) {
        postDelayed(runnable, delayMillis);
    }

    /**
     * Runs on a background thread.
     */
    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
