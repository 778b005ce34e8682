package com.tencent.txdownloader.core;

public interface INetworkListener {
    /**
     * 100 no or other network, 101 Wi-Fi, 102 mobile.
     */
    void onNetWorkStateChanged(int state);
}
