/*
 * Maps bridge module names to their handlers, and each new registry starts with a JsInfoPlugin
 * under "common". register ignores empty names and replaces any handler already held for the same
 * name. find returns null for empty or unknown names, and getAll returns a new list built from the
 * map's values.
 */
package com.ralrotia.webbridge;

import android.text.TextUtils;

import com.ralrotia.f.jsapi.JsInfoPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class JsApiRegistry {
    protected HashMap<String, JsApiHandler> handlers = new HashMap<String, JsApiHandler>();

    public JsApiRegistry() {
        registerDefaults();
    }

    public void register(String apiName, JsApiHandler handler) {
        if (!TextUtils.isEmpty(apiName)) {
            handlers.put(apiName, handler);
        }
    }

    public JsApiHandler find(String apiName) {
        if (!TextUtils.isEmpty(apiName) && handlers.containsKey(apiName)) {
            return handlers.get(apiName);
        }
        return null;
    }

    public List<JsApiHandler> getAll() {
        return new ArrayList<JsApiHandler>(handlers.values());
    }

    protected void registerDefaults() {
        this.handlers.put("common", new JsInfoPlugin("common"));
    }

}
