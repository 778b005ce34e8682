package com.ralrotia.commonutils;

import com.ralrotia.commonutils.log.Logger;

public class AssertUtil {

    /**
     * Logs the message as an error when the condition does not hold.
     */
    public static void assertTrue(boolean condition, String message) {
        if (!condition) {
            Logger.e("AssertUtil", message);
        }
    }
}
