/*
 * Share settings whose constructor fills the inherited share app IDs, app key and redirect URL.
 */
package com.tencent.falco;

import com.tencent.falco.base.config.ShareConfig;

public class FalcoShareConfig extends ShareConfig {


    FalcoShareConfig() {
        qqShare_AppID = "YOUR_QQ_APP_ID";
        wxShare_AppID = "YOUR_WX_SHARE_APP_ID";
        weibo_AppKey = "YOUR_WEIBO_APP_KEY";
        weibo_RedirectUrl = "http://share.example";
    }

}
