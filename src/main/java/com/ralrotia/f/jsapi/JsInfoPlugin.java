/*
 * Answers three JavaScript bridge calls from a web page with JSON built from the AccountManager
 * singleton. handle routes on request.method. Each handler fills a JSONObject and replies through
 * sendSuccess, or through sendError with the exception text when building it throws. Attaching a
 * WebView also fires an "onShow" event into that page.
 */
package com.ralrotia.f.jsapi;

import com.ralrotia.account.AccountManager;
import com.ralrotia.account.AppConfig;
import com.ralrotia.webbridge.JsApiHandler;
import com.ralrotia.webbridge.JsRequest;
import com.tencent.smtt.sdk.WebView;

import org.json.JSONObject;

public class JsInfoPlugin extends JsApiHandler {

    public JsInfoPlugin(String apiName) {

        super(apiName);
    }

    @Override
    public Boolean handle(JsRequest request) {
        // The parent handler runs first. Its result is ignored, and this method's own return value
        // reports whether the method name was recognised.
        super.handle(request);
        boolean ret = false;
        switch (request.method) {
            case "getDeviceInfo":
                this.handleDeviceInfo(request);
                ret = true;
                break;
            case "getUserInfo":
                this.handleUserInfo(request);
                ret = true;
                break;
            case "getAppInfo":
                this.handleAppInfo(request);
                ret = true;
                break;

            // Unknown method names get no reply here and return false.
            default:
                ret = false;
                break;
        }
        return ret;
    }

    public void handleDeviceInfo(JsRequest request){
        JSONObject jo = new JSONObject();
        try {
            // Any exception while reading config or putting values, including one from a null
            // config, lands in the catch below and is sent back to the page as an error.
            AppConfig config = AccountManager.getInstance().getConfig();
            jo.put("#imei", config.getDeviceId());
            jo.put("#qimei", config.getBootIdentifier());
            jo.put("#D-UA", AccountManager.getInstance().getDua());
            jo.put("#BIZ", AccountManager.getInstance().getBiz());

            this.sendSuccess(request, jo);
        } catch (Exception e) {
            e.printStackTrace();
            this.sendError(request, null, e.toString());
        }
    }

    public void handleUserInfo(JsRequest request){
        JSONObject jo = new JSONObject();
        try {
            AppConfig config = AccountManager.getInstance().getConfig();
            jo.put("#UID", config.getUserId());
            jo.put("#SKEY", config.getSkey());
            jo.put("#UUID", AccountManager.getInstance().getUuid());
            this.sendSuccess(request, jo);
        } catch (Exception e) {
            e.printStackTrace();
            this.sendError(request, null, e.toString());
        }
    }

    public  void handleAppInfo(JsRequest request) {
        JSONObject jo = new JSONObject();
        try {
            // The same D-UA value that getDeviceInfo returns under "#D-UA", here under the key
            // "#DUA".
            jo.put("#DUA", AccountManager.getInstance().getDua());
            this.sendSuccess(request, jo);
        } catch (Exception e) {
            e.printStackTrace();
            this.sendError(request, null, e.toString());
        }
    }

    @Override
    public void attachWebView(WebView webView) {
        super.attachWebView(webView);
        // Fired after the parent has attached the view, with no payload.
        this.dispatchEvent(webView,"onShow",null);
    }
}
