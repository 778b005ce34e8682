/*
 * Turns a call's result map into JSON, builds a javascript: url for its callback and loads it in
 * the web view on the main thread; destroy drops the view and pending posts.
 */
package com.tencent.okweb.webview.js;

import android.os.Handler;
import android.os.Looper;

import com.tencent.okweb.framework.calljs.IJsSender;
import com.tencent.okweb.framework.calljs.JsCallBean;
import com.tencent.okweb.webview.BaseWebView;

import org.json.JSONObject;

import java.util.Map;

/**
 * Calls the page's JS callback with the result as one JSON object: callback({...}).
 */
public class WebJsSender implements IJsSender {
    private BaseWebView mWebView;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public WebJsSender(BaseWebView webView) {
        mWebView = webView;
    }

    @Override
    public void notifyJs(JsCallBean jsCallBean) {
        // Without a callback name there is nothing to call, so the result is dropped.
        if (jsCallBean == null || jsCallBean.mCallback == null) {
            return;
        }
        JSONObject result = new JSONObject();
        if (jsCallBean.mResultMap != null) {
            try {
                for (Map.Entry<String, Object> e : jsCallBean.mResultMap.entrySet()) {
                    result.put(e.getKey(), e.getValue());
                }
            } catch (Exception ignored) {
                // keys are never null
            }
        }
        // Example: callback "cb" and map {a=1} give "javascript:cb({"a":1})"; a null map gives
        // "javascript:cb({})".
        final String js = "javascript:" + jsCallBean.mCallback + "(" + result + ")";
        if (Looper.myLooper() == Looper.getMainLooper()) {
            send(js);
        } else {
            // Off the main thread the load is posted, since web view calls belong on the main
            // thread.
            mMainHandler.post(() -> send(js));
        }
    }

    private void send(String js) {
        if (mWebView != null) {
            mWebView.loadUrl(js);
        }
    }

    public void destroy() {
        mWebView = null;
        // Pending posts are removed; a send that still runs later finds a null view and does
        // nothing.
        mMainHandler.removeCallbacksAndMessages(null);
    }
}
