package com.ralrotia.eggplant.im;

import android.app.Application;

import com.ralrotia.commonutils.log.Logger;
import com.ralrotia.eggplant.session.UserManager;
import com.tencent.imsdk.TIMCallBack;

/**
 * Connects the signed-in user to IM at start, through {@link IMManager}: a saved session logs in
 * with its user id and IM signature. Nobody signed in, or IM already logged in, does nothing.
 */
public class IMConnector {
    private static final String TAG = "IMConnector";
    private static final IMConnector instance = new IMConnector();

    public static IMConnector getInstance() {
        return instance;
    }

    public void init(Application application) {
        UserManager user = UserManager.getInstance();
        if (user.isLoggedOut() || IMManager.isLoggedIn()) {
            return;
        }
        IMManager.login2(String.valueOf(user.userId), user.userInfo.imSig, new TIMCallBack() {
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
