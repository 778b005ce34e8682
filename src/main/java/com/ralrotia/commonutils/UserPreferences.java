/*
 * A lazily created singleton whose accessors fetch the private "curUser" SharedPreferences from
 * the application context on every call; getPrefs returns the same object as getUserPreferences.
 */
package com.ralrotia.commonutils;

import android.content.Context;
import android.content.SharedPreferences;

public class UserPreferences {
    private static UserPreferences instance;

    public static UserPreferences getInstance() {
        // Locking on the class during every call stops two threads from each creating an instance.
        synchronized (UserPreferences.class) {
            if (instance == null) {
                instance = new UserPreferences();
            }
            return instance;
        }
    }

    public SharedPreferences getUserPreferences() {
        return AppContext.getContext().getSharedPreferences("curUser", Context.MODE_PRIVATE);
    }

    public SharedPreferences getPrefs() {
        return getUserPreferences();
    }

}
