package com.ralrotia.eggplant.userRegister.auth;

import android.app.Activity;

import com.ralrotia.commonutils.AppContext;
import com.ralrotia.commonutils.UserPreferences;
import com.ralrotia.eggplant.mineTab.UserInfoService;
import com.ralrotia.eggplant.session.UserManager;

/**
 * Registers the signed-in account with WeChat for a scene that needs it (the love fund page, chat):
 * a WeChat authorization whose code the server binds to the account. Once bound, or when the
 * account signed in with WeChat, it is asked again only when forced.
 */
public class UserRegisterManager {
    private static final String KEY_WX_BOUND = "WX_BOUND_";

    public enum RegisterScene {
        CHAT, LOVE_FUND
    }

    public void register(RegisterScene scene, boolean force) {
        start(AppContext.getCurrentActivity(), force);
    }

    public void start(Activity activity, boolean force) {
        UserManager session = UserManager.getInstance();
        String key = KEY_WX_BOUND + session.userId;
        if (session.isLoggedOut() || (!force && (session.userInfo.loginType == 2
                || UserPreferences.getInstance().getUserPreferences().getBoolean(key, false)))) {
            return;
        }
        UserInfoService.loginWithWechat(new UserInfoService.WxOpenIdCallback() {
            @Override
            public void onSuccess() {
                UserPreferences.getInstance().getUserPreferences().edit().putBoolean(key, true).apply();
            }

            @Override
            public void onFailure(String msg) {
            }
        });
    }
}
