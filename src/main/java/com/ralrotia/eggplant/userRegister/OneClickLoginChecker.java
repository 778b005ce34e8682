/*
 * Decides from remote config whether one-click login is on. A global switch must be true; then the
 * first of two experiment keys that has a JSON config is used. That config is saved, and its
 * one_click_login value must be "1".
 */
package com.ralrotia.eggplant.userRegister;

import android.text.TextUtils;

import com.ralrotia.config.ConfigManager;

import org.json.JSONObject;

public class OneClickLoginChecker {

    /**
     * 根据实验配置判断是否开启一键登录。
     */
    public static boolean isOneClickLoginEnabled() {
        if(!Boolean.valueOf(ConfigManager.getInstance().getSwitch())) {
            return false;
        }
        String expKey="132299";
        JSONObject configObject = ConfigManager.getInstance().getJsonConfig(expKey);
        boolean inA = configObject != null;

        // Key 132299 is checked before 132298; the first key with a config wins, and an empty key
        // means neither matched.
        if (!inA) { // 不在实验组
            expKey="132298";
            configObject = ConfigManager.getInstance().getJsonConfig(expKey);
            boolean inB = configObject != null;
            if(!inB) { // 不在实验组
                expKey="";
            }
        }

        if(TextUtils.isEmpty(expKey)) { //未命中
            return false;
        }
        // The hit config is persisted before reading, so the getString lookup sees it; a missing
        // value defaults to "0", meaning off.
        ConfigManager.getInstance().saveJsonConfig(expKey, configObject.toString(), true);


        String oneClickLogin = ConfigManager.getInstance().getString(expKey, "one_click_login", "0");
        return TextUtils.equals(oneClickLogin, "1");

    }
}
