/*
 * Starts a login of the given type through the shared LoginManager. On first use it fetches that
 * manager and sets the application context, app id and app key on it, then reuses it for later
 * logins.
 */
package com.ralrotia.eggplant.model;

import com.ralrotia.commonutils.AppContext;
import com.ralrotia.login.LoginCallback;
import com.ralrotia.login.LoginManager;

public class LoginHelper {
    LoginManager loginClient;


    public void login(LoginManager.LoginType loginType, LoginCallback loginCallback) {
        getLoginClient().doLogin(loginType, loginCallback);
    }

    private LoginManager getLoginClient() {
        if (loginClient == null) {
            loginClient = LoginManager.getInstance();
            loginClient.context = AppContext.getContext();
            loginClient.appId = "YOUR_WX_APP_ID";
            loginClient.appKey = "YOUR_QQ_APP_ID";
        }

        return loginClient;
    }
}
