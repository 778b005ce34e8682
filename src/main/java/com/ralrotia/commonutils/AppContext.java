package com.ralrotia.commonutils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

/**
 * Static access to the application context and the current activity. The state lives in
 * {@link AppContextHolder}; this class hands every call on to it.
 */
public class AppContext {

    public static Context getContext() {
        return AppContextHolder.getAppContext();
    }

    public static Application getApplication() {
        return (Application) AppContextHolder.getAppContext().getApplicationContext();
    }

    public static Activity getCurrentActivity() {
        return AppContextHolder.getCurrentActivity();
    }

    public static Activity getTopActivity() {
        return AppContextHolder.getCurrentActivity();
    }

    public static void setCurrentActivity(Activity activity) {
        AppContextHolder.setCurrentActivity(activity);
    }

    /**
     * Name of the app's folder on external storage.
     */
    public static String getAppDirName() {
        return AppContextHolder.getPackageNameOrDefault();
    }
}
