/*
 * Bridges two client events to page script: page visibility changes and network connectivity
 * changes. handleJsMethod routes addEventListener and removeEventListener by the "event"
 * parameter. Visibility subscriptions are stored as a callback on the web client under
 * "visibilitychange". Network subscriptions keep the calling JsMethod in onNetWorkChangedJsMethod
 * and register a connectivity broadcast receiver on the application context, and each broadcast
 * answers that stored JsMethod with the current network state. That field also marks the receiver
 * as registered, so unregistering happens only while it is non-null, including when the bridge is
 * destroyed.
 */
package com.tencent.falco.webview.basic_jsbridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.tencent.falco.base.BaseJSPlugin;
import com.tencent.falco.base.JsMethod;
import com.tencent.falco.webview.utils.NetworkState;
import com.tencent.okweb.framework.core.client.BaseWebClient;
import com.tencent.okweb.framework.core.manager.OkWebManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 客户端事件处理类，现有事件： networkchange、visibilitychange
 */
public class ClientEventPlugin extends BaseJSPlugin {
    private final Logger logger = LoggerFactory.getLogger(ClientEventPlugin.class);
    /**
     * The networkchange subscriber, which doubles as the flag that networkStateReceiver is
     * registered. It is set only after the context check in setNetworkChangeCallBack and cleared
     * whenever the receiver is unregistered.
     */
    private JsMethod onNetWorkChangedJsMethod;
    /**
     * Reports each connectivity broadcast to the subscriber as {"result": state}. If building the
     * JSON fails, it reports -100004 instead and returns before the success call. Once the
     * subscriber is cleared, broadcasts are ignored.
     */
    private BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (onNetWorkChangedJsMethod != null) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("result", NetworkState.getNetworkState(context));
                } catch (JSONException e) {
                    if (logger.isErrorEnabled()) {
                        logger.error("on networkState come", e);
                    }
                    onNetWorkChangedJsMethod.callError(-100004, "param error");
                    return;
                }
                onNetWorkChangedJsMethod.callSuccess(jsonObject);
            }
        }
    };

    public ClientEventPlugin(BaseWebClient webClient) {
        super(webClient);
    }

    @Override
    public void onJsCreate() {

    }

    @Override
    public void onJsDestroy() {
        //如果没有注销掉，那么在jsbridge销毁时触发这个函数，进行顺道销毁
        safeUnRegisterNetworkReceiver();
    }

    @Override
    public void handleJsMethod(String method, JsMethod jsMethod) {
        // 监听事件
        if ("addEventListener".equalsIgnoreCase(method)) {
            addEvent(jsMethod);
            return;
        }
        // 取消监听事件
        if ("removeEventListener".equalsIgnoreCase(method)) {
            // Any other method name is ignored, and the caller gets no reply.
            removeEvent(jsMethod);
        }
    }

    //添加监听事件
    private void addEvent(JsMethod jsMethod) {
        try {
            JSONObject jsonObject = jsMethod.getMethodParam();
            // A missing "event" key or an unrecognised event name leaves the call unanswered.
            // Subscribing to visibilitychange also sends no reply here.
            if (jsonObject.has("event")) {
                String event = jsonObject.getString("event");
                if ("visibilitychange".equalsIgnoreCase(event)) {
                    this.mWebClient.putCallback("visibilitychange", jsMethod.getCallback());
                } else if ("networkchange".equalsIgnoreCase(event)) {
                    setNetworkChangeCallBack(jsMethod);
                }
            }
        } catch (JSONException e) {
            onJSONException(e, jsMethod);
        }
    }

    //取消监听事件
    private void removeEvent(JsMethod jsMethod) {
        try {
            JSONObject jsonObject = jsMethod.getMethodParam();
            if (jsonObject.has("event")) {
                String event = jsonObject.getString("event");
                if ("visibilitychange".equalsIgnoreCase(event)) {
                    // Storing null drops the visibility callback, and the caller gets no reply.
                    this.mWebClient.putCallback("visibilitychange", null);
                } else if ("networkchange".equalsIgnoreCase(event)) {
                    unSetNetworkChangeCallBack(jsMethod);
                }
            }
        } catch (JSONException e) {
            onJSONException(e, jsMethod);
        }
    }

    //设置网络状态变化监听事件
    private void setNetworkChangeCallBack(final JsMethod jsMethod) {
        Context context = OkWebManager.getInstance().getApplicationContext();
        if (context != null) {
            // A second add replaces the previous subscriber. When the context is null, nothing is
            // registered and the caller gets no reply.
            onNetWorkChangedJsMethod = jsMethod;
            context.registerReceiver(networkStateReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    //提供入口让前端手动取消网络监听，或者该类自动调用归一函数回收资源
    private void unSetNetworkChangeCallBack(JsMethod jsMethod) {
        // safeUnRegisterNetworkReceiver 已注销广播接收器
        if (safeUnRegisterNetworkReceiver()) {
            onNetWorkChangedJsMethod = null;
            jsMethod.callSuccess();
        } else {
            // Reached when nothing is subscribed or there is no context. For example, a second
            // removeEventListener in a row gets -10003.
            jsMethod.callError(-10003, "environment error");
        }
    }

    private void onJSONException(JSONException e, JsMethod jsMethod) {
        if (logger.isErrorEnabled()) {
            logger.error(jsMethod.getMethod(), e);
        }
        jsMethod.callError(-10001, "json error");
    }

    //回收资源
    private boolean safeUnRegisterNetworkReceiver() {
        Context context = OkWebManager.getInstance().getApplicationContext();
        // The guard avoids unregistering a receiver that is not registered, which Android rejects
        // with IllegalArgumentException. Clearing the field makes any repeat call return false.
        if (context != null && onNetWorkChangedJsMethod != null) {
            onNetWorkChangedJsMethod = null;
            context.unregisterReceiver(networkStateReceiver);
            return true;
        }
        return false;
    }
}
