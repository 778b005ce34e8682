/*
 * Runs one QQ login attempt, broadcasts its outcome as a "qq.auth.login" intent limited to this
 * app's package, and then finishes. The path taken depends on the configured app id and the
 * "action" extra. A demo app id hands the work to an external helper tool, "auth" starts
 * interactive login, and any other action first validates the stored openid and token with
 * checkLogin. Results from the SDK and the tool come back through onActivityResult and the
 * IUiListener fields. Each broadcast carries either result 0 with JSON in "data", or -1 with
 * errCode and errMsg, which is the shape QQLogin's receiver parses.
 */
package com.tencent.falco.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Toast;

import com.tencent.falco.login.impl.LoginConstants;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONObject;

public class QQLoginActivity extends Activity {

    public static final String KEY_TICKET_QQ_OPEN_ID = "qq_login_open_id";

    public static final String KEY_TICKET_QQ_OPEN_KEY = "qq_login_open_key";

    public static final String KEY_TICKET_QQ_OPEN_KEY_EXPIRES = "qq_login_open_key_expires";

    public static final String KEY_TICKET_QQ_USE_KEY = "qq_login_use_key";

    /**
     * QQLogin writes these last-login keys after parsing a login response, and auto login reads
     * them back here.
     */
    public static final String KEY_LAST_LOGIN_QQ_OPEN_ID = "last_login_open_id";

    public static final String KEY_LAST_LOGIN_QQ_OPEN_KEY = "last_login_qq_open_key";

    public static final String KEY_LAST_LOGIN_QQ_OPEN_KEY_EXPIRES = "last_login_qq_open_key_expires";

