/*
 * Service configured with BeaconConfig that also accepts a user id through setUid.
 */
package com.tencent.falco.base;

import com.tencent.falco.base.config.BeaconConfig;

public interface IBeaconService extends IConfigService<BeaconConfig> {

    void setUid(String uid);

}
