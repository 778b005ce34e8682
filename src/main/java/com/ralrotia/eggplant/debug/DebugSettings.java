/*
 * Lazily loads the debug switches and launch count from stored preferences under one cache key,
 * and shares that loaded object as a process-wide singleton.
 */
package com.ralrotia.eggplant.debug;

import com.ralrotia.commonutils.AppContext;
import com.ralrotia.eggplant.model.PrefsModel;

public class DebugSettings extends PrefsModel {
    public static String CACHE_KEY = "DebugDataManager";
    private static final long serialVersionUID = 3703058503355959655L;
    public int launchCount = 0;

    public boolean debugEnabled;
    public boolean debugLogging;
    public boolean networkDebug;

    private static DebugSettings instance;

    public static DebugSettings getInstance() {
        if (instance == null) {
            synchronized (DebugSettings.class) {
                // The second null check inside the lock keeps two racing threads from both loading
                // and replacing the instance.
                if (instance == null) {
                    instance = new DebugSettings();
                    // The result of the load replaces the temporary instance; when it returns
                    // null, a fresh object with default values is used instead.
                    instance = (DebugSettings) instance.loadFromPrefs(AppContext.getContext(), CACHE_KEY);
                    if (instance == null) {
                        instance = new DebugSettings();
                    }
                }
            }
        }
        return instance;
    }
}
