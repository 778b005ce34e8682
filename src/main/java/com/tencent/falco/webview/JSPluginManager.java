/*
 * Registers plugin classes per module name in a map of lists, ignoring a class already listed for
 * its module. Removing a module's last class drops the module key.
 */
package com.tencent.falco.webview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's JS plugin classes by module name; each page builds its own instances of them.
 */
class JSPluginManager {
    private final Map<String, List<Class>> mPlugins = new HashMap<>();

    void addJSPlugin(String module, Class clazz) {
        List<Class> list = mPlugins.get(module);
        if (list == null) {
            list = new ArrayList<>();
            mPlugins.put(module, list);
        }
        if (!list.contains(clazz)) {
            list.add(clazz);
        }
    }

    void removeJSPlugin(String module, Class clazz) {
        List<Class> list = mPlugins.get(module);
        if (list != null) {
            list.remove(clazz);
            if (list.isEmpty()) {
                mPlugins.remove(module);
            }
        }
    }

    /**
     * Returns the live map, not a copy, so callers see later registrations and can change it.
     */
    Map<String, List<Class>> getAllJsPlugin() {
        return mPlugins;
    }
}
