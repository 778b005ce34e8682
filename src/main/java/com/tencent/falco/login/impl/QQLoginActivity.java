/*
 * Obtains an openid, token and expiry for the caller and reports them as a "qq.auth.login"
 * broadcast restricted to this package. onCreate reads the app id from the "appid" extra. The demo
 * id is sent to an external assist tool through a custom URI. Any other id seeds the SDK with a
 * passed-in or saved token and asks checkLogin to validate it. A failed check falls through
 * doLogin to the SDK login UI, whose result reaches uiListener via onActivityResult. parseJson
 * then saves the new token in the "falco.login" preferences so a later check can reuse it.
 */
package com.tencent.falco.login.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.Toast;

import com.tencent.falco.login.R;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONObject;

public class QQLoginActivity extends Activity {
    private Logger logger = LoggerFactory.getLogger("falco.login.QQLoginActivity");

    /**
     * Intent extra keys that onCreate reads only when KEY_TICKET_QQ_USE_KEY is true, letting the
     * caller supply the token to validate instead of the saved one.
     */
    public final static String KEY_TICKET_QQ_OPEN_ID = "qq_login_open_id";
    public final static String KEY_TICKET_QQ_USE_KEY = "qq_login_use_key";
    public final static String KEY_TICKET_QQ_OPEN_KEY = "qq_login_open_key";
    public final static String KEY_TICKET_QQ_OPEN_KEY_EXPIRES = "qq_login_open_key_expires";

    /**
     * Keys in the "falco.login" preferences: parseJson writes them after each interactive login,
     * and onCreate reads them back with "0" as the default for each absent value.
     */
    public final static String KEY_LAST_LOGIN_QQ_OPEN_ID = "last_login_open_id";
    public final static String KEY_LAST_LOGIN_QQ_OPEN_KEY = "last_login_qq_open_key";
    public final static String KEY_LAST_LOGIN_QQ_OPEN_KEY_EXPIRES = "last_login_qq_open_key_expires";

    /**
     * Shown as a long toast only when the configured app id equals the demo id.
     */
    private final static String DEFAULT_APP_ID_TIP = "当前使用的QQ互联登录AppID为测试版，请尽快在connect.qq.com申请新的，并在appconfig.gradle中修改";
    private Tencent mTencent;

    /**
     * Receives the result of the interactive SDK login; each callback ends in either a success or
     * a failure broadcast.
     */
    private final IUiListener uiListener = new IUiListener() {
        @Override
        public void onComplete(Object o) {
            if (o instanceof JSONObject) {
                JSONObject object = (JSONObject) o;
                parseJson(object);
            } else {
                // A completion payload that is not a JSONObject is reported as code -1.
                notifyLoginFailed(-1, getString(R.string.login_error_msg));
            }
        }

        @Override
        public void onError(UiError uiError) {
            notifyLoginFailed(uiError.errorCode, uiError.errorDetail);
        }

        @Override
        public void onCancel() {
            // Cancel is reported as -6, the same code used when the assist tool returns no data.
            notifyLoginFailed(-6, "cancel");
        }
    };
    /**
     * Handles validation of the seeded token: a nonzero "ret", a non-JSON reply or an error all
     * fall back to the interactive login, while ret 0 reports the token the SDK already holds.
     */
    private IUiListener checkListener = new IUiListener() {
        @Override
        public void onComplete(Object o) {
            if (o instanceof JSONObject) {
                JSONObject object = (JSONObject) o;
                // optInt returns 0 when "ret" is absent, so a JSON reply without that field counts
                // as valid.
                int ret = object.optInt("ret");
                if (ret != 0) {
                    logger.info("local data not valid go to login");
                    doLogin();
                } else {
                    logger.info("local data ok");
                    notifyLoginSuccess(mTencent.getOpenId(), mTencent.getAccessToken(), String.valueOf(mTencent.getExpiresIn()));
                }
            } else {
                doLogin();
            }
        }

        @Override
        public void onError(UiError uiError) {
            doLogin();
        }

        @Override
        public void onCancel() {

        }
    };

    /**
     * Branches on the SDK's return value: 0 reports the token the SDK currently holds without
     * waiting for uiListener, 2 fails with -4 and the not_install_qq text, 1 sends nothing here
     * and leaves the outcome to uiListener, and any other value fails with -5.
     */
    private void doLogin() {
        int result = mTencent.login(this, "all", uiListener);
        if (result == 0) {
            useExistedDataLogin(mTencent.getOpenId(), mTencent.getAccessToken(), String.valueOf(mTencent.getExpiresIn()));
        } else if (result == 2) {
            notifyLoginFailed(-4, getString(R.string.not_install_qq));
        } else if (result != 1) {
            notifyLoginFailed(-5, getString(R.string.login_error_msg));
        }
        logger.info("startLoginResult: {}", result);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences pref = getSharedPreferences("falco.login", Context.MODE_PRIVATE);
        // A missing or non-numeric "appid" extra makes Integer.valueOf throw before the SDK
        // instance exists; the round trip also normalises the text, so "0123" becomes "123".
        int appId = Integer.valueOf(getIntent().getStringExtra("appid"));
        mTencent = Tencent.createInstance(String.valueOf(appId), getApplicationContext());
        if (appId == LoginConstants.QQ_OPEN_DEMO_APPID) {
            showDefaultAppIdToastAndLogin();
        } else {
            String openId;
            String openKey;
            String openKeyExpires;
            // The caller picks the token source: intent extras when use_key is true, otherwise the
            // values parseJson saved last time.
            boolean useKey = getIntent().getBooleanExtra(KEY_TICKET_QQ_USE_KEY, false);
            if (useKey) {
                openId = getIntent().getStringExtra(KEY_TICKET_QQ_OPEN_ID);
                openKey = getIntent().getStringExtra(KEY_TICKET_QQ_OPEN_KEY);
                openKeyExpires = getIntent().getStringExtra(KEY_TICKET_QQ_OPEN_KEY_EXPIRES);
            } else {
                openId = pref.getString(KEY_LAST_LOGIN_QQ_OPEN_ID, "0");
                openKey = pref.getString(KEY_LAST_LOGIN_QQ_OPEN_KEY, "0");
                openKeyExpires = pref.getString(KEY_LAST_LOGIN_QQ_OPEN_KEY_EXPIRES, "0");
            }
            // Seeding the SDK before checkLogin lets checkListener report the same values through
            // getOpenId, getAccessToken and getExpiresIn when the check succeeds.
            mTencent.setOpenId(openId);
            mTencent.setAccessToken(openKey, openKeyExpires);
            mTencent.checkLogin(checkListener);
        }
    }

