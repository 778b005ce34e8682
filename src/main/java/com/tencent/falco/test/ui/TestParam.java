/*
 * Carries the IAppTest service and its three optional services into the settings activity as one
 * object. The fields are package-private, so TestEnvironmentSwitch reads them directly, and a null
 * service leaves out the row that needs it.
 */
package com.tencent.falco.test.ui;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tencent.falco.base.IActivityLifeService;
import com.tencent.falco.base.IAppTest;
import com.tencent.falco.base.IUseCaseLogService;
import com.tencent.falco.base.IWebViewService;

public class TestParam {
    @NonNull
    IAppTest appTest;
    @Nullable IWebViewService webviewService;
    @Nullable IActivityLifeService appActivityManager;
    @Nullable IUseCaseLogService useCaseLogService;

    public TestParam(IAppTest appTest, IWebViewService webviewService,  IActivityLifeService appActivityManager, IUseCaseLogService useCaseLogService){
        this.appTest = appTest;
        this.webviewService = webviewService;
        this.appActivityManager = appActivityManager;
        this.useCaseLogService = useCaseLogService;
    }

}
