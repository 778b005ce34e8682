/*
 * Launches ActionActivity with an action string and a new request code, stores the caller's
 * callback under that code, and later hands a result to that callback. Each stored callback runs
 * at most once.
 */
package com.ralrotia.commonutils;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

public class ActivityResultDispatcher {


    private final static SparseArray<ResultCallback> callbacks = new SparseArray<>();

    private static int nextRequestCode;

    public interface ResultCallback {
        void onResult(int resultCode, Intent data);
    }

    public static void dispatchResult(int requestCode, int resultCode, Intent data) {
        ResultCallback callback = callbacks.get(requestCode);
        if (callback != null) {
            callback.onResult(resultCode, data);
            // Removing the callback after it runs means a repeated or unknown request code is
            // ignored.
            callbacks.remove(requestCode);
        }
    }

    public static void startAction(String action, ResultCallback callback) {
        Context context = AppContextHolder.getAppContext();
        // Without an app context nothing starts, and the callback is never stored or called.
        if (context != null) {
            int requestCode = nextRequestCode++;
            Intent intent = new Intent(context, ActionActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("KEY_REQUEST_CODE_NAME", requestCode);
            intent.putExtra("KEY_ACTION", action);
            context.startActivity(intent);
            callbacks.put(requestCode, callback);
        }
    }
}
