/*
 * Keeps one timer per name for the life of the process, so start-up steps in different places can
 * log elapsed times against a shared start.
 */
package com.ralrotia.boot.launch;

import android.os.SystemClock;

import com.ralrotia.commonutils.log.Logger;

import java.util.HashMap;

/**
 * Named start-up timers: each mark logs the time since the timer's first use.
 */
public class LaunchTimer {
    private static final HashMap<String, LaunchTimer> timers = new HashMap<>();

    private final String name;
    /**
     * Set when get first creates the timer for a name. elapsedRealtime keeps counting through deep
     * sleep and does not change when the wall clock is set.
     */
    private final long startTime = SystemClock.elapsedRealtime();

    private LaunchTimer(String name) {
        this.name = name;
    }

    public static synchronized LaunchTimer get(String name) {
        LaunchTimer timer = timers.get(name);
        if (timer == null) {
            timer = new LaunchTimer(name);
            timers.put(name, timer);
        }
        return timer;
    }

    public void mark(String step) {
        Logger.info("LaunchTimer", name + " " + step + ": " + (SystemClock.elapsedRealtime() - startTime) + " ms");
    }
}
