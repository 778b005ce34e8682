// Stand-in for the QAPM SDK (com.tencent.qapmsdk, not served by any registry; the tree holds a few
// of its files): the SDK's entry point. Properties are kept; a scene can begin once the
// context and app id are set, and end once begun. Nothing is reported anywhere.
package com.tencent.qapmsdk;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class QAPM {
    public static final int PropertyKeyAppInstance = 201;
    public static final int PropertyKeyAppId = 101;
    private static final Map<Integer, Object> sProperties = new HashMap<>();
    private static final Set<String> sScenes = new HashSet<>();

    public static synchronized boolean setProperty(int key, Object value) {
        sProperties.put(key, value);
        return true;
    }

    public static synchronized boolean beginScene(String scene, int mode) {
        if (sProperties.get(PropertyKeyAppInstance) == null || sProperties.get(PropertyKeyAppId) == null) {
            return false;
        }
        return sScenes.add(scene + "/" + mode);
    }

    public static synchronized boolean endScene(String scene, int mode) {
        return sScenes.remove(scene + "/" + mode);
    }
}
