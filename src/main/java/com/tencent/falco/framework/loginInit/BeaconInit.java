/*
 * Adds a login listener, only when a beacon service exists at init time, that sets the beacon uid
 * to the user id after each successful login; failed logins do nothing.
 */
package com.tencent.falco.framework.loginInit;

import com.tencent.falco.base.IBeaconService;
import com.tencent.falco.base.login.ILoginService;
import com.tencent.falco.base.login.LoginCallback;
import com.tencent.falco.base.login.LoginInfo;
import com.tencent.falco.framework.Falco;

/**
 * beacon初始化组件，登录成功后设置uid
 */

public class BeaconInit {
    public static void init() {
        if (Falco.getService(IBeaconService.class) != null) {
            Falco.getService(ILoginService.class).addLoginListener(new LoginCallback() {
                @Override
                public void onSucceed(LoginInfo loginInfo) {
                    // The service is fetched anew on each login rather than captured at init.
                    Falco.getService(IBeaconService.class).setUid(loginInfo.id);
                }

                @Override
                public void onFail(int loginError, String desc) {
                }
            });
        }
    }
}
