/*
 * A once-per-user WeChat group guide: the config centre is read for a WeChat id and image URL, and
 * the dialog is shown at most once. A flag in the "curUser" preferences records that the guide was
 * shown; it is cached in a nullable Boolean and also short-circuits the config load. The config
 * arrives asynchronously and is applied on the main thread, so showGuideDialog does nothing until
 * both values are present. The dialog is opened 600 ms later on the current activity, and the flag
 * is set only if it actually opened.
 */
package com.ralrotia.eggplant.room.wxguide;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.base.Strings;
import com.ralrotia.config.ConfigCenter;
import com.ralrotia.commonutils.AppContext;
import com.ralrotia.commonutils.ThreadUtils;
import com.ralrotia.eggplant.room.dialog.WxGroupGuideDialog;

import java.util.HashMap;

/**
 * 微信群引导管理器
 */
public class WxGuideManager {
    /**
     * Null means not yet read from preferences; after the first read it mirrors the stored flag.
     */
    private Boolean guideShown;

    private String wxId;
    private String wxImageUrl;

    public WxGuideManager() {
        loadConfig();
    }

    private void loadConfig() {
        if (isGuideShown()) {
            return;
        }

        final String configKey = "root.qz.wxguide";
        ConfigCenter.getInstance().loadConfig(configKey, new ConfigCenter.ConfigCallback() {
            @Override
            public void onConfigLoaded(HashMap<String, String> hashMap) {
                final HashMap<String, String> config = parseConfig(hashMap);
                ThreadUtils.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        // The fields are set only when parsing produced at least two entries;
                        // either may still be null if one of those keys is missing.
                        if (config.size() >= 2) {
                            wxId = config.get("wxid");
                            wxImageUrl = config.get("wximageurl");
                        }
                    }
                });
            }
        });
    }

    // 解析形如 "key:value key:value" 的配置项
    private HashMap<String, String> parseConfig(HashMap<String, String> hashMap) {
        // Only pairs from keys starting with the prefix are collected; several matching keys merge
        // into one map, and a later key overwrites an earlier one in HashMap iteration order.
        final HashMap<String, String> config = new HashMap<>();
        if (hashMap != null) {
            final String head = "root.qz.wxguide";
            for (String key : hashMap.keySet()) {
                if (!key.startsWith(head)) {
                    continue;
                }

                String value = hashMap.get(key);
                String[] pairs = value.split(" ");
                // A value with fewer than two space-separated pairs is ignored as a whole.
                if (pairs.length >= 2) {
                    for (String pair : pairs) {
                        String[] keyvalueArray = pair.split(":");
                        if (keyvalueArray.length >= 2) {
                            String k = keyvalueArray[0];
                            // The value is everything after the first colon, so colons inside it
                            // survive, e.g. "wximageurl:x:y" gives "x:y".
                            String v = pair.substring(k.length() + 1);
                            config.put(k, v);
                        }
                    }
                }

            }
        }
        return config;
    }

    private boolean isGuideShown() {
        if (guideShown == null) {
            SharedPreferences sp = AppContext.getContext().getSharedPreferences("curUser", Context.MODE_PRIVATE);
            guideShown = sp.getBoolean("ROOM_WX_GUIDE_KEY", false);
        }

        return guideShown;
    }

    private void markGuideShown() {
        guideShown = true;
        SharedPreferences sp = AppContext.getContext().getSharedPreferences("curUser", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("ROOM_WX_GUIDE_KEY", true);
        // commit writes the flag synchronously, so it is stored before the next read.
        editor.commit();
    }

    public void showGuideDialog() {
        if (isGuideShown()) {
            return;
        }

        // A call made before the config has arrived returns silently and is not retried.
        if (Strings.isNullOrEmpty(wxId) || Strings.isNullOrEmpty(wxImageUrl)) {
            return;
        }

        ThreadUtils.postToMainDelayed(new Runnable() {
            @Override
            public void run() {
                Activity activity = AppContext.getCurrentActivity();
                // When no live activity is available after the delay, nothing is marked, so a
                // later call can still show the guide.
                if (activity != null && !activity.isDestroyed()) {
                    WxGroupGuideDialog dialog = new WxGroupGuideDialog(activity, wxId, wxImageUrl);
                    dialog.show();
                    markGuideShown();
                }
            }
        }, 600);
    }
}
