/*
 * Takes the UI kit's shared configs and attaches a new default CustomFaceConfig; IMManager.init
 * then adds the SDK settings to the result.
 */
package com.ralrotia.eggplant.im;

import com.tencent.qcloud.tim.uikit.TUIKit;
import com.tencent.qcloud.tim.uikit.config.CustomFaceConfig;
import com.tencent.qcloud.tim.uikit.config.TUIKitConfigs;

public class TUIKitConfigProvider {

    public TUIKitConfigProvider() {
    }

    public TUIKitConfigs buildConfigs() {
        return TUIKit.getConfigs().setCustomFaceConfig(buildFaceConfig());
    }

    private CustomFaceConfig buildFaceConfig() {
        return new CustomFaceConfig();
    }
}
