// Stand-in for the boot library's loader of the RQD crash-report SDK, which can't be had here:
// there is nothing to load.
package com.ralrotia.boot.rqd;

public class RQDManager {
    private static final RQDManager instance = new RQDManager();

    public static RQDManager getInstance() {
        return instance;
    }

    public void load() {
    }
}
