package com.tencent.falco.base.login;

/**
 * What a QQ or WeChat login gives back.
 */
public class LoginInfo {
    public LoginType loginType;
    public String id;
    public String openID;
    public String accessToken;
    public String refreshToken;
    public int expireIn;
    public String rawUserInfoObject;
    public String headUrl;
    public String name;
    public String gender;
}
