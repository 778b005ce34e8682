package com.tencent.falco.login;

import com.tencent.falco.base.login.LoginCallback;

/**
 * The caller's side of a QQ or WeChat login (the same callbacks as the login service's
 * listeners).
 */
public interface LoginListener extends LoginCallback {
}
