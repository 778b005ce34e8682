/*
 * Service entry point for sharing. onLoad keeps the application context and listens for
 * "falco.share.result", the broadcast the default share dialog sends, and passes it to the
 * listener saved by openShareWithDefaultUI. share picks a channel by number: 3, 4 and 6 run a
 * channel object directly, while 1, 2 and 5 start ShareTransparentActivity and wait for a one-time
 * "action_onresult" broadcast. The static config supplies app IDs to the channels built here and
 * in ShareDialogFragment, so setConfig and onLoad must come before sharing.
 */
package com.tencent.falco.share;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.tencent.falco.base.IShareService;
import com.tencent.falco.base.config.ShareConfig;
import com.tencent.falco.base.context.FalcoContext;
import com.tencent.falco.share.channel.ShareBase;
import com.tencent.falco.share.channel.ShareToClipboard;
import com.tencent.falco.share.channel.ShareToWechat;
import com.tencent.falco.share.channel.ShareToWechatCircle;

/**
 * 分享组件
 */
public class ShareServiceComponent implements IShareService{

    private Context context;
    /**
     * Static so ShareDialogFragment can read it without a reference to this component. The last
     * setConfig call applies to all of them.
     */
    public static ShareConfig shareConfig;

    BroadcastReceiver  shareResultListener = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            if(onShareListener != null)
                onShareListener.onShare(intent.getIntExtra("channel",-1),intent.getIntExtra("status",-1));
        }
    };


    @Override
    public void onLoad(FalcoContext falcoContext) {
        context = falcoContext.getApplicationContext();
        context.registerReceiver(shareResultListener,new IntentFilter("falco.share.result"));
    }

    @Override
    public void onUnload() {
        // Guarded so that unloading without a prior onLoad does nothing, since onLoad registers
        // the receiver on this same context.
        if (context != null) {
            context.unregisterReceiver(shareResultListener);
        }
    }

    @Override
    public void setConfig(ShareConfig config) {
        shareConfig = config;
    }

    @Override
    public ShareConfig getConfig() {
        return shareConfig;
    }

    @Override
    public void share(Activity activity, ShareEntity shareEntity, int channel, OnShareListener listener) {
        // Codes outside 1 to 6 match no case, so nothing happens and the listener is never called.
        switch (channel){
            case 3:// 微信好友
                doShare("Wechat",shareEntity,new ShareToWechat(activity, shareConfig.wxShare_AppID),listener);
                break;
            case 1:// QQ好友
                doShareByActivity(activity,"QQ",shareEntity,channel,listener);
                break;
            case 6://复制链接
                doShare("copy",shareEntity,new ShareToClipboard(activity),listener);
                break;
            case 2:// 空间
                doShareByActivity(activity,"Qzone",shareEntity,channel,listener);
                break;
            case 4:// 朋友圈
                doShare("WechatCircle",shareEntity,new ShareToWechatCircle(activity,shareConfig.wxShare_AppID),listener);
                break;
            case 5:// 微博
                doShareByActivity(activity,"WeiBo",shareEntity,channel,listener);
                break;
        }
    }

    private void doShare(String channelName,ShareEntity shareEntity,ShareBase shareBase,OnShareListener listener){
        if(!TextUtils.isEmpty(channelName) && !TextUtils.isEmpty(shareEntity.getUrl())){
            shareEntity.setUrl(shareEntity.getUrl().replace("$from$", channelName));
        }
        shareBase.share(shareEntity,listener);
    }
    private void doShareByActivity(Context activity,String channelName,ShareEntity shareEntity,int channel,OnShareListener listener){

        if(!TextUtils.isEmpty(channelName) && !TextUtils.isEmpty(shareEntity.getUrl())){
            shareEntity.setUrl(shareEntity.getUrl().replace("$from$", channelName));
        }
        Intent intent = new Intent(activity,ShareTransparentActivity.class);
        intent.putExtra("share_entity",shareEntity);
        intent.putExtra("type",channel);
        // NEW_TASK is needed because the launch goes through the stored application context rather
        // than the activity passed in.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (listener != null){
                    listener.onShare(intent.getIntExtra("channel",0),intent.getIntExtra("status",0));
                }
                // Unregistering itself after the first broadcast makes each receiver one-shot.
                // Here missing extras default to 0.
                context.unregisterReceiver(this);
            }
        };
        // Registered on the application context stored by onLoad, which therefore has to have run
        // first.
        context.registerReceiver(receiver,new IntentFilter("action_onresult"));
    }

    private OnShareListener onShareListener;

    @Override
    public void openShareWithDefaultUI(Activity activity, ShareEntity shareEntity, OnShareListener listener) {
       // Only one listener is held, so a second call before the first result replaces the earlier
       // listener.
       this.onShareListener = listener;
        Intent intent = new Intent(activity,ShareAssistActivity.class);
        intent.putExtra("data",shareEntity);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
