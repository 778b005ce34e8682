// Stand-in for falco's React Native manager: the React Native engine is not available here, so
// init only records the settings.
package com.tencent.falco.webview.react.bridge;

import android.app.Application;

public class FalcoReactMgr {
    public static boolean RN_DEBUG;
    public static boolean RN_SINGLE_MODE;
    private static final FalcoReactMgr sInstance = new FalcoReactMgr();

    public static FalcoReactMgr getInstance() {
        return sInstance;
    }

    public void init(Application application, DefaultFalcoReactPackage reactPackage) {
    }
}
