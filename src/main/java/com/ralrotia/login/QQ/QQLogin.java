/*
 * Runs a QQ login through the Tencent SDK and delivers a LoginInfo to a LoginCallback. init
 * registers a local broadcast receiver for "qq.auth.login" and creates the SDK instance. doLogin
 * stores the callback and starts QQLoginActivity, which performs the SDK login and broadcasts a
 * QQLoginResult. The receiver parses a successful payload into openid, token and expiry, saves
 * them in the "qq.login" preferences, passes them to the SDK, then requests the profile and
 * reports back. init must run with LoginManager's context set before doLogin, otherwise no
 * receiver hears the result.
 */
package com.ralrotia.login.QQ;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.ralrotia.login.LoginCallback;
import com.ralrotia.login.LoginInfo;
import com.ralrotia.login.LoginManager;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class QQLogin {

    /**
     * Keys in the "qq.login" preferences file, written by storeQQInfo.
     */
    public static final String KEY_LAST_LOGIN_QQ_RAW = "KEY_LAST_LOGIN_QQ_RAW";
    public static final String KEY_LAST_LOGIN_QQ_OPEN_ID = "last_login_open_id";
    public static final String KEY_LAST_LOGIN_QQ_OPEN_KEY = "last_login_qq_open_key";
    public static final String KEY_LAST_LOGIN_QQ_OPEN_KEY_EXPIRES = "last_login_qq_open_key_expires";

    public static final String KEY_TICKET_QQ_OPEN_ID = "qq_login_open_id";
    public static final String KEY_TICKET_QQ_OPEN_KEY = "qq_login_open_key";
    public static final String KEY_TICKET_QQ_OPEN_KEY_EXPIRES = "qq_login_open_key_expires";
    public static final String KEY_TICKET_QQ_USE_KEY = "qq_login_use_key";

    private IUiListener listener;
    private BroadcastReceiver qqAuthLoginReceiver;
    private Tencent tencent;

    /**
     * Set by doLogin. Every result path checks it for null, because a broadcast can arrive before
     * any callback is set.
     */
    private LoginCallback callback;

    public void init() {
        qqAuthLoginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the result extra is reported as failure code 1.
                QQLoginResult r = (QQLoginResult) intent.getSerializableExtra("qq.broadcast.param");
                if (null == r) {
                    if (null != callback) {
                        callback.onFailure(1, "param empty");
                    }
                    return;
                }

                // Status 0 means success. Any other status, 1 for error or 2 for cancel as sent by
                // QQLoginActivity, is forwarded with its errorDetail, which is null for a cancel.
                if ((null != r ? r.status : 1) == 0) {

                    try {
                        JSONObject jsonObject = new JSONObject(r.data);
                        parseJson(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (null != callback) {
                            callback.onFailure(6, e.toString());
                        }
                    }
                } else {
                    if(null != callback) {
                        callback.onFailure(r.status, r.errorDetail);
                    }
                }
            }
        };

        // Without a context no receiver is registered and tencent stays null.
        if (null != LoginManager.getInstance().context) {
            LocalBroadcastManager.getInstance(LoginManager.getInstance().context)
                    .registerReceiver(qqAuthLoginReceiver, new IntentFilter("qq.auth.login"));
            tencent = Tencent.createInstance(LoginManager.getInstance().appKey, LoginManager.getInstance().context);
        }

    }

    public void doLogin(LoginCallback callback) {

        // Replaces any earlier callback, so only the most recent caller receives results.
        this.callback = callback;

        if (null != LoginManager.getInstance().context) {
            Intent it = new Intent(LoginManager.getInstance().context, QQLoginActivity.class);
            // Android requires this flag when startActivity is called from a context that is not
            // an Activity.
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            LoginManager.getInstance().context.startActivity(it);
        }

    }

    private void parseJson(JSONObject json) {

        try {
            final LoginInfo loginInfo = new LoginInfo();
            loginInfo.openId = json.getString("openid");
            loginInfo.accessToken = json.getString("access_token");
            // expires_in is read as a string and then parsed, so it is accepted whether the JSON
            // holds it as a number or as a quoted string.
            loginInfo.expiresIn = Integer.valueOf(json.getString("expires_in"));
            loginInfo.rawJson = json.toString();

            // The values are saved before they are checked below.
            storeQQInfo(json);

            // The SDK session is set only when the token and openid are non-empty and the expiry
            // is non-zero. The profile request runs in every case.
            if (!TextUtils.isEmpty(loginInfo.accessToken)
                    && loginInfo.expiresIn != 0 && !TextUtils.isEmpty(loginInfo.openId)) {

                tencent.setOpenId(loginInfo.openId);
                tencent.setAccessToken(loginInfo.accessToken, String.valueOf(loginInfo.expiresIn));
            }

            getUserInfo(loginInfo);

        } catch (JSONException e) {
            e.printStackTrace();
            if(null != callback) {
                callback.onFailure(6, e.toString());
            }
        }
    }

    private void getUserInfo(LoginInfo loginInfo) {

        // On success, the profile fields are copied on a worker thread and onSuccess is posted to
        // the main looper. On error or cancel, the LoginInfo without profile fields goes straight
        // to onSuccess on the calling thread.
        IUiListener uiListener = new IUiListener() {

            @Override
            public void onComplete(Object o) {

                new Thread() {
                    @Override
                    public void run() {
                        JSONObject json = (JSONObject) o;
                        // Replaces the token JSON stored by parseJson with the profile response.
                        loginInfo.rawJson = json.toString();
                        loginInfo.figureUrl = json.optString("figureurl_qq_2");
                        loginInfo.nickname = json.optString("nickname");
                        loginInfo.gender = json.optString("gender");

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if(null != callback) {
                                    callback.onSuccess(loginInfo);
                                }
                            }
                        });
                    }
                }.start();


            }

            @Override
            public void onError(UiError uiError) {
                if(null != callback) {
                    callback.onSuccess(loginInfo);
                }
            }

            @Override
            public void onCancel() {
                if(null != callback) {
                    callback.onSuccess(loginInfo);
                }
            }
        };

        // Without a context no profile request is made, and the callback is never invoked.
        if(null != LoginManager.getInstance().context) {
            UserInfo info = new UserInfo(LoginManager.getInstance().context, tencent.getQQToken());
            info.getUserInfo(uiListener);
        }



    }

    /**
     * commit writes synchronously. The expiry is stored as an int parsed from the string value.
     */
    private void storeQQInfo(JSONObject json) {

        SharedPreferences sp = LoginManager.getInstance().context.getSharedPreferences("qq.login", Context.MODE_PRIVATE);
        try {
            sp.edit().putString(QQLogin.KEY_LAST_LOGIN_QQ_RAW,  json.toString())
                    .putString(QQLogin.KEY_LAST_LOGIN_QQ_OPEN_ID, json.getString("openid"))
                    .putString(QQLogin.KEY_LAST_LOGIN_QQ_OPEN_KEY, json.getString("access_token"))
                    .putInt(QQLogin.KEY_LAST_LOGIN_QQ_OPEN_KEY_EXPIRES, Integer.valueOf(json.getString("expires_in")))
                    .commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
