/*
 * Declares a test and debug service. It exposes boolean ConfigPoint switches for the test
 * environment, pay sandbox, web, debug logging and wait-for-debugger options. It also has calls to
 * open a test config UI, clear the app cache, and plug in a custom fragment and use-case logging.
 */
package com.tencent.falco.base;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

public interface IAppTest extends IService {

    void setTestConfigEntry(Context context, View view);

    ConfigPoint<Boolean> getTestEnvConfig();

    ConfigPoint<Boolean> getPaySandBoxConfig();

    ConfigPoint<Boolean> getWebFastestConfig();

    ConfigPoint<Boolean> getDebugLogConfig();

    ConfigPoint<Boolean> getWebHttpConfig();

    ConfigPoint<Boolean> getWaitForDebuggerConfig();

    void openTestConfigUI(Context context);

    void clearAppCache();

    void setCustomTestFragment(Class<? extends Fragment> clazz);

    void enableClearWebViewCache(IWebViewService packageName, IActivityLifeService demoSplashActivityPath);

    void enableUseCaseLogService(IUseCaseLogService iUseCaseLogService);
}
