/*
 * Adds a login listener at init time that passes the user id to the crash report service and to
 * the RQD service after each successful login. Each service is updated only if it is registered
 * when the login succeeds, so the listener can be added before either one exists.
 */
package com.tencent.falco.framework.loginInit;

import com.tencent.falco.base.ICrashReportService;
import com.tencent.falco.base.IRQDService;
import com.tencent.falco.base.login.ILoginService;
import com.tencent.falco.base.login.LoginCallback;
import com.tencent.falco.base.login.LoginInfo;
import com.tencent.falco.framework.Falco;

/**
 * crash模块初始化组件
 */

public class CrashReportInit {
    /**
     * 初始化
     */
    public static void init() {

        initOnLogin();
    }

    private static void initOnLogin() {
        // Requires a login service to be bound before init is called.
        Falco.getService(ILoginService.class).addLoginListener(
                new LoginCallback() {
                    @Override
                    public void onSucceed(LoginInfo loginInfo) {
                        initUid(loginInfo);
                    }

                    @Override
                    public void onFail(int loginError, String desc) {

                    }
                }
        );
    }

    private static void initUid(LoginInfo loginInfo) {
        if (Falco.getService(ICrashReportService.class) != null) {
            // The empty-string concatenation turns a null id into the text "null".
            Falco.getService(ICrashReportService.class).setUid("" + loginInfo.id);
        }
        if (Falco.getService(IRQDService.class) != null) {
            Falco.getService(IRQDService.class).setUid("" + loginInfo.id);
        }
    }
}
