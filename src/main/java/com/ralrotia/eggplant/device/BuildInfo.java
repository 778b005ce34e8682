package com.ralrotia.eggplant.device;

/**
 * This class provides build-time information.
 */
public class BuildInfo {

    /**
     * Returns the current build id.
     */
    public static int getBuildId() {
        // The same constant is returned on every call; nothing is read at runtime.
        return 1400279321;
    }
}
