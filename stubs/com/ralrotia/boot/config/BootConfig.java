// Stand-in for the boot library's link to the Beacon analytics SDK and its QIMEI device id, which
// can't be had here: events are logged and handed to the listeners; the QIMEI is a random id made
// once per install.
package com.ralrotia.boot.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralrotia.commonutils.AppContext;
import com.ralrotia.commonutils.log.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class BootConfig {
    private static final BootConfig instance = new BootConfig();

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, String> commonParams = new HashMap<>();
    private String qimei;

    public static BootConfig getInstance() {
        return instance;
    }

    public synchronized String getQimei() {
        if (qimei == null) {
            SharedPreferences prefs = AppContext.getContext().getSharedPreferences("boot_config", Context.MODE_PRIVATE);
            qimei = prefs.getString("qimei", null);
            if (qimei == null) {
                qimei = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("qimei", qimei).apply();
            }
        }
        return qimei;
    }

    public String getIdentifier() {
        return getQimei();
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public synchronized void setCommonParams(Map<String, String> params) {
        commonParams.putAll(params);
    }

    public void report(String event, Map<String, String> params) {
        Map<String, String> all;
        synchronized (this) {
            all = new HashMap<>(commonParams);
        }
        if (params != null) {
            all.putAll(params);
        }
        Logger.info("BootConfig", event + " " + all);
        for (Listener listener : listeners) {
            listener.onEvent(event);
        }
    }

    public interface Listener {
        void onEvent(String eventId);
    }
}
