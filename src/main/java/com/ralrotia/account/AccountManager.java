package com.ralrotia.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.ralrotia.commonutils.AppContext;

import java.util.UUID;

/**
 * The app's identity towards its servers: the config the app hands in at start
 * (setDeviceInfoProvider), the business id, the D-UA and the install's UUID.
 */
public class AccountManager {
    private static final AccountManager instance = new AccountManager();

    private AppConfig config;
    private String uuid;

    public static AccountManager getInstance() {
        return instance;
    }

    public void setDeviceInfoProvider(AppConfig config) {
        this.config = config;
    }

    public AppConfig getConfig() {
        return this.config;
    }

    public String getServerUrl() {
        return this.config.getServerUrl();
    }

    /** The business id sent with every request, e.g. "QZ". */
    public String getBiz() {
        return this.config.getAppShortName();
    }

    public String getAppVersion() {
        return this.config.getAppVersion();
    }

    /** The device user agent, as key=value pairs joined by '&'. */
    public String getDua() {
        return "app=" + this.config.getAppShortName()
                + "&ver=" + this.config.getAppVersion()
                + "&chl=" + this.config.getChannel()
                + "&os=Android" + Build.VERSION.RELEASE
                + "&model=" + Build.MODEL;
    }

    /** A random id made once per install and kept in the app's preferences. */
    public synchronized String getUuid() {
        if (this.uuid == null) {
            Context context = AppContext.getContext();
            SharedPreferences prefs = context != null ? context.getSharedPreferences("account", Context.MODE_PRIVATE) : null;
            this.uuid = prefs != null ? prefs.getString("uuid", null) : null;
            if (this.uuid == null) {
                this.uuid = UUID.randomUUID().toString();
                if (prefs != null) {
                    prefs.edit().putString("uuid", this.uuid).apply();
                }
            }
        }
        return this.uuid;
    }
}
