package com.tencent.falco.login.impl.wtlogin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import oicq.wlogin_sdk.f.ag;
import oicq.wlogin_sdk.f.h;
import oicq.wlogin_sdk.f.m;
import oicq.wlogin_sdk.tools.a_2;
import oicq.wlogin_sdk.tools.l;

public class QQLogin {


    public static int QQ_APPID = 0;
    final String TAG = "lcs_qq_login";

    //需要获取的票据类型
    final int MAIN_SIG_MAP = (1 << 20) | ( 1 << 12)  |(1 << 7) | (1 << 6);

    //这是免密码刷下，是每隔45分钟刷一次
    final int PSKEY_REFRESH_INTERVAL = 3 * 60 * 15 * 1000;

    public static final String QQ_LOGIN_UIN = "login.qq..uin";

    private final String KEY_LAST_QQ = "KEY_LAST_QQ";

    String uin;

    m wtloginHelper;

    TicketInfo wtLoginInfo = new TicketInfo();
    OnPlatformLogin upperOnPlatformLogin;

    private Context context;
    SharedPreferences.Editor spEditor;



    public QQLogin(Context context, String appId) {
        this.context = context;
        QQ_APPID = Integer.valueOf(appId);
        wtloginHelper = new m(context);
        IntentFilter wtFiler = new IntentFilter("wtlogin.result");
        context.registerReceiver(WtLoginReceiver, wtFiler);
        spEditor = context.getApplicationContext().getSharedPreferences("falco.login", Context.MODE_PRIVATE).edit();
    }


