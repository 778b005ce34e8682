/*
 * Sets whether QQ login is offered and the QQ and WeChat app credentials.
 */
package com.tencent.falco.base.config;

public class LoginConfig {
    public boolean support_qq_login;
    public String qq_openSDK_AppID;
    public String wx_AppID;
    public String wx_AppSecret;
}
