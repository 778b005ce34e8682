package com.ralrotia.eggplant.debug;

/**
 * Switches for trying the app out: skipFaceCheck lets a face check pass without the camera.
 */
public class DebugTools {
    private static final DebugTools INSTANCE = new DebugTools();

    public boolean skipFaceCheck;

    public static DebugTools getInstance() {
        return INSTANCE;
    }
}
