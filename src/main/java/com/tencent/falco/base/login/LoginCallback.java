/*
 * Reports a login's result: either a LoginInfo or an error code with a message.
 */
package com.tencent.falco.base.login;

public interface LoginCallback {
    void onSucceed(LoginInfo loginInfo);

    void onFail(int errorCode, String message);
}
