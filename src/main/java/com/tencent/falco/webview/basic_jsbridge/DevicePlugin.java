/*
 * Answers three device queries from page script: network type, brand/model/OS version, and whether
 * the clock uses 24-hour time. handleJsMethod fetches the application context once and routes by
 * case-insensitive method name. Queries that need a context get -100003 when it is null, and
 * unknown names get no reply. The 24-hour check prefers the system TIME_12_24 setting and
 * otherwise infers the answer from the locale's long time pattern. It caches that inferred answer
 * per locale in static fields shared by every instance.
 */
package com.tencent.falco.webview.basic_jsbridge;

import android.content.Context;
import android.provider.Settings;

import com.tencent.falco.base.BaseJSPlugin;
import com.tencent.falco.base.JsMethod;
import com.tencent.falco.webview.utils.NetworkState;
import com.tencent.okweb.framework.core.client.BaseWebClient;
import com.tencent.okweb.framework.core.manager.OkWebManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备信息获取类
 * 获取网络状态
 * 获取设备基本信息
 * 设备时间格式
 */

public class DevicePlugin extends BaseJSPlugin {
    private final Logger logger = LoggerFactory.getLogger(DevicePlugin.class);
    //时间格式相关
    private static boolean sIs24Hour;
    /**
     * The last locale whose 12/24 answer was inferred, paired with sIs24Hour. Because both fields
     * are static, the cache is shared by all plugin instances.
     */
    private static Locale sIs24HourLocale;

    public DevicePlugin(BaseWebClient webClient) {
        super(webClient);
    }

    @Override
    public void onJsCreate() {

    }

    @Override
    public void onJsDestroy() {

    }

    @Override
    public void handleJsMethod(String method, JsMethod jsMethod) {
        Context context = OkWebManager.getInstance().getApplicationContext();

        // Any JSONException thrown by the handlers below is reported as -10004.
        try {
            // 获取网络状态
            if ("getNetworkType".equalsIgnoreCase(method)) {
                if (context != null) {
                    onGetNetworkType(context, jsMethod);
                } else {
                    jsMethod.callError(-100003, "environment error");
                }
                return;
            }
            // 获取手机型号信息
            if ("getDeviceInfo".equalsIgnoreCase(method)) {
                onGetDeviceInfo(jsMethod);
                return;
            }
            // 获取手机时间格式
            if ("is24HourFormat".equalsIgnoreCase(method)) {
                if (context != null) {
                    onGetTimeFormat(context, jsMethod);
                } else {
                    jsMethod.callError(-100003, "environment error");
                }
            }
        } catch (JSONException e) {
            onJSONException(e, jsMethod);
        }
    }


    private void onGetTimeFormat(Context context, JsMethod jsMethod) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("is24Hour", is24HourFormat(context));
        jsMethod.callSuccess(jsonObject);
    }

    /**
     * 获取网络联通类型
     */
    private void onGetNetworkType(Context context, JsMethod jsMethod) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("result", NetworkState.getNetworkState(context));
        jsMethod.callSuccess(jsonObject);
    }

    /**
     * 获取系统型号
     */
    private void onGetDeviceInfo(JsMethod jsMethod) throws JSONException {

        JSONObject jsonObject = new JSONObject();
        // The "model" key carries the brand, "modelVersion" carries the model name, and
        // "systemVersion" carries the release string.
        jsonObject.put("model", getDeviceBrand());
        jsonObject.put("modelVersion", getSystemModel());
        jsonObject.put("systemVersion", getSystemVersion());
        jsMethod.callSuccess(jsonObject);
    }

    private String getDeviceBrand() {
        return android.os.Build.BRAND;
    }

    private String getSystemModel() {
        return android.os.Build.MODEL;
    }

    private String getSystemVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    private boolean is24HourFormat(Context context) {
        // A stored value of "24" means 24-hour, and any other non-null value, such as "12", means
        // 12-hour. Only a missing setting falls through to locale inference.
        String value = Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24);
        if (value != null) {
            return value.equals("24");
        } else {
            Locale locale = context.getResources().getConfiguration().locale;
            // The cache is used only when the current locale equals the last one inferred; a
            // locale change recomputes the answer and overwrites both fields.
            if (sIs24HourLocale != null && sIs24HourLocale.equals(locale)) {
                return sIs24Hour;
            } else {
                java.text.DateFormat natural = DateFormat.getTimeInstance(java.text.DateFormat.LONG, locale);
                if (natural instanceof SimpleDateFormat) {
                    SimpleDateFormat sdf = (SimpleDateFormat) natural;
                    String pattern = sdf.toPattern();
                    // An uppercase 'H' (hour 0-23) means 24-hour. For example, "HH:mm:ss z" gives
                    // 24, while "h:mm:ss a z" has only lowercase h and gives 12.
                    if (pattern.indexOf('H') >= 0) {
                        value = "24";
                    } else {
                        value = "12";
                    }
                } else {
                    // A formatter that is not a SimpleDateFormat exposes no pattern, so it
                    // defaults to 12-hour.
                    value = "12";
                }

                sIs24HourLocale = locale;
                sIs24Hour = value.equals("24");
                return sIs24Hour;
            }
        }
    }

    private void onJSONException(JSONException e, JsMethod jsMethod) {
        if (logger.isErrorEnabled()) {
            logger.error(jsMethod.getMethod(), e);
        }
        jsMethod.callError(-10004, "generate json error");
    }
}
