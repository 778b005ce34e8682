/*
 * Sends shares to a WeChat friend through the Weixin base class, tagged with the friend channel.
 */
package com.tencent.falco.share.channel;

import android.content.Context;

import com.tencent.falco.base.IShareService;

/**
 * Share to a WeChat friend.
 */
public class ShareToWechat extends BaseShareWeixin {
    public ShareToWechat(Context context, String appId) {
        super(context, IShareService.SHARE_CHANNEL_WEIXIN_FRIEND, appId);
    }
}
