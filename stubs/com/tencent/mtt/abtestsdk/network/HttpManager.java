// Stand-in for the missing parts of the mtt ABTest SDK (com.tencent.mtt.abtestsdk; the tree holds
// only ABTestApi and its request classes, and no registry serves the SDK): its HTTP client; each request is a POST of the JSON params.
package com.tencent.mtt.abtestsdk.network;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class HttpManager {
    private static final HttpManager sInstance = new HttpManager();
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public static HttpManager getInstance() {
        return sInstance;
    }

    public void request(String url, String body, int requestType, Callback callback, OkHttpClient.Builder clientBuilder) {
        Request request = new Request.Builder().url(url).post(RequestBody.create(body, JSON)).build();
        clientBuilder.build().newCall(request).enqueue(callback);
    }
}
