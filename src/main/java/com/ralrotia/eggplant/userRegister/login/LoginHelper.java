/*
 * Starts each kind of login and hands its outcome to the callback given most recently. Each entry
 * point stores its callback in current, and every server result, error and navigation is passed on
 * only while that callback is still current, so a newer login or reset silently drops older
 * results. A successful server login goes through onServerLogin, which saves the session in
 * UserManager, records the method, and either reports a new account or refreshes the profile
 * before navigating.
 */
package com.ralrotia.eggplant.userRegister.login;

import android.app.Activity;

import com.google.common.base.Strings;
import com.ralrotia.commonutils.PrefsManager;
import com.ralrotia.eggplant.session.LoginApi;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.eggplant.userRegister.LoginActivity;
import com.ralrotia.eggplant.userRegister.register.QuickLoginManager;
import com.ralrotia.eggplant.userRegister.register.RegisterSession;
import com.ralrotia.eggplant.userRegister.login.carrier.ProtocolCallback;
import com.ralrotia.login.LoginInfo;
import com.ralrotia.login.LoginManager;

/**
 * The logins of the login selection page: QQ or WeChat authorization, the carrier one-tap login,
 * and phone number with SMS code; each ends in a server login whose session UserManager keeps.
 * A new account gets onLoginResult(true, nickname, avatar); a known one gets onNavigate once its
 * profile has been fetched. The method is kept under LoginActivity.LOGIN_METHOD (0 phone, 1 QQ,
 * 2 WeChat, 3 one-tap). After reset, results of the logins started before are dropped.
 */
public class LoginHelper {

    public interface LoginCallback {
        void onLoginResult(boolean success, String nickname, String avatar);

        void onLoginError(int errorCode, String errorMsg);

        void onNavigate(boolean needsUserInfo);

        /**
         * The one-tap login is not available: the host asks for number and code instead.
         */
        default void onNeedAccountLogin() {
        }
    }

    /**
     * Used to bring carrier results and the profile refresh back onto the main thread.
     */
    private final Activity activity;
    private ProtocolCallback protocolCallback;
    /**
     * The only callback whose results are delivered; null after reset.
     */
    private LoginCallback current;

    public LoginHelper(Activity activity) {
        this.activity = activity;
    }

    public void setProtocolCallback(ProtocolCallback protocolCallback) {
        this.protocolCallback = protocolCallback;
    }

    public void reset() {
        current = null;
    }

