/*
 * Configured by APMConfig, set up with a context and ids, then told when named scenes begin and
 * end.
 */
package com.tencent.falco.base;

import android.content.Context;

import com.tencent.falco.base.config.APMConfig;

public interface IAPMService extends IConfigService<APMConfig> {
    boolean initAPM(Context context, String uid, String version, String rdmUuid);

    boolean beginScene(String scene, int mode);

    boolean endScene(String scene, int mode);
}
