/*
 * Base class for the native handlers that the bridge reaches by module name. Subclasses override
 * handle, return true when they take a request, and answer later through sendSuccess or sendError.
 * Both feed sendCallback, which URL-encodes the JSON and loads a javascript: URL in the request's
 * WebView calling window.callbackFromNative or window.callbackFromNativeError with the callbackId.
 * dispatchEvent fires a DOM CustomEvent instead of answering a callback.
 */
package com.ralrotia.webbridge;

import com.tencent.smtt.sdk.WebView;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * webview web与native通信jsbridge协议注册的方法统一承接处理类
 *
 */
public class JsApiHandler {
    /**
     * Answers a page's face check: the API that asks for one leaves its answer here while the page
     * runs the check (event_do_face_check).
     */
    public interface FaceCheckCallback {
        void onResult(boolean passed);
    }

    /**
     * Static, so every handler shares this one slot, and a new assignment replaces any earlier
     * callback.
     */
    public static FaceCheckCallback faceCheckCallback;

    /**
     * JsApi被处理的apiName
     */
    protected String apiName;

    public JsApiHandler(String apiName) {
        this.apiName = apiName;
    }

    /**
     * 处理注册的api请求
     *
     * @param request api请求参数结构
     */
    public Boolean handle(JsRequest request) {
        // False tells the router that this handler did not take the request.
        return false;
    }

    public void attachWebView(WebView webView) {
    }

    /**
     * A null code or message is left out of the JSON. If building the JSON throws, nothing is sent
     * and the page's callback never fires.
     */
    public void sendError(JsRequest request, Integer errCode, String errMsg) {
        JSONObject result = new JSONObject();
        try {
            if (errCode != null)
                result.put("errCode", errCode);
            if (errMsg != null)
                result.put("errMsg", errMsg);
        } catch (Exception exp) {
            exp.printStackTrace();
            return;
        }

        sendCallback(false, request, result);
    }

    public void sendSuccess(JsRequest request, JSONObject result) {
        sendCallback(true, request, result);
    }

    public void dispatchEvent(WebView target, String eventName, JSONObject detail) {
        if (eventName == null || eventName.length() <= 0) return;

        String detailJson = detail != null ? detail.toString() : "{}";

        // eventName and the detail JSON are inserted into the script as they are, and a null
        // detail becomes {}. For example, "x" with null gives document.dispatchEvent(new
        // CustomEvent('x', {detail: {}})).
        String customEvent = String.format("(function() { document.dispatchEvent(new CustomEvent('%s', {detail: %s})); })();",
                eventName, detailJson);

        target.evaluateJavascript(customEvent, null);
    }

    protected void sendCallback(boolean success, JsRequest request, JSONObject result) {
        String encodedResult = "";
        if (result != null) {
            encodedResult = result.toString();
            try {
                // Encoding keeps quotes and braces from ending the single-quoted JS string, so
                // {"result":true} is sent as %7B%22result%22%3Atrue%7D and the page must decode
                // it. If encoding fails, the raw JSON is used.
                encodedResult = URLEncoder.encode(encodedResult, "UTF-8");
            } catch (Exception exp1) {
            }
        }

        String callback = success ?
                "javascript:window.callbackFromNative('" + request.callbackId + "','" + encodedResult + "')" :
                "javascript:window.callbackFromNativeError('" + request.callbackId + "','" + encodedResult + "')";

        // The WebView is held weakly, so the reply is dropped without notice if the reference is
        // missing or the view has been collected.
        if (request.webView != null) {
            WebView target = request.webView.get();
            if (target != null) {
                target.loadUrl(callback);
            }
        }
    }
}
