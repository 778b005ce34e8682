package com.ralrotia.eggplant.utils;

import android.content.Context;
import android.widget.Toast;

import com.ralrotia.commonutils.AppContext;
import com.ralrotia.commonutils.ThreadUtils;

/**
 * A short text toast, shown on the UI thread; without a context the application's is used.
 */
public class ToastUtils {

    public static void show(Context context, String message) {
        Context ctx = context != null ? context : AppContext.getContext();
        ThreadUtils.runOnUiThread(() -> Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show());
    }
}
