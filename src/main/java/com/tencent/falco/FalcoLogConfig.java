package com.tencent.falco;

import com.tencent.falco.base.config.LogConfig;

public class FalcoLogConfig extends LogConfig {

    /**
     * Package-private; AppConfigInitialization builds the one passed to initDefaultLog.
     */
    FalcoLogConfig() {
        logFilePath = "falco/log";
    }

}
