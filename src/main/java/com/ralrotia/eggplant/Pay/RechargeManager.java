/*
 * Wraps the MidasPay SDK in a singleton. The first getInstance call initialises the SDK with the
 * current activity and with parameters built from the logged-in user. recharge then launches one
 * payment for a coin amount, and the caller's callback goes straight to the SDK. Both calls rely
 * on AppContext's current activity and on UserManager holding a user.
 */
package com.ralrotia.eggplant.Pay;

import com.ralrotia.commonutils.AppContext;
import com.ralrotia.eggplant.debug.DebugSettings;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.pay.MidasPay;
import com.ralrotia.pay.PayCallback;
import com.ralrotia.pay.PayParams;

public class RechargeManager {

    private int amount;
    private PayCallback callback;

    /**
     * Static and only ever set to true, never cleared, once debug logging is enabled.
     */
    private static boolean debugMode;

    private RechargeManager() {
        initSdk();
    }

    public final static RechargeManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void initSdk() {
        PayParams params = buildParams();
        if (DebugSettings.getInstance().debugLogging) {
            debugMode = true;
        }
        // Parameters are built before the SDK starts, so a user must already be in UserManager
        // when the singleton is created.
        MidasPay.initSdk(AppContext.getCurrentActivity(), debugMode, false, params);
    }

    /**
     * Package-private, so only classes in this package, such as RechargeDialog, can start a
     * payment.
     */
    void recharge(int amount, PayCallback callback) {
        // Clears the previous request's fields before storing the new ones; the SDK itself
        // receives the callback directly.
        reset();
        this.callback = callback;
        this.amount = amount;
        MidasPay.launchPay(AppContext.getCurrentActivity(), amount, buildParams(), callback);
    }


    private void reset() {
        callback = null;
        amount = 0;
    }

    private PayParams buildParams() {
        // Dereferences userInfo for userId, so this needs UserManager to hold a user.
        UserInfo _userInfo = UserManager.getInstance().userInfo;
        PayParams params = new PayParams();
        params.appId = "YOUR_APP_ID";
        params.openId = String.valueOf(_userInfo.userId);
        params.openKey = "eggplant";
        params.sessionId = "hy_gameid";
        params.sessionType = "st_dummy";
        params.pf = "eggplant_m_tel-2019-android";
        params.pfKey = "pfKey";
        return params;
    }

    private static class InstanceHolder {
        private static final RechargeManager INSTANCE = new RechargeManager();
    }
}
