package com.ralrotia.ui;

import android.widget.Toast;

import com.ralrotia.commonutils.AppContext;

/**
 * A toast on the application context, so no Activity is needed.
 */
public class AppToast {

    public static Toast makeText(CharSequence text, int duration) {
        return Toast.makeText(AppContext.getContext(), text, duration);
    }
}
