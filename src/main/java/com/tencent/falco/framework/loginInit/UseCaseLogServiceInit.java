/*
 * Adds a login listener that, after each successful login, initializes the use-case log service
 * with the user id. It then attaches that service's custom appender to the log service, so that
 * later log events reach the use-case log.
 */
package com.tencent.falco.framework.loginInit;

import com.tencent.falco.base.ILogService;
import com.tencent.falco.base.IUseCaseLogService;
import com.tencent.falco.base.login.ILoginService;
import com.tencent.falco.base.login.LoginCallback;
import com.tencent.falco.base.login.LoginInfo;
import com.tencent.falco.framework.Falco;

/**
 * 用例日志服务初始化组件
 */

public class UseCaseLogServiceInit {
    /**
     * 初始化
     */
    public static void init() {

        Falco.getService(ILoginService.class).addLoginListener(
                new LoginCallback() {
                    @Override
                    public void onSucceed(LoginInfo loginInfo) {
                        String uid = loginInfo.id;
                        IUseCaseLogService useCaseLogService = Falco
                                .getService(IUseCaseLogService.class);
                        if (useCaseLogService != null) {
                            // Runs again on every successful login, with that login's id.
                            useCaseLogService.init(uid);
                        }

                        ILogService logService = Falco.getService(ILogService.class);
                        // The appender is attached only when both services exist. With
                        // LogServiceComponent as the log service, a repeated login that hands over
                        // the same appender object adds nothing new.
                        if (logService != null && useCaseLogService != null) {
                            logService.addCustomAppender(useCaseLogService.getICustomLogAppender());
                        }
                    }

                    @Override
                    public void onFail(int loginError, String desc) {

                    }
                }
        );

    }
}
