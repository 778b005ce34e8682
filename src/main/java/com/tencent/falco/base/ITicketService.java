/*
 * Read access to an account's credentials and profile, for ticket type TICKET_QQ (0) or TICKET_WX
 * (1) as reported by getTicketType. It also saves and restores its state through a Bundle.
 */
package com.tencent.falco.base;

import android.os.Bundle;

public interface ITicketService extends IService {

    String getOpenID();
    String getToken();

    long getOriginalQQ();
    String getA2();
    byte[] getOriginalA2();

    String getSkey();
    String getPSKey();
    String getHead();
    String getNickName();

    long getUID();
    long getTinyID();
    String getTokenExpires();

    Bundle getExtra();

    int TICKET_QQ = 0;
    int TICKET_WX = 1;
    int getTicketType();

    void setIMSDKSig(String sig);
    String getIMSDKSig();

    boolean hasTicket();

    void onSaveInstanceState(Bundle savedInstanceState);
    void onRestoreInstanceState(Bundle savedInstanceState);
}
