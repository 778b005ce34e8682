package com.tencent.falco;

import com.tencent.falco.base.config.APMConfig;

public class FalcoAPMConfig extends APMConfig {

    /**
     * Package-private; AppConfigInitialization builds the one passed to initDefaultAPM.
     */
    FalcoAPMConfig() {
        appId = "YOUR_QAPM_APP_ID";
        logLevel = 1;
        mode = 0;
    }

}
