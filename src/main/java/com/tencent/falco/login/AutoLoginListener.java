package com.tencent.falco.login;

import com.tencent.falco.base.login.LoginInfoCallback;
import com.tencent.falco.base.login.LoginType;

/**
 * An auto-login listener that also refreshes expired tickets through the app's server.
 */
public interface AutoLoginListener extends LoginListener {
    void onRefresh(LoginType loginType, String appId, String refreshToken, LoginInfoCallback callback);
}
