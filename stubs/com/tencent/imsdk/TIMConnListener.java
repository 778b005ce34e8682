// Stand-in for the Tencent IM SDK (com.tencent.imsdk, TIM), which no registry serves: in-process,
// told when the login connects.
package com.tencent.imsdk;

public interface TIMConnListener {
    void onConnected();

    void onDisconnected(int code, String desc);

    void onWifiNeedAuth(String name);
}
