/*
 * Holds a single process-wide boolean callback in a public static field.
 */
package com.ralrotia.eggplant.userRegister;

public class LoginCallbackHolder {

    public interface BooleanCallback {

        void onResult(boolean result);
    }

    public static BooleanCallback listener;
}
