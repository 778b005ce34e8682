package com.ralrotia.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralrotia.commonutils.AppContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The switches and A/B experiment configs kept on this device, in the "remote_config" prefs: the
 * global experiment switch under "switch" ("true" or "false"), and the JSON config of each
 * experiment the user is in under the experiment's key. A key without a config means the user is
 * not in that experiment.
 */
public class ConfigManager {
    private static final String PREFS = "remote_config";
    private static final String KEY_SWITCH = "switch";
    private static final ConfigManager instance = new ConfigManager();

    public static ConfigManager getInstance() {
        return instance;
    }

    private SharedPreferences prefs() {
        return AppContext.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String getSwitch() {
        return prefs().getString(KEY_SWITCH, "false");
    }

    /**
     * Null when there is no config for the key or it is not JSON.
     */
    public JSONObject getJsonConfig(String key) {
        String json = prefs().getString(key, null);
        if (json == null) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * now writes before returning; otherwise the write happens in the background.
     */
    public void saveJsonConfig(String key, String json, boolean now) {
        SharedPreferences.Editor editor = prefs().edit().putString(key, json);
        if (now) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    /**
     * A field of the key's config, or def when either is missing.
     */
    public String getString(String key, String field, String def) {
        JSONObject config = getJsonConfig(key);
        return config == null ? def : config.optString(field, def);
    }
}
