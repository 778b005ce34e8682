package com.tencent.falco.login;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * HTTP for the WeChat login.
 */
public class NetworkUtil {
    private static final OkHttpClient sClient = new OkHttpClient();

    /**
     * GETs url off the main thread, then sends handler a message with what and the body under
     * "result" ("" when the request failed).
     */
    public static void sendWxAPI(final Handler handler, final String url, final int what) {
        new Thread(() -> {
            String body = "";
            try (Response response = sClient.newCall(new Request.Builder().url(url).get().build()).execute()) {
                if (response.body() != null) {
                    body = response.body().string();
                }
            } catch (IOException | IllegalArgumentException e) {
                body = "";
            }
            Message msg = handler.obtainMessage(what);
            Bundle data = new Bundle();
            data.putString("result", body);
            msg.setData(data);
            handler.sendMessage(msg);
        }, "falco-wx-api").start();
    }
}
