/*
 * Drives WeChat sign-in in three ways: an interactive authorization request, an automatic sign-in
 * from tokens kept in private SharedPreferences, and a token refresh. Results of the interactive
 * flow arrive as broadcasts on the receiver registered in the constructor. From there they either
 * go to a customized callback that exchanges the code for tokens, or are parsed from raw JSON.
 * Both paths report to the LoginListener set by the latest loginAuth or loginAuto call, and they
 * store the open ID, tokens, timestamp and expiry for later loginAuto calls. The static
 * usingCustomizedAuthLogin flag is shared by every instance and is set by
 * setCustomizedLoginCallback.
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
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.tencent.falco.base.login.LoginCallback;
import com.tencent.falco.base.login.LoginInfo;
import com.tencent.falco.base.login.LoginInfoCallback;
import com.tencent.falco.base.login.LoginType;
import com.tencent.falco.base.login.WxCustomizedLoginCallback;
import com.tencent.falco.login.impl.LoginConstants;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONObject;

public class WxLogin {
    public static final String WX_ACCESS_TOKEN = "login.wx.access.token";
    public static final String WX_REFRESH_TOKEN = "login.wx.refresh.token";
    public static final String WX_ACCESS_TOKEN_LAST_UPDATE = "login.wx.last.update.access.token";
    public static final String WX_REFRESH_TOKEN_LAST_UPDATE = "login.wx.last.refresh.token.update";
    public static final String WX_ACCESS_TOKEN_EXPIRE = "login.wx.access.token.expire";
    public static final String WX_OPEN_ID = "login.wx.open.id";
    public static final String WX_CUSTOMIZED_LOGIN = "WX_CUSTOMIZED_LOGIN";
    public static final String LAST_RAW_INFO = "LAST_RAW_INFO";
    /**
     * Static, so one instance's setCustomizedLoginCallback changes which branch the receiver takes
     * for every WxLogin in the process.
     */
    public static boolean usingCustomizedAuthLogin = false;
    private Context context;
    /**
     * Replaced by each loginAuth or loginAuto call, and used without a null check. One of those
     * calls must set it before a broadcast or refresh result arrives.
     */
    private LoginListener wxLoginCallback;
    private IWXAPI mWxApi;
    private WxCustomizedLoginCallback customizedLoginCallback;
    private SharedPreferences sharedPreferences;
    /**
     * 1000 ms × 2,332,800 s = 2,332,800,000 ms, which is 27 days of 86,400 s; the 1000L keeps the
     * product in long range.
     */
    final long MAX_REFERSH_TOKEN_INTERVAL = 1000L * 2332800;//27day

    Logger log = LoggerFactory.getLogger("falco.login.wx");

    public WxLogin( Context context ) {
        this.context = context;
        if (Build.VERSION.SDK_INT >= 33) {
            // Field initializers run before the constructor body, so the receiver is already
            // non-null here. RECEIVER_NOT_EXPORTED limits delivery to this app's own broadcasts.
            context.registerReceiver( receiver, new IntentFilter("falco.login.wx.code"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Before API 33 only senders holding this app's signature permission reach the receiver.
            context.registerReceiver( receiver, new IntentFilter("falco.login.wx.code"), context.getPackageName() + LoginConstants.LOGIN_RESULT_PERMISSION, null);
        }
        // loginAuth registers the same configured app ID again before each request.
        mWxApi = WXAPIFactory.createWXAPI(context, LoginServiceComponent.loginConfig.wx_AppID, true);
        sharedPreferences = context.getSharedPreferences("falco.login", Context.MODE_PRIVATE);
    }

    private void handleCustomizedLoginResult( final String openID, final String accessToken, final String refreshToken, final int expireIn ){
        if( TextUtils.isEmpty(openID) || TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(refreshToken)){
            new Handler(Looper.getMainLooper()).post( new Runnable() {
                @Override
                public void run() {
                    wxLoginCallback.onFail(5, "无效的登陆票据");
                }
            });
            return;
        }
        final LoginInfo loginInfo = new LoginInfo();
        loginInfo.loginType = LoginType.Weixin;
        loginInfo.openID = openID;
        loginInfo.id = openID;
        loginInfo.accessToken = accessToken;
        loginInfo.refreshToken = refreshToken;
        loginInfo.expireIn = expireIn;
        new Handler(Looper.getMainLooper()).post( new Runnable() {
            @Override
            public void run() {
                wxLoginCallback.onSucceed(loginInfo);
            }
        });
        // Writes WX_CUSTOMIZED_LOGIN as true, so a later loginAuto replays through this overload.
        // LAST_RAW_INFO is left as it was.
        sharedPreferences.edit().putString(WX_OPEN_ID,openID)
                .putString(WX_ACCESS_TOKEN, accessToken)
                .putString(WX_REFRESH_TOKEN, refreshToken)
                .putLong(WX_ACCESS_TOKEN_LAST_UPDATE, System.currentTimeMillis())
                .putInt(WX_ACCESS_TOKEN_EXPIRE, expireIn)
                .putBoolean( WX_CUSTOMIZED_LOGIN, true )
                .commit();
    }

    /**
     * The four keys are required; any missing key or parse error is reported as code -100 with the
     * exception message, and null is returned. Unlike the other overload, this one calls the
     * listener synchronously on the current thread and stores nothing, so callers persist the
     * returned info. The whole JSON is kept as rawUserInfoObject so loginAuto can replay it.
     */
    private LoginInfo handleCustomizedLoginResult( String json ){
        try {
            JSONObject jsonObject = new JSONObject(json);
            final LoginInfo loginInfo = new LoginInfo();
            loginInfo.loginType = LoginType.Weixin;
            loginInfo.openID = jsonObject.getString("openid");
            loginInfo.id = loginInfo.openID;
            loginInfo.accessToken = jsonObject.getString("access_token");
            loginInfo.refreshToken = jsonObject.getString("refresh_token");
            loginInfo.expireIn = jsonObject.getInt("expires_in");
            loginInfo.rawUserInfoObject = json;
            wxLoginCallback.onSucceed(loginInfo);
            return loginInfo;
        }catch(Exception e){
            wxLoginCallback.onFail(-100, e.getMessage());
            return null;
        }
    }

    /**
     * 微信登陆授权
     */
    public void loginAuth( LoginListener wxLoginCallback ) {
        // Returns before storing the listener, so only the toast tells the user that WeChat is
        // missing.
        if( !this.isWxInstalled() ){
            Toast.makeText( context, "请先安装微信", Toast.LENGTH_LONG ).show();
            return;
        }
        this.wxLoginCallback = wxLoginCallback;
        mWxApi.registerApp(LoginServiceComponent.loginConfig.wx_AppID);
        // The placeholder ID routes login through WxProxyActivity, which rebroadcasts the helper
        // tool's result to the receiver below.
        if( "WX_DEMO_APP_ID".equals( LoginServiceComponent.loginConfig.wx_AppID ) ) {
            log.warn("工程设置的是demo 微信appid，使用辅助工具进行登陆");
            Intent intent = new Intent( context, WxProxyActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }else{
            // The outcome comes back later through the receiver registered in the constructor, not
            // as a return value.
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "none";
            mWxApi.sendReq(req);
        }
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing errCode defaults to 0 and is treated as success.
            int error_code = intent.getIntExtra("errCode", 0);
            if (error_code == 0) {
                // Customized mode hands the authorization code to the app's callback, which
                // exchanges it and feeds the tokens back. If no callback is set, the broadcast is
                // dropped and the listener never hears back.
                if (usingCustomizedAuthLogin) {
                    if (customizedLoginCallback != null) {
                        customizedLoginCallback.onGetCode(intent.getStringExtra("code"), new LoginInfoCallback() {
                            @Override
                            public void onGetLoginInfo(String openID, String accessToken, String refreshToken,
                                                       int expireIn) {
                                handleCustomizedLoginResult(openID, accessToken, refreshToken, expireIn);
                            }
                        });
                    }
                } else {
                    // Default mode expects the token JSON already in the "raw" extra. Success is
                    // stored with WX_CUSTOMIZED_LOGIN false, so loginAuto replays the JSON.
                    String raw = intent.getStringExtra("raw");
                    LoginInfo loginInfo = handleCustomizedLoginResult(raw);
                    if (loginInfo != null) {
                        sharedPreferences.edit().putString(WX_OPEN_ID, loginInfo.openID)
                                .putString(WX_ACCESS_TOKEN, loginInfo.accessToken)
                                .putString(WX_REFRESH_TOKEN, loginInfo.refreshToken)
                                .putLong(WX_ACCESS_TOKEN_LAST_UPDATE, System.currentTimeMillis())
                                .putInt(WX_ACCESS_TOKEN_EXPIRE, loginInfo.expireIn)
                                .putString(LAST_RAW_INFO, loginInfo.rawUserInfoObject)
                                .putBoolean(WX_CUSTOMIZED_LOGIN, false)
                                .commit();
                    }
                }
            }else{
                // -2 is mapped to code 1 with a cancel message; any other nonzero code passes
                // through with the "msg" extra.
                if( error_code == -2){
                    wxLoginCallback.onFail( 1, "已取消登录");
                }else {
                    wxLoginCallback.onFail(error_code, intent.getStringExtra("msg"));
                }
            }
        }
    };

    /**
     * A null argument clears the callback. A non-null callback that is not a
     * WxCustomizedLoginCallback leaves the previous one in place. The static flag then mirrors
     * whether a callback remains.
     */
    public void setCustomizedLoginCallback(LoginCallback callback) {
        if( callback == null ){
            this.customizedLoginCallback = null;
        }
        if( callback instanceof WxCustomizedLoginCallback){
            this.customizedLoginCallback = (WxCustomizedLoginCallback) callback;
        }
        usingCustomizedAuthLogin = this.customizedLoginCallback != null;
    }

    /**
     * Missing ID or tokens fail with code 3, and an expired token goes through refreshToken.
     * Otherwise the stored values are reported through the overload that matches the stored flag.
     */
    public void loginAuto( LoginListener wxLoginCallback ){
        this.wxLoginCallback = wxLoginCallback;
        String rawUserInfo = sharedPreferences.getString(LAST_RAW_INFO, "");
        String openID = sharedPreferences.getString(WX_OPEN_ID, "");
        String accessToken = sharedPreferences.getString(WX_ACCESS_TOKEN, "");
        String refreshToken = sharedPreferences.getString(WX_REFRESH_TOKEN, "");
        long lastAccessToken = sharedPreferences.getLong(WX_ACCESS_TOKEN_LAST_UPDATE, 0);
        int expire = sharedPreferences.getInt(WX_ACCESS_TOKEN_EXPIRE, 7200);
        boolean usingCustomizedLogin = sharedPreferences.getBoolean(WX_CUSTOMIZED_LOGIN, false);
        // A stored 0 would make the threshold (0-300)*1000 = -300,000 ms, so every token would
        // count as expired; it falls back to 7200 seconds instead.
        expire = expire == 0 ? 7200 : expire;
        if( TextUtils.isEmpty(openID) || TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(refreshToken)){
            this.wxLoginCallback.onFail( 3, "无上次登陆信息");
        }else if( tokenExpired( lastAccessToken, expire ) ){
            log.info("票据已过期，需要续期 {}", lastAccessToken );
            refreshToken( refreshToken, lastAccessToken, usingCustomizedLogin );
        }else {
            log.info("微信顺利自动登陆");
            if( usingCustomizedLogin ){
                handleCustomizedLoginResult(openID, accessToken, refreshToken, expire);
            }else {
                handleCustomizedLoginResult(rawUserInfo);
            }
        }

    }

    boolean isWxInstalled(){
        if( !mWxApi.isWXAppInstalled()){
            return false;
        }
        return true;
    }

    /**
     * Counts a token as expired 300 seconds early. With expire 7200 the limit is 6,900,000 ms, so
     * 6,900,001 ms after lastUpdate is expired. A lastUpdate of 0 (never stored) always counts as
     * expired.
     */
    private boolean tokenExpired( long lastUpdate, int expire ){
        long cur = System.currentTimeMillis()-lastUpdate;
        return  cur > (expire-300)*1000;
    }

    /**
     * Fails with code 4 once 27 days have passed since the last access-token update. In customized
     * mode the customized callback is tried first, then an AutoLoginListener, and otherwise it
     * fails with code 4. Their results go through the posting overload, which stores them. Default
     * mode calls the WeChat refresh endpoint directly.
     */
    private void refreshToken( String refreshToken, long lastAccessTokenUpdate, boolean usingCustomizedLogin ) {
        if( System.currentTimeMillis() - lastAccessTokenUpdate >= MAX_REFERSH_TOKEN_INTERVAL ){
            wxLoginCallback.onFail( 4, "自动登录票据已失效");
            return;
        }
        if( usingCustomizedLogin ){
            if( customizedLoginCallback != null ) {
                customizedLoginCallback.onRefresh(LoginServiceComponent.loginConfig.wx_AppID, refreshToken, new LoginInfoCallback() {
                    @Override
                    public void onGetLoginInfo(String openID, String accessToken, String refreshToken, int expireIn) {
                        handleCustomizedLoginResult(openID, accessToken, refreshToken, expireIn);
                    }
                });
            }else if( wxLoginCallback instanceof AutoLoginListener){
                ((AutoLoginListener)wxLoginCallback).onRefresh( LoginType.Weixin, LoginServiceComponent.loginConfig.wx_AppID, refreshToken, new LoginInfoCallback() {
                    @Override
                    public void onGetLoginInfo(String openID, String accessToken, String refreshToken, int expireIn) {
                        handleCustomizedLoginResult(openID, accessToken, refreshToken, expireIn);
                    }
                });
            }else {
                wxLoginCallback.onFail( 4, "自动登录票据已失效");
            }
        }else {
            String refreshTokenUrl = String.format("https://api.weixin.qq.com/sns/oauth2/refresh_token?appid=%s&grant_type=refresh_token&refresh_token=%s",
                    LoginServiceComponent.loginConfig.wx_AppID, refreshToken);
            // NetworkHandler uses Handler's no-argument constructor, which binds it to the calling
            // thread's Looper, so loginAuto must run on a thread that has one. handleMessage acts
            // only on what == 3.
            NetworkUtil.sendWxAPI(new NetworkHandler(), refreshTokenUrl, 3);
        }
    }

    /**
     * Blanking only the open ID makes loginAuto fail with code 3; the tokens stay stored.
     */
    public void logout(){
        sharedPreferences.edit().putString(WX_OPEN_ID, "").commit();
    }

    /**
     * Leaves the static usingCustomizedAuthLogin flag unchanged.
     */
    public void clearCallbacks() {
        this.customizedLoginCallback = null;
    }

    /**
     * Parses the refresh reply through the JSON overload, which reports to the listener, then
     * stores the new tokens and raw JSON. WX_CUSTOMIZED_LOGIN is not rewritten and keeps its
     * stored value.
     */
    private class NetworkHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if( msg.what == 3 ){
                log.info("刷新票据回包" );
                String result = msg.getData().getString( "result" );
                final LoginInfo loginInfo = handleCustomizedLoginResult( result );
                if( loginInfo != null ){
                    sharedPreferences.edit().putString(WX_OPEN_ID,loginInfo.openID)
                            .putString(WX_ACCESS_TOKEN, loginInfo.accessToken)
                            .putString(WX_REFRESH_TOKEN, loginInfo.refreshToken)
                            .putLong(WX_ACCESS_TOKEN_LAST_UPDATE, System.currentTimeMillis())
                            .putInt(WX_ACCESS_TOKEN_EXPIRE, loginInfo.expireIn)
                            .putString(LAST_RAW_INFO, loginInfo.rawUserInfoObject)
                            .commit();
                }
            }
        }
    }


}
