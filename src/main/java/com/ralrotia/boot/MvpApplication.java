package com.ralrotia.boot;

import android.app.Application;

import com.ralrotia.commonutils.AppContextHolder;

/**
 * Base Application of the app: onCreate records the application context, then runs the app's
 * own start-up in onAppCreate().
 */
public abstract class MvpApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppContextHolder.setAppContext(this);
        onAppCreate();
    }

    public abstract void onAppCreate();
}
