// Stand-in for the boot library's hot-fix application delegate (a Tinker ApplicationLike), which can't
// be had here: no patch is ever loaded. The host hands over its Application and calls
// onBaseContextAttached, then onCreate, which runs the start-up hooks: onAppCreate on the main thread,
// onAppCreateNoUIThread on a background thread, and onDelayAppCreate on the main thread delayTime() ms
// later.
package com.ralrotia.boot;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public abstract class MvpApplicationLike {
    private final Application application;

    public MvpApplicationLike(Application application, int tinkerFlags, boolean tinkerLoadVerifyFlag,
                              long applicationStartElapsedTime, long applicationStartMillisTime,
                              Intent tinkerResultIntent) {
        this.application = application;
    }

    public Application getApplication() {
        return application;
    }

    public void onBaseContextAttached(Context base) {
    }

    public void onCreate() {
        Handler main = new Handler(Looper.getMainLooper());
        if (Looper.myLooper() == Looper.getMainLooper()) {
            onAppCreate();
        } else {
            main.post(this::onAppCreate);
        }
        new Thread(this::onAppCreateNoUIThread, "AppCreateNoUIThread").start();
        main.postDelayed(this::onDelayAppCreate, delayTime());
    }

    public abstract void onAppCreate();

    public void onAppCreateNoUIThread() {
    }

    public int delayTime() {
        return 0;
    }

    public void onDelayAppCreate() {
    }
}
