/*
 * WeChat channel fixed to scene 1, sending to a friend chat.
 */
package com.ralrotia.share.channel;

import android.content.Context;

public class WeChatSessionShare extends WeChatShare {

    public WeChatSessionShare(Context context, String appId) {
        super(context, 1, appId);
    }
}
