package com.ralrotia.commonutils;

import android.net.NetworkInfo;

public interface NetworkCallback {

    /**
     * The active network after a connectivity change, or null when there is none.
     */
    void onNetworkChanged(NetworkInfo networkInfo);
}
