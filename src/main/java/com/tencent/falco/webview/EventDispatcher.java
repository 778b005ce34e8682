/*
 * Keeps plugins keyed by their time ID and holds each one only through a weak reference, so
 * registering a plugin does not keep it alive. callEvent walks the entries in ascending key order
 * and passes the event name and JSON data to each plugin that has not been collected.
 */
package com.tencent.falco.webview;

import android.support.v4.util.LongSparseArray;

import com.tencent.falco.webview.basic_jsbridge.WebEventPlugin;

import java.lang.ref.WeakReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONObject;

/**
 * Forwards events to every registered WebEventPlugin.
 */

public class EventDispatcher {
    private final Logger logger = LoggerFactory.getLogger(EventDispatcher.class);
    private LongSparseArray<WeakReference<WebEventPlugin>> plugins = new LongSparseArray<>();

    public void comeToDispatcher(WebEventPlugin p) {
        if (logger.isInfoEnabled()) {
            logger.info("welcome new plugin come {}", p);
        }
        long timeID = p.getTimeID();
        // A second registration with the same time ID is ignored, so the first plugin stays mapped
        // even if the new one is a different object.
        if (plugins.get(timeID) == null) {
            WeakReference<WebEventPlugin> weakPlugin = new WeakReference<>(p);
            plugins.append(timeID, weakPlugin);
        }
    }

    public void leaveFromDispatcher(WebEventPlugin p) {
        if (logger.isInfoEnabled()) {
            logger.info("bye plugin {}", p);
        }
        long timeID = p.getTimeID();
        plugins.delete(timeID);
    }


    public void callEvent(String eventName, JSONObject data) {
        if (logger.isInfoEnabled()) {
            logger.info("call {}, data {}", eventName, data);
        }
        for (int i = 0; i < plugins.size(); i++) {
            WebEventPlugin p = plugins.valueAt(i).get();
            // A collected plugin is skipped, but its entry stays until leaveFromDispatcher or
            // clear removes it.
            if (p != null)
                p.onDispatchEvent(eventName, data);
        }
    }

    void clear() {
        plugins.clear();
    }
}
