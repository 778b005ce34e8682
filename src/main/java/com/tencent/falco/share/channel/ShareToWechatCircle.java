/*
 * Sends shares to WeChat Moments through the Weixin base class, tagged with the circle channel.
 */
package com.tencent.falco.share.channel;

import android.content.Context;

import com.tencent.falco.base.IShareService;

/**
 * Share to WeChat Moments.
 */
public class ShareToWechatCircle extends BaseShareWeixin {
    public ShareToWechatCircle(Context context, String appId) {
        super(context, IShareService.SHARE_CHANNEL_WEIXIN_CIRCLE, appId);
    }
}
