package com.tencent.falco.base.context;

import android.content.Context;

import com.tencent.falco.base.ILogService;

/**
 * What the framework hands each service in onLoad.
 */
public interface FalcoContext {
    Context getApplicationContext();

    AppEnvironment getAppEnvironment();

    ILogService getLogService();

    interface AppEnvironment {
        String getAppVersionName();
    }
}
