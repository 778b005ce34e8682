/*
 * Runs logins and fans their results out to listeners, over two paths. login(type, auto, listener)
 * drives QQLogin or WxLogin and tells each LoginCallback, then the caller. The IFalcoLoginService
 * calls (loginAuto, loginQuick, loginWithTickets) pass results through qqResult or wxResult into
 * succeed or fail. On success these store the TicketService, save the login type in the
 * "falco.login" preferences and notify LoginCallbacks, OnResult listeners, then the caller. onLoad
 * must come first, because every helper and prefs() needs mContext, and the static loginConfig
 * must be set before any QQ path or QQ install check.
 */
package com.tencent.falco.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.tencent.falco.base.IFalcoLoginService;
import com.tencent.falco.base.config.LoginConfig;
import com.tencent.falco.base.context.FalcoContext;
import com.tencent.falco.base.login.LoginCallback;
import com.tencent.falco.login.impl.wtlogin.OnPlatformLogin;
import com.tencent.falco.login.impl.wtlogin.TicketInfo;
import com.tencent.tauth.Tencent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The login service: runs the QQ and WeChat logins with the configured app ids, and tells every
 * login listener (APM, Beacon, crash report, use-case log) of each login. As IFalcoLoginService it
 * logs in through WtLogin (QQ) or WeChat and hands on the tickets; its OnResult listeners hear
 * those logins.
 */
public class LoginServiceComponent implements IFalcoLoginService {
    /**
     * Static and set from outside; wtLogin reads its app id when first building the helper, and
     * checkInstall reads it on every non-WX check.
     */
    public static LoginConfig loginConfig;

    /**
     * Copy-on-write, so a listener can be added or the list cleared while a notification loop is
     * iterating.
     */
    private final List<LoginCallback> mListeners = new CopyOnWriteArrayList<>();
    private Context mContext;
    private QQLogin mQQLogin;
    private WxLogin mWxLogin;
    /**
     * A different class from mQQLogin's QQLogin; only the IFalcoLoginService methods use this one.
     */
    private com.tencent.falco.login.impl.wtlogin.QQLogin mWtLogin;
    private final List<OnResult> mResultListeners = new CopyOnWriteArrayList<>();
    /**
     * Tickets of the latest success through succeed; null before any and after logout, and handed
     * as-is to queryTickets.
     */
    private TicketService mTickets;
    private static final String KEY_LAST_LOGIN_TYPE = "KEY_LAST_LOGIN_TYPE";

    @Override
    public void onLoad(FalcoContext context) {
        mContext = context.getApplicationContext();
    }

