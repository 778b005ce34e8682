/*
 * Drives a login through the wtlogin SDK and passes the resulting tickets to an OnPlatformLogin
 * callback. loginAuto reuses a locally stored ticket for a remembered uin and refreshes it without
 * a password once it is older than the refresh window. loginQuick starts the wtlogin
 * QQLoginActivity, whose outcome arrives as a "wtlogin.result" broadcast at WtLoginReceiver. Both
 * entry points call init first, which stores the callback that later success and failure paths
 * report to. onQQloginOk copies the ticket signatures into the shared TicketInfo and saves the uin
 * under KEY_LAST_QQ.
 */
package com.tencent.falco.login.impl.wtlogin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.falco.login.impl.LoginConstants;

import oicq.wlogin_sdk.request.WtloginListener;
import oicq.wlogin_sdk.request.WUserSigInfo;
import oicq.wlogin_sdk.request.WtloginHelper;
import oicq.wlogin_sdk.tools.ErrMsg;
import oicq.wlogin_sdk.tools.util;

public class QQLogin {


    /**
     * Overwritten by each constructor call and read by QQLoginActivity and getQuickLoginParam, so
     * it holds the id of the most recently constructed instance; it is 0 until then.
     */
    public static int QQ_APPID = 0;
    final String TAG = "lcs_qq_login";

    //需要获取的票据类型
    final int MAIN_SIG_MAP = (1 << 20) | ( 1 << 12)  |(1 << 7) | (1 << 6);

    //这是免密码刷下，是每隔45分钟刷一次
    final int PSKEY_REFRESH_INTERVAL = 3 * 60 * 15 * 1000;

    public static final String QQ_LOGIN_UIN = "login.qq..uin";

    /**
     * Preference key for the last uin; loginAuto reads it when no uin is passed, and both
     * loginAuto and onQQloginOk write it.
     */
    private final String KEY_LAST_QQ = "KEY_LAST_QQ";

    String uin;

    WtloginHelper wtloginHelper;

    /**
     * A single TicketInfo reused across logins: init resets loginType to 0 and onQQloginOk
     * overwrites its fields, so the callback receives the same object every time.
     */
    TicketInfo wtLoginInfo = new TicketInfo();
    OnPlatformLogin upperOnPlatformLogin;

    private Context context;
    /**
     * One Editor on the application context's "falco.login" file; each write through it is
     * followed by commit(), which writes synchronously.
     */
    SharedPreferences.Editor spEditor;



