/*
 * Receives a login outcome: a filled LoginInfo, or an error code and message.
 */
package com.ralrotia.login;

public interface LoginCallback {
    void onSuccess(LoginInfo loginInfo);
    void onFailure(int code, String msg);
}
