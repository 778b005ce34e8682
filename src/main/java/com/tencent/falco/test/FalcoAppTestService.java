/*
 * Implements the IAppTest entry point for a hidden test-settings screen and passes what it
 * collects to TestEnvironmentSwitch. onLoad must run first: it stores the FalcoContext in a static
 * field that the settings activity later reads, and caches the Application that both entry methods
 * pass on. Optional web-view, activity-life and use-case-log services are attached through the
 * enable methods, which reject null. Each entry method bundles whichever of them are attached at
 * that moment into a new TestParam. The config getters hold no state and return the shared
 * TestUtil.ConfigFlag objects that the settings screen toggles.
 */
package com.tencent.falco.test;

import android.app.Application;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.tencent.falco.base.ConfigPoint;
import com.tencent.falco.base.IActivityLifeService;
import com.tencent.falco.base.IAppTest;
import com.tencent.falco.base.IUseCaseLogService;
import com.tencent.falco.base.IWebViewService;
import com.tencent.falco.base.context.FalcoContext;
import com.tencent.falco.components_shared_lib.TestUtil;
import com.tencent.falco.test.ui.TestEnvironmentSwitch;
import com.tencent.falco.test.ui.TestParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FalcoAppTestService implements IAppTest {

    /**
     * Static so TestEnvironmentSwitch.initViews can read the app environment and log service
     * without a reference to this service; it stays null until onLoad runs.
     */
    public static FalcoContext falcoContext;
    private static final Logger logger = LoggerFactory.getLogger("FalcoAppTestService");
    /**
     * Read statically by the settings activity, which creates one instance and adds it to its
     * custom area; null means no custom fragment is added.
     */
    public static Class<? extends Fragment> customFragment;

    @Nullable
    private IWebViewService webviewService;

    @Nullable
    private IActivityLifeService appActivityManager;

    @Nullable
    private IUseCaseLogService useCaseLogService;

    @NonNull
    private Application application;

    @Override
    public void setTestConfigEntry(Context context, View entryView) {
        logger.info("setTestConfigEntry context={} view={}", context, entryView);
        // The TestParam captures the services attached at call time, and the click listener keeps
        // that object, so services enabled after this call never reach that entry view.
        TestEnvironmentSwitch.init(application, context, entryView, new TestParam(this, webviewService, appActivityManager, useCaseLogService));
    }

    @Override
    public void openTestConfigUI(Context context) {
        logger.info("openTestConfigUI context={}", context);
        TestEnvironmentSwitch.startInterfaceActivity(application, context, new TestParam(this, webviewService, appActivityManager, useCaseLogService));
    }

    @Override
    public void clearAppCache() {
        logger.info("clearAppCache");
        throw new UnsupportedOperationException("clearAppCache");
    }

    @Override
    public void enableClearWebViewCache(IWebViewService iWebViewService, IActivityLifeService iActivityLifeService) {
        logger.info("enableClearWebViewCache webviewService={} appActivityManager={}", iWebViewService, iActivityLifeService);
        // Both services must be present together, because the settings screen shows its web-cache
        // row only when both are non-null.
        if (iWebViewService == null || iActivityLifeService == null) {
            throw new IllegalArgumentException("enableClearWebViewCache webviewService == null || appActivityManager == null");
        }
        webviewService = iWebViewService;
        appActivityManager = iActivityLifeService;
    }

    @Override
    public void enableUseCaseLogService(IUseCaseLogService useCaseLogService) {
        if (useCaseLogService == null) {
            throw new IllegalArgumentException("enableUseCaseLogService useCaseLogService == null");
        }
        this.useCaseLogService = useCaseLogService;
    }

    @Override
    public void setCustomTestFragment(Class<? extends Fragment> mFragment) {
        // Replaces any earlier class; passing null turns the custom fragment off.
        FalcoAppTestService.customFragment = mFragment;
    }

    @Override
    public void onLoad(FalcoContext context) {
        falcoContext = context;
        // Both entry methods depend on this cached Application, so calling them before onLoad
        // passes null even though the field is marked non-null.
        application = (Application) context.getApplicationContext();
    }

    @Override
    public void onUnload() {

    }

    @Override
    public ConfigPoint<Boolean> getTestEnvConfig() {
        // This returns the same flag object that the settings screen flips, so callers see the
        // state stored there rather than a copy held here.
        return TestUtil.ConfigFlag.Test;
    }

    @Override
    public ConfigPoint<Boolean> getWebHttpConfig() {
        return TestUtil.ConfigFlag.Http;
    }

    @Override
    public ConfigPoint<Boolean> getPaySandBoxConfig() {
        return TestUtil.ConfigFlag.Pay;
    }

    @Override
    public ConfigPoint<Boolean> getWebFastestConfig() {
        return TestUtil.ConfigFlag.WebViewUrlFastest;
    }

    @Override
    public ConfigPoint<Boolean> getDebugLogConfig() {
        return TestUtil.ConfigFlag.DebugLog;
    }

    @Override
    public ConfigPoint<Boolean> getWaitForDebuggerConfig() {
        return TestUtil.ConfigFlag.WaitForDebugger;
    }
}
