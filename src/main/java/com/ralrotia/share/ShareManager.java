/*
 * Routes a share request to a platform by its numeric code and forwards the outcome to the
 * caller's listener. WeChat friend and timeline shares run directly through a ShareChannel, while
 * QQ and Qzone shares are launched in ShareTransparentActivity. In both cases the final result
 * arrives later as a broadcast, caught by a one-shot receiver that unregisters itself after its
 * first delivery.
 */
package com.ralrotia.share;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.ralrotia.share.channel.ShareChannel;
import com.ralrotia.share.channel.WeChatSessionShare;
import com.ralrotia.share.channel.WeChatTimelineShare;
import com.ralrotia.share.utils.ShareTransparentActivity;

public class ShareManager implements Share {

    /**
     * Holder idiom: the instance is created on the first getInstance call, and JVM class
     * initialisation makes that creation happen once.
     */
    private static class SingletonHolder {
        private static final ShareManager INSTANCE = new ShareManager();
    }

    public static ShareManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Codes 1 to 4 match the channel numbering on ShareListener; any other code returns without
     * calling the listener.
     */
    public void share(Context context, ShareEntity entity, int platform, ShareListener listener) {

        switch (platform) {

            // 微信好友
            case 1:
                shareViaChannel(context, new WeChatSessionShare(context, "YOUR_WECHAT_APP_ID"), entity, listener);
                break;

            // 微信朋友圈
            case 2:
                shareViaChannel(context, new WeChatTimelineShare(context, "YOUR_WECHAT_APP_ID"), entity, listener);
                break;

            // QQ
            case 3:
                shareViaActivity(context, 3, entity, listener);
                break;

            // QQ空间
            case 4:
                shareViaActivity(context, 4, entity, listener);
                break;

            default:
                break;
        }

    }

    /**
     * 通过透明Activity分享
     *
     * @param channel  渠道
     * @param entity   分享实体
     * @param listener 事件监听
     */
    private void shareViaActivity(final Context context, int channel, ShareEntity entity, final ShareListener listener) {
        Intent intent = new Intent(context, ShareTransparentActivity.class);
        intent.putExtra("KEY_SHARE_CHANNEL", channel);
        intent.putExtra("KEY_SHARE_APPID", "YOUR_QQ_APP_ID");
        intent.putExtra("KEY_SHARE_ENTITY", entity);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        // Reads channel and status from the broadcast extras, defaulting each to 0, which as a
        // status means failure. It then unregisters itself, so each share registers a fresh
        // receiver.
        final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent data) {
                if (listener != null) {
                    listener.onShareResult(data.getIntExtra("KEY_SHARE_CHANNEL", 0),
                            data.getIntExtra("KEY_SHARE_STATUS", 0));
                }
                context.unregisterReceiver(this);
            }
        };

        IntentFilter filter = new IntentFilter("ACTION_ONRESULT");
        registerAppReceiver(context, broadcastReceiver, filter);
    }

    /**
     * From API 33 the receiver is registered as not exported, so only broadcasts from this app or
     * the system reach it; older versions have no such flag.
     */
    private static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * 分享通过ShareChannel
     *
     * @param channel  渠道
     * @param entity   分享实体
     * @param listener 事件监听
     */
    private void shareViaChannel(final Context context, final ShareChannel channel, ShareEntity entity, ShareListener listener) {

        // The channel gets the listener directly, so problems it finds at once (not installed,
        // request refused) are reported immediately; the broadcast below carries only the later
        // platform response.
        channel.share(entity, listener);

        final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, final Intent data) {

                // The response intent reaches the channel's onActivityResult on the main thread
                // after 500 ms, with request and result codes passed as 0.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        channel.onActivityResult(0, 0, data);
                    }
                }, 500);

                // Any exception from unregistering is printed and swallowed; delivery has already
                // been posted above.
                try {
                    context.unregisterReceiver(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        IntentFilter filter = new IntentFilter("ACTION_WX_ONRESULT");
        registerAppReceiver(context, broadcastReceiver, filter);
    }

}
