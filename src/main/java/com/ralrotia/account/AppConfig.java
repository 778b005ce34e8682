package com.ralrotia.account;

import java.util.List;

/**
 * What the app tells the library layer about itself, the device and the signed-in user
 * (the app's implementation is eggplant.device.DeviceInfoProvider).
 */
public interface AppConfig {
    String getAppVersion();

    String getAppShortName();

    String getEnvironment();

    String getChannel();

    String getBootIdentifier();

    String getDeviceId();

    String getAppKey();

    /** The backend that every RPC goes to: POST getServerUrl() + "/" + service. */
    String getServerUrl();

    long getUserId();

    String getUserPhone();

    /** The session key of the signed-in user, "" when nobody is signed in. */
    String getSkey();

    List<String> getPackageNameList();

    String getAppId();

    String getPublicKey();

    String getApiVersion();
}
