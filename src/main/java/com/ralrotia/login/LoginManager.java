/*
 * Holds shared credentials and a context for third-party login, and routes a login request to a
 * WeChat or QQ handler. Each handler is created and initialised lazily on its first request. The
 * single instance is built the first time getInstance is called, through the holder class.
 */
package com.ralrotia.login;

import android.content.Context;

import com.ralrotia.login.QQ.QQLogin;
import com.ralrotia.login.weixin.WXLogin;

public class LoginManager {
    /**
     * Read by WXEntryBaseActivity as the app id for the WeChat API.
     */
    public String appId;
    public String appKey;
    public Context context;

    public enum LoginType{
        WX_LOGIN,
        QQ_LOGIN
    }
    private WXLogin wxLogin;
    private QQLogin qqLogin;

    /**
     * Null until a WeChat login has been requested through doLogin.
     */
    public WXLogin getWxLogin() {
        return wxLogin;
    }

    private LoginManager() {
    }

    public void doLogin(LoginType type, LoginCallback callback) {

        // Any other type, including null, does nothing, and the callback is never called.
        if (LoginType.QQ_LOGIN == type) {
            if (qqLogin == null) {
                initQqLogin();
            }
            if (qqLogin != null) {
                qqLogin.doLogin(callback);
            }
        } else if( LoginType.WX_LOGIN == type) {
            if (wxLogin == null) {
                initWxLogin();
            }
            if (wxLogin != null) {
                wxLogin.doLogin(callback);
            }
        }
    }

    private void initWxLogin() {
        wxLogin = new WXLogin();
        wxLogin.init();
    }

    private void initQqLogin() {
        qqLogin = new QQLogin();
        qqLogin.init();
    }

    public static final LoginManager getInstance() {
        return InstanceHolder.INSTANCE;
    }
    /**
     * The holder class loads only on the first getInstance call, which creates the instance once.
     */
    private static class InstanceHolder {
        private static final LoginManager INSTANCE = new LoginManager();
    }
}