    private BroadcastReceiver WtLoginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int resultCode = intent.getIntExtra("code", -1);
            if (resultCode == 0) {
                h userSig = intent.getParcelableExtra("usersig");
                String account = intent.getStringExtra("account");
                onQQloginOk(userSig, account);
            } else {
                onQQLoginFail(resultCode, "error");
            }
        }
    };

    ag wtloginListener = new ag() {
        @Override
        public void OnException(a_2 e, int type, h userSig) {
            Log.e(TAG, "onException");
            onQQLoginFail(-2, null == e ? "QQ Error" : e.c());
        }


        @Override
        public void onQuickLogin(String uin, m.b_2 loginParam, int errCode, a_2 errMsg) {
            Log.i(TAG, "quickLogin Result");
            if (errCode != 0) {
                if (true == l.d(errCode)) {
                    wtloginHelper.c(uin, QQ_APPID);
                    Log.e(TAG, "quick login, shoudld kick " + errCode);
                } else {
                    Log.e(TAG, "uin:" + uin + " login failed 1, ret error code: " + errCode);
                }
                if(upperOnPlatformLogin != null){
                    upperOnPlatformLogin.onPlatformFail(-1, errCode, "网络异常");
                }
            } else {
                onQQloginOk(loginParam.e, uin);
            }
        }

        @Override
        public void OnGetStWithoutPasswd(String thisuin, long dwSrcAppid, long dstAppid,
                                         int result, long dwKeyFlag, h userSigInfo, int errCode, a_2 errMsg) {
            if (errCode != 0) {
                if (true == l.d(errCode)) {
                    wtloginHelper.c(thisuin, QQ_APPID);
                    Log.e(TAG, "without pswd, shoudld kick " + errCode);
                } else {
                    Log.e(TAG, "uin:" + thisuin + " login failed 2, ret error code: " + errCode);
                }

                if(upperOnPlatformLogin != null){
                    upperOnPlatformLogin.onPlatformFail(-3, errCode, "网络异常");
                }
            } else {
                onQQloginOk(userSigInfo, thisuin, false);
            }
        }

        @Override
        public void OnGetStWithPasswd(String thisuin, long dwSrcAppid, int stMapNum, long dstAppid, String dstAppName,
                                      h userSigInfo, int errCode, a_2 errMsg) {
            Log.v(TAG, "we get st with pswd, return code " + errCode);
            uin = thisuin;
            if (errCode == 0) {
                onQQloginOk(userSigInfo, thisuin, false);
            } else if (errCode == 1) {
                handleFail(false, -2, errCode, errMsg.toString());
            } else {
                handleFail(true, -2, errCode, errMsg.toString());
            }
        }
    };


    public void loginAuto(String uin, OnPlatformLogin upperOnPlatformLogin) {
        init(upperOnPlatformLogin);
        if(null == uin){
            SharedPreferences preferences = context.getSharedPreferences("falco.login",Context.MODE_PRIVATE);
            uin = preferences.getString(KEY_LAST_QQ, null);
        }
        if (uin == null) {
            Log.v(TAG, "WloginLastLoginInfo is null return ");
            handleFail(false, -2, -1, "登录失败，请重新登录");
            return;
        }
        this.uin = uin;
        spEditor.putString(KEY_LAST_QQ, uin);
        spEditor.commit();
        if (!TextUtils.isEmpty(uin)) {
            m.b_2 quickLoginParam = getQuickLoginParam();
            oicq.wlogin_sdk.f.a_2 ticket = wtloginHelper.a(uin, QQ_APPID, 0x40);
            if (ticket != null) {
                if (isExpired(ticket.d)) {
                    Log.v(TAG, "ticket expired, get without pswd");
                    wtloginHelper.a(wtloginListener);
                    wtloginHelper.a(uin, QQ_APPID, QQ_APPID, 1,
                            quickLoginParam.d, quickLoginParam.e);
                } else {
                    Log.v(TAG, "ticket ok, use last local");
                    h localUserSig = wtloginHelper.b(uin, QQ_APPID);
                    onQQloginOk(localUserSig, uin);
                }
            } else {
                Log.v(TAG, "ticket is null, login failed");
            }
        }
    }

    public void loginQuick(OnPlatformLogin upperOnPlatformLogin) {
        init(upperOnPlatformLogin);
        Intent intent = new Intent(context, QQLoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void init(OnPlatformLogin upperOnPlatformLogin) {
        Log.v(TAG, "qq login begin...");
        this.upperOnPlatformLogin = upperOnPlatformLogin;
        wtLoginInfo.loginType = 0;
    }


    public void onQQloginOk(h userSig, String thisuin) {
        onQQloginOk(userSig, thisuin, true);
    }

    public void onQQloginOk(h userSig, String thisuin, boolean fromLogin) {
        uin = thisuin;

        spEditor.putString(KEY_LAST_QQ, uin);
        spEditor.commit();

        if (userSig != null && wtLoginInfo != null) {
            wtLoginInfo.a2 = m.b(userSig, 64);
            wtLoginInfo.originalA2 = wtLoginInfo.a2;
            wtLoginInfo.st = m.b(userSig, 128);
            wtLoginInfo.skey = m.b(userSig, 0x1000);
            String domain = "now.qq.com";
            oicq.wlogin_sdk.f.a_2 ticket = wtloginHelper.a(thisuin, QQ_APPID, new String[]{domain},null);
            if (ticket != null) {
                wtLoginInfo.pSkey = ticket.f.get(domain);
            }
            wtLoginInfo.originalSkey = m.b(userSig, 0x1000);
            wtLoginInfo.stkey = m.c(userSig, 128);
            wtLoginInfo.openid = HexUtils.bytesToHexString(m.c(userSig, 0x8000));

            wtLoginInfo.access_token = HexUtils.bytesToHexString(m.b(userSig, 0x8000));

            wtLoginInfo.originalQQ = Long.valueOf(thisuin);

            Log.w(TAG, "qq login ok");
        }

        if(upperOnPlatformLogin != null){
            upperOnPlatformLogin.onPlatformSucceed(wtLoginInfo);
        }

    }




    public void onQQLoginFail(int error, String msg) {
        handleFail(false, error, -1, msg);
    }

    public void refreshCode() {
        h userSigInfo = new h();
        wtloginHelper.a(uin, userSigInfo);
    }

    void handleFail(boolean doLogin, int code, int errorCode, String errMsg) {
        if (upperOnPlatformLogin != null) {
            upperOnPlatformLogin.onPlatformFail(code, errorCode, errMsg);
        }
    }



    public static m.b_2 getQuickLoginParam() {
        m.b_2 loginParam = new m.b_2();
        loginParam.a = QQ_APPID;
        loginParam.d = 0x1090E0;
        return loginParam;
    }

    private boolean isExpired(long ticketExpiredTime) {

        long now = System.currentTimeMillis() / 1000;
        if (now > (PSKEY_REFRESH_INTERVAL / 1000) + ticketExpiredTime) {
            return true;
        } else if (now < ticketExpiredTime) {
            Log.i(TAG, "time for system may be  modified manually expireTime " + ticketExpiredTime + "|current " + now);
            return true;
        }
        return false;
    }

    public void logout() {
    }

}
