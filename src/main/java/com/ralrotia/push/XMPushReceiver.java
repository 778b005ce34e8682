package com.ralrotia.push;

import android.content.Context;
import android.os.Bundle;

import com.tencent.android.mipush.XMPushMessageReceiver;
import com.xiaomi.mipush.sdk.MiPushMessage;

/**
 * Only a type marker of 2 is dispatched; the clicked message's own fields are never copied into
 * the bundle.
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
        PushManager.getInstance().dispatchMessage(bundle);
    }
}
