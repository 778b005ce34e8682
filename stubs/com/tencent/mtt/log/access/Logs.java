// Stand-in for the mtt log SDK (com.tencent.mtt.log.access, not served by any registry), whose
// upload server cannot be had here: the log lines are kept in memory once init ran; upload
// answers that nothing could be sent (1 not initialised, 3 no upload server).
package com.tencent.mtt.log.access;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Logs {
    private static boolean sInited;
    private static final List<String> sLines = new ArrayList<>();

    public static synchronized void init(Context context, String packageName, String version, String guid) {
        sInited = context != null;
    }

    public static void postInit() {
    }

    public static void upload(Object extra, UploadCallback callback) {
        if (callback != null) {
            if (!sInited) {
                callback.onResult(1, "log sdk not initialised");
            } else {
                callback.onResult(3, "no upload server");
            }
        }
    }

    public static void v(String tag, String msg) {
        add("V", tag, msg);
    }

    public static void d(String tag, String msg) {
        add("D", tag, msg);
    }

    public static void i(String tag, String msg) {
        add("I", tag, msg);
    }

    public static void w(String tag, String msg) {
        add("W", tag, msg);
    }

    public static void e(String tag, String msg) {
        add("E", tag, msg);
    }

    private static synchronized void add(String level, String tag, String msg) {
        if (sInited) {
            sLines.add(level + "/" + tag + ": " + msg);
        }
    }
}
