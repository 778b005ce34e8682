package com.tencent.falco.login.impl;

public class LoginConstants {
    public static final int QQ_LOGIN_SUCCEED = 200;
    public static final int QQ_LOGIN_FAILED = 300;
    public static final int QQ_LOGIN_REQUEST_ASSIST_TOOL = 1988;

    /**
     * OpenId已获取
     */
    public static final int QQ_LOGIN_CODE_OPENID_OK = 1;

    public static final int QQ_LOGIN_CODE_START_AUTH_LOGIN = 2;

    public static final long QQ_OPEN_DEMO_APPID = 0;

    /**
     * Added to the package name, it names the signature permission (AndroidManifest.xml) that
     * guards the login-result receivers before API 33.
     */
    public static final String LOGIN_RESULT_PERMISSION = ".permission.LOGIN_RESULT";

    public static final String KEY_ERROR_CODE = "errorCode";
    public static final String KEY_ERROR_MSG = "errorMessage";
    /**
     * QQ授权登录换取Openid
     */
    public static final String KEY_OPENID = "openid";

    public static final String KEY_OPEN_KEY = "openkey";

    public static final String KEY_OPEN_KEY_EXPIRES = "openkeyexpires";
}
