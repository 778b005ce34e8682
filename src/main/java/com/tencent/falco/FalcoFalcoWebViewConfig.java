package com.tencent.falco;

import com.tencent.falco.base.config.FalcoWebViewConfig;

public class FalcoFalcoWebViewConfig extends FalcoWebViewConfig {

    /**
     * Package-private; AppConfigInitialization builds the one passed to initDefaultWebView.
     */
    FalcoFalcoWebViewConfig() {
        initByManually = false;
        WEB_OFFLINE_DIR = "falco/offline/";
    }

}
