package com.tencent.falco.base.login;

/**
 * Hands back the tickets that the app's own server got for a WeChat code or refresh token.
 */
public interface LoginInfoCallback {
    void onGetLoginInfo(String openID, String accessToken, String refreshToken, int expireIn);
}
