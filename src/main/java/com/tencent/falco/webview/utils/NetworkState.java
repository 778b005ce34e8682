/*
 * Maps the active connection to an int code. No connection gives 0, wifi gives 1, any other
 * non-mobile type gives 5. Mobile subtypes split into a 2G group, LTE, and everything else.
 */
package com.tencent.falco.webview.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * The network type given to pages: 0 none, 1 wifi, 2 2G, 3 3G, 4 4G, 5 other.
 */
public class NetworkState {
    /**
     * Returns an Integer boxed as Object, and a missing ConnectivityManager counts as no network.
     */
    public static Object getNetworkState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 1;
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return 5;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 2;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return 4;
            // Any mobile subtype not listed above, including ones newer than this code, is
            // reported as 3.
            default:
                return 3;
        }
    }
}
