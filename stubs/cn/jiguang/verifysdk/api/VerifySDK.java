// Stand-in for the JiGuang one-tap verify SDK (cn.jiguang.verifysdk), which no registry serves:
// the SDK's core object; the app switches its Wi-Fi control off on vivo phones.
package cn.jiguang.verifysdk.api;

public class VerifySDK {
    private static final VerifySDK INSTANCE = new VerifySDK();
    private boolean controlWifiSwitch = true;

    public static VerifySDK getInstance() {
        return INSTANCE;
    }
}
