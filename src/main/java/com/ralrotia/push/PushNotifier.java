package com.ralrotia.push;

import android.content.Context;

/**
 * Counts the push notifications shown while the app was away; when it comes to the foreground
 * they are cleared from the tray and the count starts over.
 */
public class PushNotifier {
    private static final PushNotifier INSTANCE = new PushNotifier();
    private int shownCount;

    public static PushNotifier getInstance() {
        return INSTANCE;
    }

    public synchronized void notifyShowed(Context context) {
        shownCount++;
    }

    public synchronized void onForeground(Context context) {
        if (shownCount > 0) {
            android.support.v4.app.NotificationManagerCompat.from(context).cancelAll();
            shownCount = 0;
        }
    }
}
