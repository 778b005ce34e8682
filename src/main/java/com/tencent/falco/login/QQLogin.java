/*
 * Runs a QQ login by starting QQLoginActivity and waiting for its "qq.auth.login" broadcast, then
 * reports the outcome to a LoginListener. The constructor registers the receiver and creates the
 * Tencent instance, so it must run before loginAuth or loginAuto. A success broadcast's JSON is
 * parsed into the shared qqLoginInfo and saved to the "falco.login" preferences, and the token is
 * applied to mTencent. The user profile is then fetched and handleLoginCallback delivers the
 * result on the main thread. The listener must be set before the broadcast arrives, since results
 * that arrive with no listener are dropped.
 */
package com.tencent.falco.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.connect.UserInfo;
import com.tencent.falco.base.login.LoginInfo;
import com.tencent.falco.base.login.LoginType;
import com.tencent.falco.login.impl.LoginConstants;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class QQLogin {

    private Context context;

    private Tencent mTencent;

    private SharedPreferences sharedPreferences;

    private final String KEY_EXPIRE = "KEY_EXPIRE";

    private final String KEY_RAW = "KEY_RAW";

    private final String KEY_REFRESHTOKEN = "KEY_REFRESHTOKEN";

    public static final int QQ_LOGIN_SUCCEED = 0;

    public static final int QQ_LOGIN_FAIL = -1;

    public static final int QQ_SHARE_CANCEL = -1;

    public static final int ERR_CODE_SESSION_INVALID = -1;

    public static final int ERR_CODE_CANCEL = 0;

    public static final int ERR_CODE_PARSE_RESULT_ERROR = -2;

    public static final int ERR_CODE_PARSE_UNKNOWN_OBJECT = -3;

    public static final String KEY_OPENKEY = "openkey";

    public static final String KEY_OPENID = "openid";

    public QQLogin(Context context) {
        this.context = context;
        // A missing "result" extra defaults to 0, so that broadcast takes the success branch. A
        // value other than 0 or -1 is ignored, and the listener is never called.
        mQQAuthLoginReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                int result = intent.getIntExtra("result", 0);
                if (result == 0) {
                    String data = intent.getStringExtra("data");
                    try {
                        JSONObject response = new JSONObject(data);
                        parseJson(response);
                    } catch (JSONException e) {
                        // Only malformed JSON text ends here. Missing or bad fields inside valid
                        // JSON are caught in parseJson, which reports ERR_CODE_PARSE_RESULT_ERROR
                        // instead.
                        handleLoginCallback(false, ERR_CODE_PARSE_UNKNOWN_OBJECT, "解析错误");
                    }
                } else if (result == -1) {
                    // If the sender omits errCode, the listener receives -1.
                    int errcode = intent.getIntExtra("errCode", -1);
                    String errmsg = intent.getStringExtra("errMsg");
                    handleLoginCallback(false, errcode, errmsg);
                }
            }
        };

        IntentFilter loginFilter = new IntentFilter("qq.auth.login");
        if (Build.VERSION.SDK_INT >= 33) {
            // 4: Context.RECEIVER_NOT_EXPORTED
            context.registerReceiver(mQQAuthLoginReceiver, loginFilter, 4);
        } else {
            // Before API 33 only senders holding this app's signature permission reach the receiver.
            context.registerReceiver(mQQAuthLoginReceiver, loginFilter, context.getPackageName() + LoginConstants.LOGIN_RESULT_PERMISSION, null);
        }
        mTencent = Tencent.createInstance(LoginServiceComponent.loginConfig.qq_openSDK_AppID, context);
        // QQLoginActivity reads the same "falco.login" file, so the last-login values that
        // parseJson writes are what it checks on the next loginAuto.
        sharedPreferences = context.getSharedPreferences("falco.login", 0);
    }

    public void loginAuth(LoginListener loginCallback) {
        // Only the most recent listener is kept, so an earlier pending call gets no result.
        qqLoginCallback = loginCallback;
        Intent intent = new Intent(context, QQLoginActivity.class);
        // The "auth" action makes the activity start a full authorization at once. loginAuto omits
        // it, so the activity first checks the stored token.
        intent.putExtra("action", "auth");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void loginAuto(LoginListener loginCallback) {
        qqLoginCallback = loginCallback;
        Intent intent = new Intent(context, QQLoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * One instance is shared by the receiver, the profile thread and the main-thread callback. It
     * is never reset, so fields from an earlier login stay until they are overwritten.
     */
    private LoginInfo qqLoginInfo = new LoginInfo();

    private void parseJson(JSONObject response) {
        try {
            qqLoginInfo.loginType = (LoginType.QQ);
            qqLoginInfo.openID = (response.getString("openid"));
            qqLoginInfo.id = (qqLoginInfo.openID);
            qqLoginInfo.accessToken = (response.getString("access_token"));
            // getString throws when a key is missing, and Integer.valueOf throws on text that is
            // not a number. Either one goes to the catch below. A value of "3600" gives expireIn
            // 3600.
            qqLoginInfo.expireIn = (Integer.valueOf(response.getString("expires_in")));
            qqLoginInfo.rawUserInfoObject = response.toString();
            // commit writes synchronously, before the profile request, so the stored session is
            // kept even if a later step fails.
            sharedPreferences.edit()
                    .putString(QQLoginActivity.KEY_LAST_LOGIN_QQ_RAW, qqLoginInfo.rawUserInfoObject)
                    .putString(QQLoginActivity.KEY_LAST_LOGIN_QQ_OPEN_ID, qqLoginInfo.openID)
                    .putString(QQLoginActivity.KEY_LAST_LOGIN_QQ_OPEN_KEY, qqLoginInfo.accessToken)
                    .putInt(QQLoginActivity.KEY_LAST_LOGIN_QQ_OPEN_KEY_EXPIRES, qqLoginInfo.expireIn)
                    .commit();
            // The token is applied only when all three values are present and expiry is nonzero.
            // Otherwise the profile request still runs with whatever token mTencent already holds.
            if (!TextUtils.isEmpty(qqLoginInfo.accessToken)
                    && qqLoginInfo.expireIn != 0
                    && !TextUtils.isEmpty(qqLoginInfo.openID)) {
                mTencent.setAccessToken(qqLoginInfo.accessToken,
                        String.valueOf(qqLoginInfo.expireIn));
                mTencent.setOpenId(qqLoginInfo.openID);
            }
            getUserInfo();
        } catch (Exception e) {
            handleLoginCallback(false, ERR_CODE_PARSE_RESULT_ERROR,
                    "登录失败，请重新登录 " + e.getMessage());
        }
    }

    private void handleLoginCallback(final boolean result, final int errcode, final String errmsg) {
        // Posting to the main looper runs onSucceed and onFail on the main thread, whether the
        // call came from the receiver or from the profile worker thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (qqLoginCallback != null) {
                    if (result) {
                        // On success the raw JSON, refresh token and expiry are also saved under
                        // this class's own keys. When the listener is null, nothing is written.
                        sharedPreferences.edit()
                                .putString(KEY_RAW, qqLoginInfo.rawUserInfoObject)
                                .putString(KEY_REFRESHTOKEN, qqLoginInfo.refreshToken)
                                .putInt(KEY_EXPIRE, qqLoginInfo.expireIn)
                                .commit();
                        qqLoginCallback.onSucceed(qqLoginInfo);
                    } else {
                        qqLoginCallback.onFail(errcode, errmsg);
                    }
                }
            }
        });
    }

    private void getUserInfo() {
        IUiListener listener = new IUiListener() {
            @Override
            public void onError(UiError e) {
                // A failed or cancelled profile request still reports success with the login
                // fields parsed so far. Only the profile fields stay unset.
                handleLoginCallback(true, ERR_CODE_CANCEL, null);
            }

            @Override
            public void onComplete(final Object response) {
                new Thread() {
                    @Override
                    public void run() {
                        JSONObject userInfo = (JSONObject) response;
                        // This replaces rawUserInfoObject with the profile JSON, so the success
                        // write in handleLoginCallback stores the profile instead of the token
                        // response. optString gives "" for absent keys.
                        qqLoginInfo.rawUserInfoObject = userInfo.toString();
                        qqLoginInfo.headUrl = userInfo.optString("figureurl_qq_2");
                        qqLoginInfo.name = userInfo.optString("nickname");
                        qqLoginInfo.gender = userInfo.optString("gender");
                        handleLoginCallback(true, ERR_CODE_CANCEL, null);
                    }

                }.start();
            }

            @Override
            public void onCancel() {
                handleLoginCallback(true, ERR_CODE_CANCEL, null);
            }
        };
        // This uses the token that parseJson set on mTencent, when all of its fields were present.
        new UserInfo(context, mTencent.getQQToken()).getUserInfo(listener);
    }

    private LoginListener qqLoginCallback;

    private BroadcastReceiver mQQAuthLoginReceiver;

    public void logout() {
        mTencent.logout(context);
        // The keys are set to "" and 0 rather than removed, so QQLoginActivity reads these empty
        // values instead of its "0" defaults.
        sharedPreferences.edit()
                .putString(QQLoginActivity.KEY_LAST_LOGIN_QQ_RAW, "")
                .putString(QQLoginActivity.KEY_LAST_LOGIN_QQ_OPEN_ID, "")
                .putString(QQLoginActivity.KEY_LAST_LOGIN_QQ_OPEN_KEY, "")
                .putInt(QQLoginActivity.KEY_LAST_LOGIN_QQ_OPEN_KEY_EXPIRES, 0)
                .commit();
    }

}
