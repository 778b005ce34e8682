/*
 * Runs the wtlogin quick-login UI on behalf of QQLogin.loginQuick and reports the outcome as a
 * "wtlogin.result" broadcast scoped to this package. A success carries "code" 0 with "usersig" and
 * "account", and a failure carries a nonzero code with "msg". onCreate starts quickLogin with the
 * shared QQLogin.QQ_APPID. The result comes back through onActivityResult, which hands the data to
 * the helper, and the helper answers through wtloginListener.
 */
package com.tencent.falco.login.impl.wtlogin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import oicq.wlogin_sdk.request.WtloginListener;
import oicq.wlogin_sdk.request.WUserSigInfo;
import oicq.wlogin_sdk.request.WtloginHelper;
import oicq.wlogin_sdk.tools.ErrMsg;
import oicq.wlogin_sdk.tools.util;

public class QQLoginActivity extends Activity {
    final String TAG = "qqloginactivity";
    WtloginHelper wtloginHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wtloginHelper = new WtloginHelper(getApplicationContext());
        Log.e("lcs_qq_login", "QQLoginActivity oncreate");

        try {
            // Only -2001 and -2000 keep the activity open to wait for onActivityResult; any other
            // return value, or an exception, falls through to the failure broadcast below.
            int ret1 = wtloginHelper.quickLogin(this, QQLogin.QQ_APPID, 1, "1", null);
            if (-2001 == ret1 || -2000 == ret1) {
                return;
            }

            Log.e(TAG, "quickLogin failed ret:" + ret1);
        } catch (Exception e) {
        }

        handleFail(-20003, "login error");
    }

    WtloginListener wtloginListener = new WtloginListener() {
        @Override
        public void OnException(ErrMsg e, int type, WUserSigInfo userSigInfo) {
            Log.e(TAG, "onException");
            handleFail(-20003, "login error");
        }

        @Override
        public void onQuickLogin(String uin, WtloginHelper.QuickLoginParam loginParam, int errCode, ErrMsg errMsg) {
            Log.i(TAG, "quickLogin Result");
            if (errCode != 0) {
                // In both branches the SDK errCode becomes the broadcast code; a kick also clears
                // the stored login data for the uin first.
                if (true == util.shouldKick(errCode)) {
                    wtloginHelper.ClearUserLoginData(uin, QQLogin.QQ_APPID);
                    Log.e(TAG, "quick login, shoudld kick " + errCode);
                    handleFail(errCode, "login error");
                    return;
                } else {
                    Log.e(TAG, "uin:" + uin + " login failed, ret error code: " + errCode);
                    handleFail(errCode, "login error");
                    return;
                }
            } else {
                // The success broadcast carries exactly what WtLoginReceiver reads: code 0, the
                // parcelable user signature and the uin as "account".
                Intent intent = new Intent("wtlogin.result");
                intent.setPackage(getPackageName());
                intent.putExtra("code", 0);
                intent.putExtra("usersig", loginParam.userSigInfo);
                intent.putExtra("account", uin);
                sendBroadcast(intent);
            }
            finish();
        }

        @Override
        public void OnGetStWithoutPasswd(String uin, long dwSrcAppid, long dstAppid,
                                         int result, long dwKeyFlag, WUserSigInfo userSigInfo, int errCode, ErrMsg errMsg) {
            if (errCode != 0) {
                if (true == util.shouldKick(errCode)) {
                    wtloginHelper.ClearUserLoginData(uin, QQLogin.QQ_APPID);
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
        // Requests other than 1201 or 1202 fail with -20002, and a result other than RESULT_OK
        // fails with -20001.
        if (requestCode == 1201 || requestCode == 1202) {
            if (Activity.RESULT_OK == resultCode) {
                // The listener must be attached before onQuickLoginActivityResultData, so that the
                // helper's answer reaches wtloginListener, which broadcasts and finishes.
                wtloginHelper.SetListener(this.wtloginListener);
                WtloginHelper.QuickLoginParam loginParam = new WtloginHelper.QuickLoginParam();
                loginParam.appid = QQLogin.QQ_APPID;
                loginParam.sigMap = 0x1090E0;

                int ret = wtloginHelper.onQuickLoginActivityResultData(loginParam, data);
                // -1001 is the only return value treated as accepted; any other value sends -20000
                // and finishes at once.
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

    /**
     * Every failure path through here broadcasts the code and message and then finishes the
     * activity, so exactly one result leaves per call.
     */
    void handleFail(int code, String message) {
        Intent intent = new Intent("wtlogin.result");
        intent.setPackage(getPackageName());
        intent.putExtra("code", code);
        intent.putExtra("msg", message);
        sendBroadcast(intent);
        finish();
    }
}
