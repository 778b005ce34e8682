/*
 * Static holder for the application context and the current activity; both stay null until their
 * setters run, and getAppContext and getContext return the same field.
 */
package com.ralrotia.commonutils;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

/**
 * 保存应用 Context 和当前 Activity
 */
public class AppContextHolder {
    private static Context appContext;
    private static Activity currentActivity;

    public static void setAppContext(Context context) {
        AppContextHolder.appContext = context;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Context getContext() {
        return appContext;
    }

    @NonNull
    public static String getPackageNameOrDefault() {
        // Falls back to the fixed package name when no context is set or it reports no package
        // name, so the result is never null.
        if (appContext != null && appContext.getPackageName() != null) {
            return appContext.getPackageName();
        }
        else {
            return "com.example.commonutils";
        }
    }

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }
}
