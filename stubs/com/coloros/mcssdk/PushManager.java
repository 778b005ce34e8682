// Stand-in for the OPPO push SDK (com.coloros.mcssdk), which no registry serves: OPPO's push channel
// only registers on OPPO phones, which this device is not: no id.
package com.coloros.mcssdk;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public String getRegisterID() {
        return null;
    }
}
