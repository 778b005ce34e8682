package com.ralrotia.push;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.tencent.android.mipush.XMPushMessageReceiver;
import com.xiaomi.mipush.sdk.MiPushMessage;

/**
 * A notification click is dispatched as type 2 with the message's link as KEY_URI.
 */
public class XMPushReceiver extends XMPushMessageReceiver {
    /**
     * 用户点击了通知栏消息执行逻辑
     *
     */
    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        super.onNotificationMessageClicked(context, message);
        Bundle bundle = new Bundle();
        bundle.putInt("KEY_TYPE", 2);
        // The message's content is the link the click opens.
        if (message.getContent() != null) {
            bundle.putParcelable("KEY_URI", Uri.parse(message.getContent()));
        }
        PushController.getInstance().dispatchMessage(bundle);
    }
}