    private void useExistedDataLogin(String openId, String openKey, String openKeyExpires) {
        logger.info("token ok, openId: {}, expires: {}", openId, openKeyExpires);
        notifyLoginSuccess(openId, openKey, openKeyExpires);
    }

    private void showDefaultAppIdToastAndLogin() {
        Toast.makeText(QQLoginActivity.this, DEFAULT_APP_ID_TIP, Toast.LENGTH_LONG).show();
        requestLoginToAssistTool();
    }

    private void requestLoginToAssistTool() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("falco.tool://"));
        try {
            startActivityForResult(intent, LoginConstants.QQ_LOGIN_REQUEST_ASSIST_TOOL);
        } catch (Exception e) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("");
            builder.setMessage("需要安装login-assist-tool!");
            builder.setCancelable(false);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Toast.makeText(getApplicationContext(), "登录失败", Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
            builder.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for this request code go to the SDK, which parses them and calls uiListener.
        if (requestCode == 11101) {
            Tencent.onActivityResultData(requestCode, resultCode, data, uiListener);
        } else if (requestCode == LoginConstants.QQ_LOGIN_REQUEST_ASSIST_TOOL) {
            // The tool's result intent is passed on as the login broadcast.
            if (data != null) {
                // setPackage limits delivery to this app's receivers while keeping the tool's own
                // action and extras.
                data.setPackage(getPackageName());
                sendBroadcast(data);
                finish();
            } else {
                // A missing result intent is reported like a user cancel, code -6.
                notifyLoginFailed(-6, "cancel");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * getString throws for an absent key, which the catch reports as -2; keys that are present but
     * empty are reported as -3, for example an empty "access_token" alongside a valid openid.
     */
    private void parseJson(JSONObject object) {
        try {
            String token = object.getString("access_token");
            String expires = object.getString("expires_in");
            String openId = object.getString("openid");
            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires) && !TextUtils.isEmpty(openId)) {
                SharedPreferences pref = getApplicationContext().getSharedPreferences("falco.login", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString(KEY_LAST_LOGIN_QQ_OPEN_ID, openId);
                editor.putString(KEY_LAST_LOGIN_QQ_OPEN_KEY, token);
                editor.putString(KEY_LAST_LOGIN_QQ_OPEN_KEY_EXPIRES, expires);
                // apply() writes to disk in the background, but the in-memory preferences update
                // at once, so a later onCreate reads these values as the saved token.
                editor.apply();
                mTencent.setOpenId(openId);
                mTencent.setAccessToken(token, expires);
                notifyLoginSuccess(openId, token, expires);
            } else {
                notifyLoginFailed(-3, getString(R.string.login_error_msg));
            }
        } catch (Exception e) {
            notifyLoginFailed(-2, "登录失败，请重新登录 " + e.getLocalizedMessage());
        }
    }

    private void notifyLoginSuccess(String openId, String openKey, String openKeyExpires) {
        logger.info("qq login success, id: {}", openId);
        // The success broadcast carries "code" 200 plus openid, openkey and openkeyexpires. It is
        // followed by finish with no transition animation.
        Intent intent = new Intent("qq.auth.login");
        intent.setPackage(getPackageName());
        intent.putExtra("code", LoginConstants.QQ_LOGIN_SUCCEED);
        intent.putExtra(LoginConstants.KEY_OPENID, openId);
        intent.putExtra(LoginConstants.KEY_OPEN_KEY, openKey);
        intent.putExtra(LoginConstants.KEY_OPEN_KEY_EXPIRES, openKeyExpires);
        sendBroadcast(intent);
        finish();
        overridePendingTransition(0, 0);
    }

    private void notifyLoginFailed(int errorCode, String errorMessage) {
        logger.error("qq login failed, errCode: {}, errMsg: {}", errorCode, errorMessage);
        // The failure broadcast carries "code" 300 plus errorCode and errorMessage, so receivers
        // must check "code" before reading either set of extras.
        Intent intent = new Intent("qq.auth.login");
        intent.setPackage(getPackageName());
        intent.putExtra("code", LoginConstants.QQ_LOGIN_FAILED);
        intent.putExtra(LoginConstants.KEY_ERROR_CODE, errorCode);
        intent.putExtra(LoginConstants.KEY_ERROR_MSG, errorMessage);
        sendBroadcast(intent);
        finish();
        overridePendingTransition(0, 0);
    }
}
