/*
 * Serves UI requests from a web page's JS bridge. handleJsMethod gets the application context from
 * OkWebManager and passes the method name to handleContextNeededMethod, which matches it
 * case-insensitively and calls one handler: open a URL, show a dialog or toast, control pull-down
 * refresh, hide loading, or hide the left title button. Each handler reads its arguments from
 * jsMethod.getMethodParam() and answers through callSuccess or callError. Any JSON parse failure
 * goes through onJSONException. Handlers share mWebClient and mWebAdapter from the base class, and
 * the config supplies views for newly opened activities.
 */
package com.tencent.falco.webview.basic_jsbridge;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.tencent.falco.base.BaseJSPlugin;
import com.tencent.falco.base.JsMethod;
import com.tencent.falco.webview.FalcoWebActivity;
import com.tencent.okweb.framework.component.ITitle;
import com.tencent.okweb.framework.core.client.BaseWebClient;
import com.tencent.okweb.framework.core.manager.OkWebManager;
import com.tencent.okweb.framework.widget.IWebRefreshParent;
import com.tencent.okweb.webview.adapter.WebViewAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * UI 相关 JS API
 */

public class UIPlugin extends BaseJSPlugin {

    private final Logger logger = LoggerFactory.getLogger(UIPlugin.class);
    /**
     * Values of the openUrl "target" argument: 0 loads the URL in the current web client, and 1
     * opens it in a new FalcoWebActivity.
     */
    private static final int loadURLInWebView = 0;
    private static final int loadURLInAnotherActivity = 1;
    /**
     * Its loadingView and errorView are passed as intent extras when openURL starts a new
     * activity.
     */
    private final UIPluginConfig uiPluginConfig;

    public UIPlugin(BaseWebClient webClient, UIPluginConfig config) {
        super(webClient);
        this.uiPluginConfig = config;
    }

    public UIPlugin(BaseWebClient webClient) {
        this(webClient, new UIPluginConfig());
    }

    @Override
    public void onJsCreate() {

    }

    @Override
    public void onJsDestroy() {

    }

    @Override
    public void handleJsMethod(String method, JsMethod jsMethod) {
        // If the context is null, the call is dropped and the page gets no reply.
        Context context = OkWebManager.getInstance().getApplicationContext();
        if (context != null) {
            handleContextNeededMethod(method, jsMethod, context);
        }
    }

    /**
     * Returns true when a name matched, but handleJsMethod ignores the result, so unknown methods
     * get no reply. Only openURL and showTips use the context.
     */
    private boolean handleContextNeededMethod(String method, JsMethod jsMethod, Context context) {
        if ("openUrl".equalsIgnoreCase(method)) {
            openURL(context, jsMethod);
            return true;
        }
        if ("showFalcoDialog".equalsIgnoreCase(method)) {
            showDialog(context, jsMethod);
            return true;
        }
        if ("showFalcoTips".equalsIgnoreCase(method)) {
            showTips(context, jsMethod);
            return true;
        }
        // 下拉刷新
        if ("setpulldown".equalsIgnoreCase(method)) {
            setPullDown(jsMethod);
            return true;
        }
        // 停止loading态
        if ("stoploading".equalsIgnoreCase(method)) {
            stopLoading(jsMethod);
            return true;
        }
        if (("setLeftTitleButton".equalsIgnoreCase(method))) {
            setLeftTitleButton(jsMethod);
            return true;
        }
        return false;
    }

    private void openURL(Context context, JsMethod jsMethod) {
        try {
            JSONObject jsonObject = jsMethod.getMethodParam();
            // getInt and getString throw when a key is missing, so a missing argument produces the
            // -10001 JSON error rather than -10002.
            int target = jsonObject.getInt("target");
            String url = jsonObject.getString("url");

            if (loadURLInWebView == target) {
                this.mWebClient.loadUrl(url);
                jsMethod.callSuccess();
                return;
            }

            if (loadURLInAnotherActivity == target) {
                Intent intent = new Intent(context, FalcoWebActivity.class);
                // The context here is the application context, not an Activity, and Android needs
                // NEW_TASK to start an activity from such a context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("loadingView", uiPluginConfig.loadingView);
                intent.putExtra("errorView", uiPluginConfig.errorView);
                intent.putExtra("url", url);
                context.startActivity(intent);
                jsMethod.callSuccess();
                return;
            }

            // Any other target, for example 2, ends here with -10002.
            jsMethod.callError(-10002, "openURL param error");
        } catch (JSONException e) {
            onJSONException(e, jsMethod);
        }
    }

