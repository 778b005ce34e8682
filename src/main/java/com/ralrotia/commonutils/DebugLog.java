/*
 * Its log method ignores both arguments, so calling it has no effect.
 */
package com.ralrotia.commonutils;

public class DebugLog {

    public static void log(boolean isDebug, String tag) {
    }

}
