package com.tencent.falco.login;

import android.content.Context;

import com.tencent.falco.base.config.LoginConfig;
import com.tencent.falco.base.context.FalcoContext;
import com.tencent.falco.base.login.ILoginService;
import com.tencent.falco.base.login.LoginCallback;
import com.tencent.falco.base.login.LoginInfo;
import com.tencent.falco.base.login.LoginType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The login service: runs the QQ and WeChat logins with the configured app ids, and tells every
 * login listener (APM, Beacon, crash report, use-case log) of each login.
 */
public class LoginServiceComponent implements ILoginService {
    public static LoginConfig loginConfig;

    private final List<LoginCallback> mListeners = new CopyOnWriteArrayList<>();
    private Context mContext;
    private QQLogin mQQLogin;
    private WxLogin mWxLogin;

    @Override
    public void onLoad(FalcoContext context) {
        mContext = context.getApplicationContext();
    }

    @Override
    public void onUnload() {
        mListeners.clear();
    }

    @Override
    public void addLoginListener(LoginCallback callback) {
        if (callback != null) {
            mListeners.add(callback);
        }
    }

    /**
     * Logs in with QQ or WeChat: auto uses the saved session, else the user authorises.
     */
    public void login(LoginType type, boolean auto, final LoginListener listener) {
        LoginListener notifying = new LoginListener() {
            @Override
            public void onSucceed(LoginInfo loginInfo) {
                for (LoginCallback l : mListeners) {
                    l.onSucceed(loginInfo);
                }
                if (listener != null) {
                    listener.onSucceed(loginInfo);
                }
            }

            @Override
            public void onFail(int errorCode, String message) {
                for (LoginCallback l : mListeners) {
                    l.onFail(errorCode, message);
                }
                if (listener != null) {
                    listener.onFail(errorCode, message);
                }
            }
        };
        if (type == LoginType.QQ) {
            if (mQQLogin == null) {
                mQQLogin = new QQLogin(mContext);
            }
            if (auto) {
                mQQLogin.loginAuto(notifying);
            } else {
                mQQLogin.loginAuth(notifying);
            }
        } else {
            if (mWxLogin == null) {
                mWxLogin = new WxLogin(mContext);
            }
            if (auto) {
                mWxLogin.loginAuto(notifying);
            } else {
                mWxLogin.loginAuth(notifying);
            }
        }
    }
}