    private void showDialog(Context context, final JsMethod jsMethod) {
        try {
            JSONObject jsonObject = jsMethod.getMethodParam();
            String text = jsonObject.getString("text");
            // text, both flags and title are required. The button labels use optString, so a
            // missing label becomes an empty string.
            boolean needCancelBtn = jsonObject.getBoolean("needCancelBtn");
            boolean needOkBtn = jsonObject.getBoolean("needOkBtn");
            String okBtnText = jsonObject.optString("okBtnText");
            String cancelBtnText = jsonObject.optString("cancelBtnText");
            String title = jsonObject.getString("title");

            // The dialog is built on the parent activity rather than the application context.
            AlertDialog.Builder builder = new AlertDialog.Builder(mWebClient.getParentProxy().getParentActivity())
                    .setTitle(title)
                    .setMessage(text);

            if (needOkBtn) {
                builder.setPositiveButton(okBtnText, (dialog, which) -> {
                    JSONObject o = new JSONObject();
                    try {
                        // The page receives {"button":0} for OK and {"button":1} for cancel.
                        o.put("button", 0);
                    } catch (JSONException e) {
                        onJSONException(e, jsMethod);
                    }
                    jsMethod.callSuccess(o);
                });
            }

            if (needCancelBtn) {
                builder.setNegativeButton(cancelBtnText, (dialog, which) -> {
                    JSONObject o = new JSONObject();
                    try {
                        o.put("button", 1);
                    } catch (JSONException e) {
                        onJSONException(e, jsMethod);
                    }
                    jsMethod.callSuccess(o);
                });
            }
            // The dialog can be cancelled only when it has no buttons. With needOkBtn true, back
            // and outside touches do nothing, so the page always gets a button reply. A dialog
            // with no buttons can be cancelled, but cancelling it sends no callback.
            builder.setCancelable(!needOkBtn && !needCancelBtn);
            builder.create();
            builder.show();
        } catch (JSONException e) {
            onJSONException(e, jsMethod);
        }
    }

    private void showTips(Context context, JsMethod jsMethod) {
        try {
            JSONObject jsonObject = jsMethod.getMethodParam();
            String text = jsonObject.getString("text");
            // Shown for Toast.LENGTH_LONG, using the application context because no activity is
            // needed.
            Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
            toast.show();
            jsMethod.callSuccess();
        } catch (JSONException e) {
            onJSONException(e, jsMethod);
        }
    }

    private void setPullDown(JsMethod jsMethod) {
        // If the adapter is not a WebViewAdapter, nothing happens and no reply is sent.
        if (mWebAdapter instanceof WebViewAdapter) {
            try {
                JSONObject jsonObject = jsMethod.getMethodParam();
                // 设置刷新开关
                if (!jsonObject.isNull("enable")) {
                    boolean enable = jsonObject.getBoolean("enable");
                    enablePullDown(enable, jsMethod);
                    // 开始Loading
                } else if (!jsonObject.isNull("showLoading")) {
                    boolean showLoading = jsonObject.getBoolean("showLoading");
                    if (showLoading) {
                        pullDowShowLoading(jsMethod);
                    }
                    // 关闭loading
                } else if (!jsonObject.isNull("success")) {
                    pullDowSuccess(jsMethod);
                }
            } catch (JSONException e) {
                onJSONException(e, jsMethod);
            }
        }
    }

    /**
     * Every JSON failure is logged under the JS method name and answered with code -10001.
     */
    private void onJSONException(JSONException e, JsMethod jsMethod) {
        if (logger.isErrorEnabled()) {
            logger.error(jsMethod.getMethod(), e);
        }
        jsMethod.callError(-10001, "json error");
    }


    private void enablePullDown(boolean enable, final JsMethod jsMethod) {
        // A null refresh parent means the refresh container is not ready, and the page is answered
        // with code 10003.
        IWebRefreshParent refresh = (IWebRefreshParent) mWebAdapter.getRefreshWebParent();
        if (refresh != null) {
            if (enable) {
                // The success reply comes each time the user pulls to refresh, not when enabling.
                // Disabling sends no reply.
                IWebRefreshParent.RefreshListener refreshListener = new IWebRefreshParent.RefreshListener() {
                    @Override
                    public <T extends View> void onRefresh(T view) {
                        jsMethod.callSuccess();
                    }
                };
                refresh.setEnableRefresh(true);
                refresh.setRefreshListener(refreshListener);
            } else {
                refresh.setEnableRefresh(false);
            }
        } else {
            logger.error("refresh not prepared");
            jsMethod.callError(10003, "refresh not prepared");
        }
    }

    private void pullDowShowLoading(JsMethod jsMethod) {
        IWebRefreshParent refresh = (IWebRefreshParent) mWebAdapter.getRefreshWebParent();
        if (refresh != null) {
            // Enables refresh before starting it, so pull-down stays enabled afterwards. No
            // success reply is sent.
            refresh.setEnableRefresh(true);
            refresh.startRefresh();
        } else {
            logger.error("refresh not prepared");
            jsMethod.callError(10003, "refresh not prepared");
        }
    }

    private void pullDowSuccess(JsMethod jsMethod) {
        IWebRefreshParent refresh = (IWebRefreshParent) mWebAdapter.getRefreshWebParent();
        if (refresh != null) {
            // Stops the refresh indicator without replying on success.
            refresh.stopRefresh();
        } else {
            logger.error("refresh not prepared");
            jsMethod.callError(10003, "refresh not prepared");
        }
    }

    // 关闭页面Loading
    private void stopLoading(JsMethod jsMethod) {
        // Ignores all parameters and always replies with success.
        this.mWebClient.hideLoading();
        jsMethod.callSuccess();
    }


    /**
     * 设置左上角按钮 显隐隐藏
     *
     * @param jsMethod
     */
    private void setLeftTitleButton(JsMethod jsMethod) {
        try {
            JSONObject jsonObject = jsMethod.getMethodParam();
            // If "hidden" is absent, no reply is sent. Only the value 1 hides the button. Other
            // values, such as 0, still reply with success but do not show the button again, and a
            // null title also gets success.
            if (!jsonObject.isNull("hidden")) {
                int type = jsonObject.getInt("hidden");
                if (type == 1) {
                    ITitle title = this.mWebClient.getWebConfig().getTitle();
                    if (title != null) {
                        title.hideLeftButton();
                    }
                }
                jsMethod.callSuccess();
            }
        } catch (JSONException e) {
            onJSONException(e, jsMethod);
        }
    }

}