    public static final String KEY_LAST_LOGIN_QQ_RAW = "KEY_LAST_LOGIN_QQ_RAW";
    Tencent mTencent;
    private SharedPreferences sharedPreferences;
    private Logger logger = LoggerFactory.getLogger("falco.login.qq");

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String action = "";
        try {
            // getStringExtra gives null when no action was set, and null is treated as "not auth"
            // below. If reading the intent throws, action stays "".
            action = getIntent().getStringExtra("action");
        } catch (Exception e) {
            logger.error("parse intent error! " + e.getMessage());
        }
        // This branch returns before mTencent and sharedPreferences are set. Only the tool request
        // code may come back to onActivityResult from it, and that path uses neither field.
        if ("YOUR_QQ_DEMO_APP_ID".equals(LoginServiceComponent.loginConfig.qq_openSDK_AppID)) {
            //使用 demo appid 时，通过外部辅助工具进行授权登录
            logger.info("工程设置的是demo appid，所以使用辅助工具进行登陆");
            LoginToolInstaller loginToolInstaller = new LoginToolInstaller(getApplicationContext());
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("falco.tool://"));
            // The action is passed on so the tool can tell full authorization from auto login.
            intent.putExtra("action", action);
            try {
            if (loginToolInstaller.isToolInstalled("com.tencent.mozart")) {
                    startActivityForResult(intent, LoginConstants.QQ_LOGIN_REQUEST_ASSIST_TOOL);
                } else {
                    // Without the tool, a dialog that cannot be dismissed is shown, and its cancel
                    // button only finishes the activity. No broadcast is sent, so QQLogin's
                    // listener is not called.
                    final AlertDialog dialog = new AlertDialog.Builder(this)
                            .create();
                    View view = View.inflate(this, R.layout.dialog, null);
                    dialog.setCancelable(false);
                    dialog.setView(view);
                    view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                    dialog.show();
                }
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "登录失败！" + e.getMessage(), Toast.LENGTH_SHORT).show();
                finish();
            }
            return;
        }
        mTencent = Tencent.createInstance(LoginServiceComponent.loginConfig.qq_openSDK_AppID, getApplicationContext());
        sharedPreferences = getSharedPreferences("falco.login", 0);
        //授权、登录请求
        if ("auth".equals(action)) {
            logger.info("授权登陆");
            doLogin();
        } else {
            // A login that was never saved gives the defaults "0", "0" and 0, which becomes "0"
            // for expires. checkLogin then decides whether these values are valid.
            String openID = sharedPreferences.getString(KEY_LAST_LOGIN_QQ_OPEN_ID, "0");
            String openKey = sharedPreferences.getString(KEY_LAST_LOGIN_QQ_OPEN_KEY, "0");
            String expires = String.valueOf(sharedPreferences.getInt(KEY_LAST_LOGIN_QQ_OPEN_KEY_EXPIRES, 0));
            mTencent.setOpenId(openID);
            mTencent.setAccessToken(openKey, expires);
            mTencent.checkLogin(checkListener);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 11101: request code of the QQ login activity
        if (requestCode == 11101) {
            // The SDK turns this result into a call on mUiListener, which broadcasts and finishes.
            Tencent.onActivityResultData(requestCode, resultCode, data, mUiListener);
        } else if (requestCode == LoginConstants.QQ_LOGIN_REQUEST_ASSIST_TOOL) {
            logger.info("使用辅助登陆工具，成功回包");
            if (data != null) {
                // The tool's intent is rebroadcast with only its package changed. It reaches
                // QQLogin only if its action and extras already follow the broadcast format.
                sendLoginBroadcast(data);
            } else {
                Intent intent = new Intent("qq.auth.login");
                intent.putExtra("result", -1);
                intent.putExtra("errCode", 1);
                intent.putExtra("errMsg", "取消登陆");
                sendLoginBroadcast(intent);
            }
            finish();
        }
        // super is called for every request code, including codes this method does not handle.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Receives the outcome of interactive login. The response's JSON text becomes the "data" that
     * QQLogin parses.
     */
    private IUiListener mUiListener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
            logger.info("QQ授权登陆回包成功");
            Intent intent = new Intent("qq.auth.login");
            intent.putExtra("result", 0);
            intent.putExtra("data", response.toString());
            sendLoginBroadcast(intent);
            finish();
        }

        @Override
        public void onError(UiError e) {
            Intent intent = new Intent("qq.auth.login");
            intent.putExtra("result", -1);
            intent.putExtra("errCode", e.errorCode);
            intent.putExtra("errMsg", e.errorDetail);
            sendLoginBroadcast(intent);
            finish();
        }

        @Override
        public void onCancel() {
            Intent intent = new Intent("qq.auth.login");
            intent.putExtra("result", -1);
            intent.putExtra("errCode", 1);
            intent.putExtra("errMsg", "取消登陆");
            sendLoginBroadcast(intent);
            finish();
        }
    };

    /**
     * Validates the restored token. A "ret" of 0 reuses the stored raw JSON, and any other value
     * reports a failure with errCode 5. A response that is not a JSONObject, or an error, falls
     * back to interactive login.
     */
    private IUiListener checkListener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
            if (response instanceof JSONObject) {
                int ret = ((JSONObject) response).optInt("ret");
                if (ret != 0) {
                    logger.info("本地票据无效，需要重新授权");
                    Intent intent = new Intent("qq.auth.login");
                    intent.putExtra("result", -1);
                    intent.putExtra("errCode", 5);
                    intent.putExtra("errMsg", "本地票据无效，请重新授权登陆");
                    sendLoginBroadcast(intent);
                    finish();
                } else {
                    logger.info("本地票据可以用");
                    Intent intent = new Intent("qq.auth.login");
                    intent.putExtra("result", 0);
                    intent.putExtra("data", sharedPreferences.getString(KEY_LAST_LOGIN_QQ_RAW, ""));
                    sendLoginBroadcast(intent);
                    finish();
                }
            } else {
                doLogin();
            }
        }

        @Override
        public void onError(UiError e) {
            doLogin();
        }

        @Override
        public void onCancel() {
            Intent intent = new Intent("qq.auth.login");
            intent.putExtra("result", -1);
            intent.putExtra("errCode", 1);
            intent.putExtra("errMsg", "取消登陆");
            sendLoginBroadcast(intent);
            finish();
        }
    };

    private void doLogin() {
        // A return of 0 is answered with the stored session JSON and 2 is reported as QQ not
        // installed. For 1 nothing is sent here, because mUiListener reports later. Every branch
        // except 1 finishes the activity.
        int ret = mTencent.login(QQLoginActivity.this, "all", mUiListener);
        logger.info("调用Tencent.login返回{}", ret);
        if (ret == 0) {
            Intent intent = new Intent("qq.auth.login");
            intent.putExtra("result", 0);
            intent.putExtra("data", sharedPreferences.getString(KEY_LAST_LOGIN_QQ_RAW, ""));
            sendLoginBroadcast(intent);
            finish();
        } else if (ret == 2) {
            Intent intent = new Intent("qq.auth.login");
            intent.putExtra("result", -1);
            intent.putExtra("errCode", -4);
            intent.putExtra("errMsg", "请安装手机QQ");
            sendLoginBroadcast(intent);
            finish();
        } else if (ret != 1) {
            Intent intent = new Intent("qq.auth.login");
            intent.putExtra("result", -1);
            intent.putExtra("errCode", -5);
            intent.putExtra("errMsg", "异常错误");
            sendLoginBroadcast(intent);
            finish();
        }
    }

    private void sendLoginBroadcast(Intent intent) {
        if (intent != null) {
            // setPackage makes only receivers in this app get the broadcast.
            intent.setPackage(getPackageName());
        }
        sendBroadcast(intent);
    }
}
