/*
 * Configuration subclass whose constructor sets only the offerId field.
 */
package com.tencent.falco;

import com.tencent.falco.base.config.MidasConfig;

public class FalcoMidasConfig extends MidasConfig {

    FalcoMidasConfig() {
        this.offerId = "xxx";
    }

}
