/*
 * Lets page script subscribe to, unsubscribe from and fire named events shared through an
 * EventDispatcher. handleJsMethod requires an "event" parameter and then routes addEventListener,
 * removeEventListener or dispatchEvent. Subscriptions keep the calling JsMethod in a per-name
 * list. The plugin joins the dispatcher when its first event name is added, and leaves when no
 * names remain or the bridge is destroyed. dispatchEvent only forwards to the dispatcher, while
 * onDispatchEvent delivers an event to this plugin's stored JsMethods.
 */
package com.tencent.falco.webview.basic_jsbridge;

import com.tencent.falco.base.BaseJSPlugin;
import com.tencent.falco.base.JsMethod;
import com.tencent.falco.webview.EventDispatcher;
import com.tencent.okweb.framework.core.client.BaseWebClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * js调用端事件管理，主要是native “调用”js端事件
 */
public class WebEventPlugin extends BaseJSPlugin {

    private final Logger logger = LoggerFactory.getLogger(WebEventPlugin.class);

    /**
     * Maps each event name to its subscribed JsMethods. Repeated adds for one name append, so each
     * stored JsMethod is answered on dispatch.
     */
    private Map<String, List<JsMethod>> methods = new HashMap<>();

    /**
     * Creation time in nanoseconds, returned by getTimeID.
     */
    private final long id = System.nanoTime();
    private final EventDispatcher eventDispatcher;

    public WebEventPlugin(BaseWebClient webClient, EventDispatcher eventDispatcher) {
        super(webClient);
        this.eventDispatcher = eventDispatcher;
    }

    @Override
    public void onJsCreate() {
    }

    // 插件创建时的时间戳
    public long getTimeID() {
        return id;
    }

    @Override
    public void onJsDestroy() {
        eventDispatcher.leaveFromDispatcher(this);
    }

    @Override
    public void handleJsMethod(String method, JsMethod jsMethod) {
        try {
            JSONObject params = jsMethod.getMethodParam();
            if (params.has("event")) {
                String event = params.getString("event");
                if ("addEventListener".equalsIgnoreCase(method)) {
                    addEventListener(event, jsMethod);
                } else if ("removeEventListener".equalsIgnoreCase(method)) {
                    // Drops every subscriber for the name at once, and this call itself gets no
                    // reply.
                    removeEventListener(event);
                } else if ("dispatchEvent".equalsIgnoreCase(method)) {
                    JSONObject data = null;
                    if (params.has("data")) {
                        data = params.getJSONObject("data");
                    }
                    dispatchEvent(event, data);
                } else if (logger.isErrorEnabled()) {
                    logger.error("event name error, {}", event);
                }
            }
        } catch (JSONException e) {
            onJSONException(e, jsMethod);
        }
    }

    private void addEventListener(String eventName, JsMethod jsMethod) {
        List<JsMethod> methodList = methods.get(eventName);
        if (methodList == null) {
            methodList = new ArrayList<>();
            methods.put(eventName, methodList);
        }
        methodList.add(jsMethod);
        // 初次订阅事件时，将自己加入事件调起器队列
        if (methods.size() == 1) {
            eventDispatcher.comeToDispatcher(this);
        }
    }

    // 分发事件给js端
    private void dispatchEvent(String eventName, JSONObject data) {
        eventDispatcher.callEvent(eventName, data);
    }

    private void removeEventListener(String eventName) {
        methods.remove(eventName);
        // 没有事件订阅时，将自己移出事件调起器队列
        if (methods.size() == 0) {
            eventDispatcher.leaveFromDispatcher(this);
        }
    }

    /**
     * This only logs; no error reply is sent to the page.
     */
    private void onJSONException(JSONException e, JsMethod jsMethod) {
        if (logger.isErrorEnabled()) {
            logger.error(jsMethod.getMethod(), e);
        }
    }

    // 由事件分发器触发
    public void onDispatchEvent(String eventName, JSONObject data) {
        List<JsMethod> eventMethodList = methods.get(eventName);
        if (eventMethodList != null) {
            for (JsMethod jsMethod : eventMethodList) {
                // Null data gives an empty success. Listeners stay stored, so the same JsMethod is
                // answered on every later dispatch.
                if (data != null) {
                    jsMethod.callSuccess(data);
                } else {
                    jsMethod.callSuccess();
                }
            }
        }
    }

    @Override
    public String getName() {
        return null;
    }
}
