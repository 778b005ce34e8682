package com.tencent.falco.login.impl.wtlogin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import oicq.wlogin_sdk.f.ag;
import oicq.wlogin_sdk.f.h;
import oicq.wlogin_sdk.f.m;
import oicq.wlogin_sdk.tools.a_2;
import oicq.wlogin_sdk.tools.l;

public class QQLoginActivity extends Activity {
    final String TAG = "qqloginactivity";
    m wtloginHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wtloginHelper = new m(getApplicationContext());
        Log.e("lcs_qq_login", "QQLoginActivity oncreate");

        try {
            int ret1 = wtloginHelper.a(this, QQLogin.QQ_APPID, 1, "1", null);
            if (-2001 == ret1 || -2000 == ret1) {
                return;
            }

            Log.e(TAG, "quickLogin failed ret:" + ret1);
        } catch (Exception e) {
        }

        throw new RuntimeException("login error");
    }

    ag wtloginListener = new ag() {
        @Override
        public void OnException(a_2 e, int type, h userSigInfo) {
            Log.e(TAG, "onException");
        }

        @Override
        public void onQuickLogin(String uin, m.b_2 loginParam, int errCode, a_2 errMsg) {
            Log.i(TAG, "quickLogin Result");
            if (errCode != 0) {
                if (true == l.d(errCode)) {
                    wtloginHelper.c(uin, QQLogin.QQ_APPID);
                    Log.e(TAG, "quick login, shoudld kick " + errCode);
                    return;
                } else {
                    Log.e(TAG, "uin:" + uin + " login failed, ret error code: " + errCode);
                }
            } else {
                Intent intent = new Intent("wtlogin.result");
                intent.setPackage(getPackageName());
                intent.putExtra("code", 0);
                intent.putExtra("usersig", loginParam.e);
                intent.putExtra("account", uin);
                sendBroadcast(intent);
            }
            finish();
        }

        @Override
        public void OnGetStWithoutPasswd(String uin, long dwSrcAppid, long dstAppid,
                                         int result, long dwKeyFlag, h userSigInfo, int errCode, a_2 errMsg) {
            if (errCode != 0) {
                if (true == l.d(errCode)) {
                    wtloginHelper.c(uin, QQLogin.QQ_APPID);
                    Log.e(TAG, "without pswd, shoudld kick " + errCode);
                    return;
                } else {
                    Log.e(TAG, "uin:" + uin + " login failed, ret error code: " + errCode);
                }
            } else {
                Intent intent = new Intent("wtlogin.result");
                intent.setPackage(getPackageName());
                intent.putExtra("code", 0);
                intent.putExtra("usersig", userSigInfo);
                intent.putExtra("account", uin);
                sendBroadcast(intent);
            }
            finish();
        }
    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "onActivityResult " + requestCode + ", " + resultCode);
        if (requestCode == 1201 || requestCode == 1202) {
            if (Activity.RESULT_OK == resultCode) {
                wtloginHelper.a(this.wtloginListener);
                m.b_2 loginParam = new m.b_2();
                loginParam.a = QQLogin.QQ_APPID;
                loginParam.d = 0x1090E0;

                int ret = wtloginHelper.a(loginParam, data);
                if (-1001 != ret) {
                    Log.e(this.getPackageName(), "onQuickLoginActivityResultData failed " + ret);
                    handleFail(-20000, "网络异常, -20000");
                }
                Log.e(TAG, "on activity result ok");
            } else {
                handleFail(-20001, "取消登录");
            }
        } else {
            handleFail(-20002, "网络异常, -20002");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    void handleFail(int code, String message) {
        Intent intent = new Intent("wtlogin.result");
        intent.setPackage(getPackageName());
        intent.putExtra("code", code);
        intent.putExtra("msg", message);
        sendBroadcast(intent);
        finish();
    }
}
