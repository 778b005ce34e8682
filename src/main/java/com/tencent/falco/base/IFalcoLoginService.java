/*
 * Declares login for QQ or WX accounts. Auto, quick and ticket-based login all report through
 * OnResult, which gives a LoginInfo on success or an error code and message on failure. Stored
 * tickets come back through OnQueryTickes, and logout reports through OnLogout.
 */
package com.tencent.falco.base;

import android.os.Bundle;

import com.tencent.falco.base.login.ILoginService;

public interface IFalcoLoginService extends ILoginService {

    void addLoginListener(OnResult onLoginResultStr);

    void loginAuto(OnResult onResult);

    void loginQuick(LoginType loginType, OnResult onResult);

    void loginWithTickets(LoginType loginType, LoginTickets tickets, OnResult onResult);

    void queryTickets(OnQueryTickes onQueryTickes);

    void logout(OnLogout onLogout);

    boolean checkInstall(LoginType loginType);

    LoginType getLoginType();

    enum LoginType {
        QQ,WX
    }

    /**
     * These are the values passed as errorCode to the onFail callbacks. SUCCEED is zero, and the
     * cancel and parse errors are negative.
     */
    interface LoginCode {
        int ERROR_CANCEL = -1;
        int ERROR_LOGIN_PARSE_EXCEPTION = -3;
        int ERROR_TIMEOUT = 2;
        int ERROR_LOCAL_TICKET_INVALID = 3;
        int ERROR_WX_NOT_INSTALLED = 4;
        int SUCCEED = 0;
    }

    interface OnLogout {

        void onSucceed();

        void onFail(int errorCode, String errMsg);

    }

    interface OnQueryTickes {

        void onResult(ITicketService ticketService);

    }

    interface OnResult {

        void onSucceed(LoginInfo loginInfo);

        void onFail(int errorCode, String errMsg);

    }

    /**
     * Success payload: the resulting ticket service, a raw byte buffer, and the elapsed login time
     * in milliseconds.
     */
    class LoginInfo {

        public ITicketService ticketService;
        public byte[] bizBuffer;
        public long timeCostInMilliseconds;

    }

    class LoginTickets {

        public String appid;
        public String auth_openid;
        public String auth_token;
        public String auth_expires;
        public String A2;
        public long uid;
        public long tinyID;
        public Bundle extra;

        /**
         * Prints only appid, auth_openid and auth_token, one per line. A2, uid, tinyID,
         * auth_expires and extra are left out.
         */
        @Override
        public String toString() {
            return appid + "\n" + auth_openid + "\n" + auth_token;
        }

    }
}