    public void loginByType(LoginManager.LoginType type, LoginCallback callback) {
        // Setting current before starting makes anything still running from an earlier call stale.
        current = callback;
        UserManager.getInstance().initLoginManager(type, new com.ralrotia.login.LoginCallback() {
            @Override
            public void onSuccess(LoginInfo info) {
                // QQ signs in with its open id and access token and keeps the nickname and avatar
                // from the SDK; the other type needs an authorization code and takes its profile
                // from the server.
                if (type == LoginManager.LoginType.QQ_LOGIN) {
                    LoginApi.loginWithOAuth(1, "", info.openId, info.accessToken,
                            serverCallback(callback, 1, "", info.openId, info.nickname, info.figureUrl));
                } else if (Strings.isNullOrEmpty(info.code)) {
                    deliverError(callback, -1, "auth code is null");
                } else {
                    LoginApi.loginWithOAuth(0, info.code, "", "", serverCallback(callback, 2, "", null, null, null));
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                deliverError(callback, code, msg);
            }
        });
    }

    public void loginByMobile(LoginCallback callback) {
        current = callback;
        // With verification off, the one-tap login is skipped and the host goes straight to number
        // and code.
        if (!RegisterSession.getInstance().isVerifyEnabled()) {
            callback.onNeedAccountLogin();
            return;
        }
        QuickLoginManager quickLogin = new QuickLoginManager();
        quickLogin.init(success -> activity.runOnUiThread(() -> {
            if (!success) {
                if (callback == current) {
                    callback.onNeedAccountLogin();
                }
                return;
            }
            quickLogin.loginAuth(new QuickLoginManager.LoginResultListener() {
                @Override
                public void onResult(int code, String token, String operator) {
                    // Any non-zero carrier code falls back to number and code login instead of
                    // showing an error.
                    if (code != 0) {
                        if (callback == current) {
                            callback.onNeedAccountLogin();
                        }
                        return;
                    }
                    if (protocolCallback != null) {
                        protocolCallback.onOperatorResult(true, operator);
                    }
                    LoginApi.verifyLoginToken(token, operator, new LoginApi.LoginTokenCallback() {
                        @Override
                        public void onSuccess(boolean firstLogin, long uid, String sKey, String imSig, long expireTime, String phoneNo) {
                            // The server returns the phone number behind the token; method 3 marks
                            // the one-tap login.
                            onServerLogin(callback, firstLogin, phoneNo, uid, sKey, imSig, expireTime, 3, null, null, null);
                        }

                        @Override
                        public void onFailure(int errorCode, String errorMessage) {
                            deliverError(callback, errorCode, errorMessage);
                        }
                    });
                }

                @Override
                public void onCancel() {
                    // A cancelled one-tap screen is reported as error -1 with "cancel".
                    deliverError(callback, -1, "cancel");
                }
            });
        }));
    }

    /**
     * number and password are the phone number and its SMS code.
     */
    public void loginWithAccount(String number, String password, LoginCallback callback) {
        current = callback;
        LoginApi.loginWithVcode(number, password, serverCallback(callback, 0, number, null, null, null));
    }

    private LoginApi.LoginCallback serverCallback(LoginCallback callback, int method, String phone,
                                                  String openId, String nickname, String avatar) {
        // Bridges the server result to onServerLogin, keeping the method, phone and profile values
        // fixed when the login started.
        return new LoginApi.LoginCallback() {
            @Override
            public void onSuccess(boolean firstLogin, long uid, String sKey, String imSig, long expireTime,
                                  String oauthOpenId, String oauthName, String oauthIcon) {
                // QQ brings its own open id and profile; WeChat's come from the server.
                onServerLogin(callback, firstLogin, phone, uid, sKey, imSig, expireTime, method,
                        openId != null ? openId : oauthOpenId,
                        nickname != null ? nickname : oauthName,
                        avatar != null ? avatar : oauthIcon);
            }

            @Override
            public void onError(String error) {
                // Server errors carry no code of their own, so they are reported as -1.
                deliverError(callback, -1, error);
            }
        };
    }

    private void onServerLogin(LoginCallback callback, boolean firstLogin, String phone, long uid, String sKey,
                               String imSig, long expireTime, int method, String openId, String nickname, String avatar) {
        // Drops results of a login that reset or a newer login has replaced.
        if (callback != current) {
            return;
        }
        // A uid of 0 or less or an empty session key is not a session, even when the server call
        // succeeded.
        if (uid <= 0 || Strings.isNullOrEmpty(sKey)) {
            deliverError(callback, -1, "login failed");
            return;
        }
        // The one-tap login (3) is a phone login for the session.
        UserManager.getInstance().saveLoginData(firstLogin, phone, uid, sKey, imSig, expireTime,
                method == 3 ? 0 : method, openId);
        // commit writes synchronously, so the method is stored before the host moves on; here 3 is
        // kept even though the session saved 0.
        PrefsManager.getInstance().getPrefs().edit().putInt(LoginActivity.LOGIN_METHOD, method).commit();
        // A new account goes on with the nickname and avatar gathered at login, which may be null.
        if (firstLogin) {
            callback.onLoginResult(true, nickname, avatar);
            return;
        }
        // A known account first refreshes its profile; onNavigate follows whether or not the
        // refresh worked, asking for more info while the profile is incomplete.
        UserManager.getInstance().refresh(success -> activity.runOnUiThread(() -> {
            if (callback == current) {
                callback.onNavigate(!UserManager.getInstance().isUserInfoComplete());
            }
        }));
    }

    /**
     * Every failure path goes through here, so stale callbacks never see errors either.
     */
    private void deliverError(LoginCallback callback, int code, String msg) {
        if (callback == current) {
            callback.onLoginError(code, msg);
        }
    }
}
