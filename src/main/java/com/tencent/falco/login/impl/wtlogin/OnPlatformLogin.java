/*
 * Receives the outcome of a platform login: a TicketInfo, or two codes and a message.
 */
package com.tencent.falco.login.impl.wtlogin;

public interface OnPlatformLogin {
    void onPlatformSucceed(TicketInfo ticketInfo);

    void onPlatformFail(int code, int errorCode, String errMsg);
}
