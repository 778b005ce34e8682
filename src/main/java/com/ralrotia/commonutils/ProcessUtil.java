/*
 * Tells whether the code runs in the app's main process. It finds the running process whose pid
 * matches this one and compares that process's name with the package name.
 */
package com.ralrotia.commonutils;

import android.app.ActivityManager;
import android.content.Context;

public class ProcessUtil {

    public static boolean isMainProcess(Context context) {
        if (context.getPackageName().equals(getProcessName(context))) {
            return true;
        }
        return false;
    }

    /**
     * return the process name of current application
     *
     * @return the application's process name
     */
    private static String getProcessName(Context context) {
        int pid = android.os.Process.myPid();
        // Stays empty when no running entry matches the pid, which makes isMainProcess return
        // false.
        String processName = "";
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
            if (process.pid == pid) {
                processName = process.processName;
            }
        }
        return processName;
    }
}
