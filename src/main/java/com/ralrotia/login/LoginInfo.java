package com.ralrotia.login;

/**
 * What a third-party login hands back: the QQ token (openId, accessToken, expiresIn and the raw
 * answer, then the profile) or the WeChat auth code.
 */
public class LoginInfo {
    public String openId = "";
    public String accessToken = "";
    public int expiresIn;
    public String rawJson = "";
    public String code = "";
    /**
     * The QQ profile fetched after the token: avatar url, nickname and gender text.
     */
    public String figureUrl = "";
    public String nickname = "";
    public String gender = "";
}
