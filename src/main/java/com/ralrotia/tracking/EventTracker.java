package com.ralrotia.tracking;

import com.ralrotia.commonutils.log.Logger;

/**
 * Tracks event ids once initialised; ids tracked before init() are dropped.
 */
public class EventTracker {
    private static final EventTracker instance = new EventTracker();

    private boolean initialized;

    public static EventTracker getInstance() {
        return instance;
    }

    public void init() {
        initialized = true;
    }

    public void track(String eventId) {
        if (initialized) {
            Logger.info("EventTracker", eventId);
        }
    }
}
