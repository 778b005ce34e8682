/*
 * Wraps the QAPM SDK as a Falco APM service. setConfig must run before initAPM, which passes the
 * context, caller IDs and config values to QAPM as numbered properties and then starts the
 * "SCENE_ALL" scene. The other scene calls forward to QAPM unchanged.
 */
package com.tencent.falco.apm;

import android.content.Context;

import com.tencent.falco.base.IAPMService;
import com.tencent.falco.base.config.APMConfig;
import com.tencent.falco.base.context.FalcoContext;
import com.tencent.qapmsdk.QAPM;

public class APMService implements IAPMService {

    /**
     * Stays null until setConfig runs. initAPM reads appId, logLevel and mode from it.
     */
    private APMConfig config;

    @Override
    public void onLoad(FalcoContext context) {

    }

    @Override
    public void onUnload() {

    }

    @Override
    public boolean initAPM(android.content.Context context, String hostDetailID, String appid, String openId) {
        QAPM.setProperty(201, context);
        //公共属性设置
        QAPM.setProperty(101, config.appId);
        QAPM.setProperty(103, appid);
        QAPM.setProperty(104, openId);
        QAPM.setProperty(102, hostDetailID);
        QAPM.setProperty(105, config.logLevel);

        // The result is whatever QAPM reports for starting this scene in the configured mode.
        return QAPM.beginScene("SCENE_ALL", config.mode);
    }

    @Override
    public boolean beginScene(String scene, int mode) {
        // The scene and mode pass through unchanged, and QAPM's result is returned as is.
        return QAPM.beginScene(scene, mode);
    }

    @Override
    public boolean endScene(String scene, int mode) {
        return QAPM.endScene(scene, mode);
    }


    @Override
    public void setConfig(APMConfig config) {
        this.config = config;
    }

    @Override
    public APMConfig getConfig() {
        return config;
    }
}
