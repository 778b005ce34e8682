/*
 * Turns each broadcast it receives into a callback call carrying the network active at that
 * moment, ignoring the intent's extras.
 */
package com.ralrotia.commonutils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Receives CONNECTIVITY_ACTION and hands the active network to the callback.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
    private final Context context;
    private final NetworkCallback callback;

    public NetworkChangeReceiver(Context context, NetworkCallback callback) {
        // Keeps the application context so the receiver does not hold on to an activity. onReceive
        // uses it instead of the context it is passed.
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        callback.onNetworkChanged(cm == null ? null : cm.getActiveNetworkInfo());
    }
}