    @Override
    public void onUnload() {
        // Drops the listeners only; mTickets and the saved login type stay.
        mListeners.clear();
        mResultListeners.clear();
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
    public void login(com.tencent.falco.base.login.LoginType type, boolean auto, final LoginListener listener) {
        // Wraps the caller's listener so broadcast listeners hear first. This path leaves
        // mTickets, the saved type and mResultListeners untouched.
        LoginListener notifying = new LoginListener() {
            @Override
            public void onSucceed(com.tencent.falco.base.login.LoginInfo loginInfo) {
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
        // Any type other than QQ, null included, takes the WeChat branch.
        if (type == com.tencent.falco.base.login.LoginType.QQ) {
            if (mQQLogin == null) {
                mQQLogin = new QQLogin(mContext);
            }
            if (auto) {
                mQQLogin.loginAuto(notifying);
            } else {
                mQQLogin.loginAuth(notifying);
            }
        } else {
            if (auto) {
                wx().loginAuto(notifying);
            } else {
                wx().loginAuth(notifying);
            }
        }
    }

    /**
     * Created on first use and then reused, so every path shares one WxLogin.
     */
    private WxLogin wx() {
        if (mWxLogin == null) {
            mWxLogin = new WxLogin(mContext);
        }
        return mWxLogin;
    }

    /**
     * loginConfig is read only when the helper is first built; later changes to it do not reach an
     * existing mWtLogin.
     */
    private com.tencent.falco.login.impl.wtlogin.QQLogin wtLogin() {
        if (mWtLogin == null) {
            mWtLogin = new com.tencent.falco.login.impl.wtlogin.QQLogin(mContext, loginConfig.qq_openSDK_AppID);
        }
        return mWtLogin;
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences("falco.login", Context.MODE_PRIVATE);
    }

    @Override
    public void addLoginListener(OnResult onResult) {
        if (onResult != null) {
            mResultListeners.add(onResult);
        }
    }

    /**
     * Logs in again the way of the last login, from its saved session.
     */
    @Override
    public void loginAuto(OnResult onResult) {
        // Null means no success has been saved since the last logout, or ever.
        LoginType type = getLoginType();
        if (type == null) {
            fail(LoginCode.ERROR_LOCAL_TICKET_INVALID, "no last login", onResult);
        } else if (type == LoginType.QQ) {
            wtLogin().loginAuto(null, qqResult(onResult));
        } else {
            wx().loginAuto(wxResult(onResult));
        }
    }

    @Override
    public void loginQuick(LoginType loginType, OnResult onResult) {
        // QQ goes straight to the quick login with no install check; WX is checked for
        // installation first, then uses the authorising login.
        if (loginType == LoginType.QQ) {
            wtLogin().loginQuick(qqResult(onResult));
        } else if (!checkInstall(LoginType.WX)) {
            fail(LoginCode.ERROR_WX_NOT_INSTALLED, "WeChat is not installed", onResult);
        } else {
            wx().loginAuth(wxResult(onResult));
        }
    }

    @Override
    public void loginWithTickets(LoginType loginType, LoginTickets tickets, OnResult onResult) {
        // No platform call: the tickets are converted and success is reported at once, so with
        // start taken just now timeCostInMilliseconds comes out near 0.
        succeed(loginType, TicketService.fromTickets(loginType, tickets), SystemClock.elapsedRealtime(), onResult);
    }

    @Override
    public void queryTickets(OnQueryTickes onQueryTickes) {
        // Hands the callback whatever is stored, null included.
        onQueryTickes.onResult(mTickets);
    }

    @Override
    public void logout(OnLogout onLogout) {
        // Reads the saved type before it is removed below, to pick which platform session to end;
        // with no saved type, neither platform is called.
        LoginType type = getLoginType();
        if (type == LoginType.QQ) {
            wtLogin().logout();
        } else if (type == LoginType.WX) {
            wx().logout();
        }
        mTickets = null;
        // Synchronous commit, so a getLoginType right after logout already returns null; onLogout
        // is then told of success regardless.
        prefs().edit().remove(KEY_LAST_LOGIN_TYPE).commit();
        if (onLogout != null) {
            onLogout.onSucceed();
        }
    }

    @Override
    public boolean checkInstall(LoginType loginType) {
        if (loginType == LoginType.WX) {
            return wx().isWxInstalled();
        }
        // Every type that is not WX is checked as a QQ install.
        return Tencent.createInstance(loginConfig.qq_openSDK_AppID, mContext).isQQInstalled(mContext);
    }

    /**
     * The type of the last login, kept until logout; null when there is none.
     */
    @Override
    public LoginType getLoginType() {
        String type = prefs().getString(KEY_LAST_LOGIN_TYPE, null);
        // The stored string is a LoginType name written by succeed via type.name().
        return type == null ? null : LoginType.valueOf(type);
    }

    private OnPlatformLogin qqResult(final OnResult onResult) {
        // The start is taken when the callback is built, just before the platform call, so the
        // reported cost spans the platform round trip: start 1000 and success at 3500 give 2500
        // ms.
        final long start = SystemClock.elapsedRealtime();
        return new OnPlatformLogin() {
            @Override
            public void onPlatformSucceed(TicketInfo ticketInfo) {
                succeed(LoginType.QQ, TicketService.fromQQ(ticketInfo), start, onResult);
            }

            @Override
            public void onPlatformFail(int code, int errorCode, String errMsg) {
                // The platform's errorCode argument is dropped; only code and errMsg reach the
                // listeners.
                fail(code, errMsg, onResult);
            }
        };
    }

    private LoginListener wxResult(final OnResult onResult) {
        final long start = SystemClock.elapsedRealtime();
        return new LoginListener() {
            @Override
            public void onSucceed(com.tencent.falco.base.login.LoginInfo loginInfo) {
                succeed(LoginType.WX, TicketService.fromWx(loginInfo), start, onResult);
            }

            @Override
            public void onFail(int errorCode, String message) {
                fail(errorCode, message, onResult);
            }
        };
    }

    /**
     * Stores the tickets and type before notifying, so a listener calling queryTickets or
     * getLoginType already sees the new login. LoginCallbacks get an account whose id is the
     * ticket's openID, then OnResult listeners and finally the caller get the full LoginInfo.
     */
    private void succeed(LoginType type, TicketService tickets, long start, OnResult onResult) {
        mTickets = tickets;
        prefs().edit().putString(KEY_LAST_LOGIN_TYPE, type.name()).commit();
        LoginInfo info = new LoginInfo();
        info.ticketService = tickets;
        info.timeCostInMilliseconds = SystemClock.elapsedRealtime() - start;
        com.tencent.falco.base.login.LoginInfo account = new com.tencent.falco.base.login.LoginInfo();
        account.id = tickets.getOpenID();
        for (LoginCallback l : mListeners) {
            l.onSucceed(account);
        }
        for (OnResult l : mResultListeners) {
            l.onSucceed(info);
        }
        if (onResult != null) {
            onResult.onSucceed(info);
        }
    }

    /**
     * Same order as succeed (broadcast callbacks, OnResult listeners, caller) but changes no
     * stored state.
     */
    private void fail(int code, String message, OnResult onResult) {
        for (LoginCallback l : mListeners) {
            l.onFail(code, message);
        }
        for (OnResult l : mResultListeners) {
            l.onFail(code, message);
        }
        if (onResult != null) {
            onResult.onFail(code, message);
        }
    }
}
