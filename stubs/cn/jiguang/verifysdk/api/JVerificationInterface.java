// Stand-in for the JiGuang one-tap verify SDK (cn.jiguang.verifysdk), which no registry serves:
// one-tap sign-in needs the carrier's mobile network, which this device has none of. init succeeds
// (8000), but checkVerifyEnable is false, and preLogin and loginAuth answer that the network can't
// verify (7002 / 2016). Answers come on the main thread.
package cn.jiguang.verifysdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class JVerificationInterface {
    private static final int INIT_OK = 8000;
    private static final int PRELOGIN_FAILED = 7002;
    private static final int NETWORK_NOT_SUPPORTED = 2016;
    private static final String NO_CARRIER_NETWORK = "当前网络环境不支持认证";

    private static boolean debugMode;
    private static JVerifyUIConfig portraitConfig;
    private static JVerifyUIConfig landscapeConfig;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void init(Context context, RequestCallback<String> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(INIT_OK, "init success"));
    }

    public static boolean checkVerifyEnable(Context context) {
        return false;
    }

    public static void preLogin(Context context, int timeout, PreLoginListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onResult(PRELOGIN_FAILED, NO_CARRIER_NETWORK));
    }

    public static void setCustomUIWithConfig(JVerifyUIConfig portrait, JVerifyUIConfig landscape) {
        portraitConfig = portrait;
        landscapeConfig = landscape;
    }

    public static void loginAuth(Context context, LoginSettings settings, VerifyListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onResult(NETWORK_NOT_SUPPORTED, NO_CARRIER_NETWORK, ""));
    }
}
