/*
 * Receives connectivity broadcasts and passes each change in active network type to one
 * INetworkListener as state 100, 101 or 102. The last type seen is kept in a static field that all
 * instances share. Repeated broadcasts with the same type are dropped, and a change already
 * handled by one receiver is also dropped by any other instance.
 */
package com.tencent.txdownloader.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tencent.txdownloader.client.DownLoaderClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkReceiver extends BroadcastReceiver {
    private static final String TAG = "txDownLoader";
    /**
     * 65535 matches neither -1 nor the wifi and mobile values, so the first broadcast is never
     * treated as a repeat.
     */
    private static int sLastType = 65535;
    private Logger logger = LoggerFactory.getLogger(DownLoaderClient.class);
    private INetworkListener mListener;

    public void setListener(INetworkListener listener) {
        this.mListener = listener;
    }

    public void removeListener() {
        this.mListener = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            NetworkInfo networkInfo = ((ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // No active network gives -1, which leaves the state at 100.
            int curType = (networkInfo == null) ? -1 : networkInfo.getType();
            logger.info("cur type: " + curType + " last type: " + sLastType + " cur hash code" + hashCode());
            if (sLastType == curType) {
                logger.error("same type, ignore!");
                return;
            }
            // 100 = no/other network, 101 = wifi, 102 = mobile
            int state = 100;
            switch (curType) {
                case ConnectivityManager.TYPE_WIFI:
                    state = 101;
                    logger.error("wifi avaiable!");
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    state = 102;
                    logger.error("3G/4G avaiable!");
                    break;
                case -1:
                    logger.error("network not avaiable!");
                    break;
                // Other types also report 100 but still update sLastType, so going from wifi to
                // another type sends 100 once.
                default:
                    break;
            }
            if (mListener != null) {
                mListener.onNetWorkStateChanged(state);
            }
            // Updated even when no listener is set, so a change that happens while nobody is
            // listening is not reported later.
            sLastType = curType;
        }
    }

}