    public QQLogin(Context context, String appId) {
        this.context = context;
        // Integer.valueOf throws for a non-numeric appId, so the constructor fails before the
        // receiver is registered.
        QQ_APPID = Integer.valueOf(appId);
        wtloginHelper = new WtloginHelper(context);
        IntentFilter wtFiler = new IntentFilter("wtlogin.result");
        // From API 33 the receiver is registered as not exported, so only broadcasts sent from
        // this app reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(WtLoginReceiver, wtFiler, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Before API 33 only senders holding this app's signature permission reach the receiver.
            context.registerReceiver(WtLoginReceiver, wtFiler, context.getPackageName() + LoginConstants.LOGIN_RESULT_PERMISSION, null);
        }
        spEditor = context.getApplicationContext().getSharedPreferences("falco.login", Context.MODE_PRIVATE).edit();
    }


    /**
     * Code 0 means success and carries the "usersig" parcelable and the "account" uin. Any other
     * code, including the -1 default when the extra is absent, is reported through onQQLoginFail
     * with the message "error".
     */
    private BroadcastReceiver WtLoginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int resultCode = intent.getIntExtra("code", -1);
            if (resultCode == 0) {
                WUserSigInfo userSig = intent.getParcelableExtra("usersig");
                String account = intent.getStringExtra("account");
                onQQloginOk(userSig, account);
            } else {
                onQQLoginFail(resultCode, "error");
            }
        }
    };

    /**
     * Attached to the helper only just before GetStWithoutPasswd in loginAuto, so its callbacks
     * answer requests made through that path.
     */
    WtloginListener wtloginListener = new WtloginListener() {
        @Override
        public void OnException(ErrMsg e, int type, WUserSigInfo userSig) {
            Log.e(TAG, "onException");
            onQQLoginFail(-2, null == e ? "QQ Error" : e.getMessage());
        }


        @Override
        public void onQuickLogin(String uin, WtloginHelper.QuickLoginParam loginParam, int errCode, ErrMsg errMsg) {
            Log.i(TAG, "quickLogin Result");
            if (errCode != 0) {
                // When the SDK marks the error as a kick, the stored login data for that uin is
                // cleared before the failure is reported.
                if (true == util.shouldKick(errCode)) {
                    wtloginHelper.ClearUserLoginData(uin, QQ_APPID);
                    Log.e(TAG, "quick login, shoudld kick " + errCode);
                } else {
                    Log.e(TAG, "uin:" + uin + " login failed 1, ret error code: " + errCode);
                }
                // Any nonzero errCode reaches the callback as code -1 together with the raw
                // errCode.
                if(upperOnPlatformLogin != null){
                    upperOnPlatformLogin.onPlatformFail(-1, errCode, "网络异常");
                }
            } else {
                onQQloginOk(loginParam.userSigInfo, uin);
            }
        }

        @Override
        public void OnGetStWithoutPasswd(String thisuin, long dwSrcAppid, long dstAppid,
                                         int result, long dwKeyFlag, WUserSigInfo userSigInfo, int errCode, ErrMsg errMsg) {
            if (errCode != 0) {
                if (true == util.shouldKick(errCode)) {
                    wtloginHelper.ClearUserLoginData(thisuin, QQ_APPID);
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
                                      WUserSigInfo userSigInfo, int errCode, ErrMsg errMsg) {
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


    /**
     * A null uin falls back to the last saved one; if that is also absent, the callback gets code
     * -2 with errorCode -1 and nothing else happens.
     */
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
        // The uin is saved before the ticket check, so it is remembered even when the attempt
        // fails.
        spEditor.putString(KEY_LAST_QQ, uin);
        spEditor.commit();
        if (!TextUtils.isEmpty(uin)) {
            WtloginHelper.QuickLoginParam quickLoginParam = getQuickLoginParam();
            // Looks up the locally stored ticket for the given flag; a null result ends in the
            // same -2/-1 failure as a missing uin.
            oicq.wlogin_sdk.request.Ticket ticket = wtloginHelper.GetLocalTicket(uin, QQ_APPID, 0x40);
            if (ticket != null) {
                // The age check uses the ticket's creation time, so a ticket older than 45 minutes
                // is refreshed rather than reused.
                if (isExpired(ticket._create_time)) {
                    Log.v(TAG, "ticket expired, get without pswd");
                    wtloginHelper.SetListener(wtloginListener);
                    // The refreshed signatures arrive asynchronously in
                    // wtloginListener.OnGetStWithoutPasswd.
                    wtloginHelper.GetStWithoutPasswd(uin, QQ_APPID, QQ_APPID, 1,
                            quickLoginParam.sigMap, quickLoginParam.userSigInfo);
                } else {
                    Log.v(TAG, "ticket ok, use last local");
                    // The stored signature is reported synchronously, so the callback fires before
                    // loginAuto returns.
                    WUserSigInfo localUserSig = wtloginHelper.GetLocalSig(uin, QQ_APPID);
                    onQQloginOk(localUserSig, uin);
                }
            } else {
                Log.v(TAG, "ticket is null, login failed");
                handleFail(false, -2, -1, "登录失败，请重新登录");
            }
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity; the result returns
     * asynchronously through WtLoginReceiver.
     */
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


    /**
     * Defaults fromLogin to true for the receiver, quick-login and local-ticket paths.
     */
    public void onQQloginOk(WUserSigInfo userSig, String thisuin) {
        onQQloginOk(userSig, thisuin, true);
    }

    public void onQQloginOk(WUserSigInfo userSig, String thisuin, boolean fromLogin) {
        uin = thisuin;

        spEditor.putString(KEY_LAST_QQ, uin);
        spEditor.commit();

        // When userSig is null, the TicketInfo fields keep whatever an earlier login stored, but
        // success is still reported.
        if (userSig != null && wtLoginInfo != null) {
            wtLoginInfo.a2 = WtloginHelper.GetTicketSig(userSig, 64);
            wtLoginInfo.originalA2 = wtLoginInfo.a2;
            wtLoginInfo.st = WtloginHelper.GetTicketSig(userSig, 128);
            wtLoginInfo.skey = WtloginHelper.GetTicketSig(userSig, 0x1000);
            String domain = "now.qq.com";
            // The pSkey is requested only for this one domain; a null ticket leaves the previous
            // pSkey in place.
            oicq.wlogin_sdk.request.Ticket ticket = wtloginHelper.GetPsKey(thisuin, QQ_APPID, new String[]{domain}, null);
            if (ticket != null) {
                wtLoginInfo.pSkey = ticket._pskey_map.get(domain);
            }
            wtLoginInfo.originalSkey = WtloginHelper.GetTicketSig(userSig, 0x1000);
            wtLoginInfo.stkey = WtloginHelper.GetTicketSigKey(userSig, 128);
            // openid and access_token are hex strings built from the key and the signature stored
            // under the same flag.
            wtLoginInfo.openid = HexUtils.bytesToHexString(WtloginHelper.GetTicketSigKey(userSig, 0x8000));

            wtLoginInfo.access_token = HexUtils.bytesToHexString(WtloginHelper.GetTicketSig(userSig, 0x8000));

            // Long.valueOf throws NumberFormatException for a uin that is not purely numeric.
            wtLoginInfo.originalQQ = Long.valueOf(thisuin);

            Log.w(TAG, "qq login ok");
        }

        if(upperOnPlatformLogin != null){
            upperOnPlatformLogin.onPlatformSucceed(wtLoginInfo);
        }

    }




    /**
     * Reports the failure with errorCode -1, keeping the given code and message.
     */
    public void onQQLoginFail(int error, String msg) {
        handleFail(false, error, -1, msg);
    }

    /**
     * Asks the helper to refresh picture data for the uin stored by the last login attempt,
     * passing a new empty WUserSigInfo.
     */
    public void refreshCode() {
        WUserSigInfo userSigInfo = new WUserSigInfo();
        wtloginHelper.RefreshPictureData(uin, userSigInfo);
    }

    /**
     * Forwards code, errorCode and errMsg only when init has set a callback; with no callback the
     * failure is dropped.
     */
    void handleFail(boolean doLogin, int code, int errorCode, String errMsg) {
        if (upperOnPlatformLogin != null) {
            upperOnPlatformLogin.onPlatformFail(code, errorCode, errMsg);
        }
    }



    /**
     * Reads the static QQ_APPID when called, so the value reflects the last constructed QQLogin;
     * QQLoginActivity.onActivityResult builds the same sigMap by hand.
     */
    public static WtloginHelper.QuickLoginParam getQuickLoginParam() {
        WtloginHelper.QuickLoginParam loginParam = new WtloginHelper.QuickLoginParam();
        loginParam.appid = QQ_APPID;
        loginParam.sigMap = 0x1090E0;
        return loginParam;
    }

    /**
     * The interval is 2,700,000 ms, which is 2700 s. For a ticket created at second 1,000,000, now
     * = 1,002,701 counts as expired and 1,002,700 as fresh. now = 999,999 also counts as expired,
     * because a clock earlier than the creation time is distrusted.
     */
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
