/*
 * Picks the share channel from the launching intent's "type" extra and builds its sharer with the
 * app id or key from ShareServiceComponent's config. It then hands that sharer the entity. The
 * sharer's answer comes back through onShare, which broadcasts the channel and status and closes
 * the activity. Results that the channel app returns to this activity are forwarded to the sharer
 * in onActivityResult, so the sharer must stay in the field while the activity lives.
 */
package com.tencent.falco.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.falco.base.IShareService;
import com.tencent.falco.share.channel.ShareBase;
import com.tencent.falco.share.channel.ShareToQQ;
import com.tencent.falco.share.channel.ShareToQZone;
import com.tencent.falco.share.channel.ShareToWeibo;

/**
 * Hosts a share that needs an activity (QQ, QZone, Weibo): extras "share_entity" and "type"
 * (the channel); the result goes out as broadcast "action_onresult" with "channel" and
 * "status", then the screen closes.
 */
public class ShareTransparentActivity extends Activity {
    private ShareBase mShare;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IShareService.ShareEntity entity = (IShareService.ShareEntity) getIntent().getSerializableExtra("share_entity");
        // A missing type reads as 0, and any value outside the three cases leaves mShare null.
        int type = getIntent().getIntExtra("type", 0);
        switch (type) {
            case IShareService.SHARE_CHANNEL_QQ:
                mShare = new ShareToQQ(this, ShareServiceComponent.shareConfig.qqShare_AppID);
                break;
            case IShareService.SHARE_CHANNEL_QZONE:
                mShare = new ShareToQZone(this, ShareServiceComponent.shareConfig.qqShare_AppID);
                break;
            case IShareService.SHARE_CHANNEL_SINA_WEIBO:
                mShare = new ShareToWeibo(this, ShareServiceComponent.shareConfig.weibo_AppKey,
                        ShareServiceComponent.shareConfig.weibo_RedirectUrl);
                break;
            default:
                break;
        }
        // Without a sharer or an entity nothing is attempted: the failure is broadcast and the
        // activity finishes at once.
        if (mShare == null || entity == null) {
            onShare(type, IShareService.SHARE_STATUS_FAILED);
            return;
        }
        mShare.share(entity, this::onShare);
    }

    private void onShare(int channel, int status) {
        Intent intent = new Intent("action_onresult");
        intent.putExtra("channel", channel);
        intent.putExtra("status", status);
        sendBroadcast(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mShare != null) {
            mShare.onActivityResult(requestCode, resultCode, data);
        }
    }
}
