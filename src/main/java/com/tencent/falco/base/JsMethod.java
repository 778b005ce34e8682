/*
 * Wraps one call from page JavaScript into native code. The constructor takes the callback name
 * and seqid from the parameter map. callSuccess and callError reply through the web client's JS
 * sender with code and seqid, and add msg and data only when they are non-null.
 */
package com.tencent.falco.base;

import com.tencent.okweb.framework.calljs.JSCallDispatcher;
import com.tencent.okweb.framework.core.client.BaseWebClient;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONException;
import org.json.JSONObject;

public class JsMethod {

    private final Logger logger = LoggerFactory.getLogger("JsMethod");

    private BaseWebClient webClient;
    private String method;
    private Map<String, String> param;
    private JSONObject methodParam;

    private String callback;
    private String seqId;

    public JsMethod(String method, BaseWebClient webClient, Map<String, String> param) {
        this.webClient = webClient;
        this.method = method;
        this.param = param;
        // param must not be null, or this throws NullPointerException. If a key is absent,
        // callback or seqId is left null.
        callback = param.get("callback");
        seqId = param.get("seqid");
    }

    public String getMethod() {
        return method;
    }

    /**
     * Parses the "param" entry once and caches it. An absent entry gives an empty object.
     * Malformed JSON throws JSONException and leaves the cache null, so the next call parses
     * again.
     */
    public JSONObject getMethodParam() throws JSONException {
        if (null == methodParam) {
            if (param.get("param") != null) {
                methodParam = new JSONObject(param.get("param"));
            } else {
                methodParam = new JSONObject();
            }
        }
        return methodParam;
    }

    public void callSuccess() {
        // Sends code 0 with the literal string "{}" as data, rather than a JSONObject.
        callJS(0, null, "{}");
    }

    public void callSuccess(JSONObject result) {
        callJS(0, null, result);
    }

    /**
     * Sends no data key, only the code, the message if it is non-null, and seqid.
     */
    public void callError(int errorCode, String errorMsg) {
        callJS(errorCode, errorMsg, null);
    }

    private void callJS(int code, String msg, Object data) {

        JSCallDispatcher dispatcher = JSCallDispatcher.with(
                webClient.getJsSender()).callback(callback).addResultKV("code", code)
                .addResultKV("seqid", seqId);

        if (msg != null) {
            dispatcher.addResultKV("msg", msg);
        }
        if (data != null) {
            dispatcher.addResultKV("data", data);
        }
        dispatcher.dispatcher();
    }

    public String getCallback() {
        return callback;
    }

}
