/*
 * Holds the inputs of one experiment request and runs it through HttpManager. A ResponseCallback
 * reports the outcome on a Message obtained from the handler.
 */
package com.tencent.mtt.abtestsdk.network;

import android.os.Message;

import org.json.JSONObject;

/**
 * 请求 Task
 */
class RequestTask implements Runnable {

    RequestTask(ExperimentManager manager,
                ExperimentManager.ExperimentHandler handler, String url, JSONObject params, int requestType, okhttp3.OkHttpClient.Builder clientBuilder, boolean useCache) {

        this.manager = manager;
        this.handler = handler;
        this.url = url;
        this.params = params;
        this.requestType = requestType;
        this.clientBuilder = clientBuilder;
        this.useCache = useCache;
        // retryCount starts at 1. ResponseCallback raises it on each failure until it reaches 3.
        this.retryCount = 1;
        // The Message is obtained once here, and every outcome path of the callback fills and
        // sends this same Message.
        this.message = handler.obtainMessage();
    }

    @Override
    public void run() {
        // params is serialized to a JSON string and sent as the request body.
        HttpManager.getInstance().request(url, params.toString(), requestType, new ResponseCallback(this), clientBuilder); // 开启请求
    }

    final ExperimentManager manager;
    final ExperimentManager.ExperimentHandler handler;
    final String url;
    final JSONObject params;
    final int requestType;
    final okhttp3.OkHttpClient.Builder clientBuilder;
    final boolean useCache;
    int retryCount;
    Message message;
}
