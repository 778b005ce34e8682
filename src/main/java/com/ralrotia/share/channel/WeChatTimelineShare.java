/*
 * WeChat channel fixed to scene 2, posting to the timeline.
 */
package com.ralrotia.share.channel;

import android.content.Context;

public class WeChatTimelineShare extends WeChatShare {

    public WeChatTimelineShare(Context context, String appId) {
        super(context, 2, appId);
    }
}
