/*
 * Holds the app ids and redirect URL that the QQ, WeChat and Weibo sharing SDKs use.
 */
package com.tencent.falco.base.config;

public class ShareConfig {
    public String qqShare_AppID;
    public String wxShare_AppID;
    public String weibo_AppKey;
    public String weibo_RedirectUrl;
}
