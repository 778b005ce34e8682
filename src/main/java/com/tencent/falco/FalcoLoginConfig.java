/*
 * Login settings whose constructor turns on QQ login and fills the QQ and wx app fields.
 */
package com.tencent.falco;

import com.tencent.falco.base.config.LoginConfig;

public class FalcoLoginConfig extends LoginConfig {

    FalcoLoginConfig() {
        support_qq_login = true;
        qq_openSDK_AppID = "YOUR_QQ_APP_ID";
        wx_AppID = "YOUR_WX_LOGIN_APP_ID";
        wx_AppSecret = "";
    }

}
