/*
 * Lazily builds one OkHttp client with a 10-second connect timeout and a 15-second read timeout,
 * then returns that same instance to every caller.
 */
package com.tencent.falco.webview.offline.utils;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * One shared HTTP client for the offline-package module.
 */
public class OkHttpUtil {
    private static OkHttpClient sClient;

    /**
     * Synchronized so that two first callers cannot each build a client.
     */
    public static synchronized OkHttpClient okHttpClientEx() {
        if (sClient == null) {
            sClient = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build();
        }
        return sClient;
    }
}
