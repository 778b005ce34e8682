/*
 * Guards a flow on phone binding: create a guard, set a callback, then call start. If the current
 * user needs binding, start opens UserPhoneBindActivity; otherwise it reports 0 at once. The
 * callback is static, so one pending callback is shared process-wide, and notifyResult delivers
 * and clears it.
 */
package com.ralrotia.eggplant.userRegister;

import android.app.Activity;
import android.content.Intent;

import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.session.UserManager;

public class PhoneBindGuard {

    private Activity activity;
    private boolean pending;
    /**
     * Static, so shared by all guards until notifyResult fires and clears it.
     */
    private static BindResultCallback callback;

    public interface BindResultCallback {

        void onResult(int result);
    }

    private PhoneBindGuard(Activity activity) {
        this.activity = activity;
    }

    public static boolean needsPhoneBind() {
        //已有用户信息，已经完成手机绑定--》不做拦截
        UserInfo userInfo = UserManager.getInstance().userInfo;
        // Users with loginType 0 are never intercepted. Any other type needs binding unless
        // phoneBound is 1.
        if (userInfo.loginType != 0) {
            // For example, loginType 2 with phoneBound 0 returns true.
            return userInfo.phoneBound != 1;
        }

        return false;
    }

    public static PhoneBindGuard create(Activity activity) {
        return new PhoneBindGuard(activity);
    }

    static void notifyResult(int result) {
        if (callback != null) {
            callback.onResult(result);
            // Cleared after firing, so each registered callback runs at most once.
            callback = null;
        }
    }

    public PhoneBindGuard setCallback(BindResultCallback callback) {
        // While another callback is pending, the new one is dropped and pending stays false, so
        // this guard's start() does nothing.
        if (this.callback == null) {
            this.callback = callback;
            pending = true;
        }

        return this;
    }

    public void start() {
        if (!pending || activity == null) {
            return;
        }

        if (needsPhoneBind()) {
            Intent intent = new Intent();
            intent.setClass(activity, UserPhoneBindActivity.class);
            activity.startActivity(intent);
        } else {
            // 0 is reported when no binding is needed.
            notifyResult(0);
        }
    }
}
