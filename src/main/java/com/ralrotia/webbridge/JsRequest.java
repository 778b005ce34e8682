package com.ralrotia.webbridge;

import com.tencent.smtt.sdk.WebView;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * js port请求结构体
 *
 */
public class JsRequest {
    /**
     * webview通信协议的模块名
     */
    public String module;
    /**
     * webview通信协议的方法名
     */
    public String method;
    /**
     * webview通信协议的内容
     */
    public HashMap<String, String> params;
    /**
     * webview通信协议通过通信字段声明的回调方法名
     */
    public String callbackId;
    /**
     * webview通信协议回调对应的webview
     */
    public WeakReference<WebView> webView;
    /**
     * webview通信协议完整的内容
     */
    public String requestUrl;
}
