package com.tencent.falco.base.login;

/**
 * WeChat login where the app's server trades the code (or the refresh token) for the tickets.
 */
public interface WxCustomizedLoginCallback extends LoginCallback {
    void onGetCode(String code, LoginInfoCallback callback);

    void onRefresh(String appId, String refreshToken, LoginInfoCallback callback);
}
