package com.ralrotia.eggplant.im;

import android.app.Application;

import com.ralrotia.commonutils.log.Logger;
import com.ralrotia.eggplant.session.UserManager;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMManager;

/**
 * Connects the signed-in user to IM at start and at each sign-in, through {@link IMManager}: the
 * session logs in with its user id and IM signature. Nobody signed in, or IM already logged in as
 * that user, does nothing.
 */
public class IMConnector {
    private static final String TAG = "IMConnector";
    private static final IMConnector instance = new IMConnector();

    public static IMConnector getInstance() {
        return instance;
    }

    public void init(Application application) {
        UserManager user = UserManager.getInstance();
        if (user.isLoggedOut() || String.valueOf(user.userId).equals(TIMManager.getInstance().getLoginUser())) {
            return;
        }
        IMManager.login(String.valueOf(user.userId), user.userInfo.imSig, new TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
                Logger.error(TAG, "IM login failed: " + code + " " + desc);
            }

            @Override
            public void onSuccess() {
                Logger.info(TAG, "IM login succeeded");
            }
        });
    }
}
