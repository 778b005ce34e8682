package com.tencent.falco.share.channel;

import android.content.Context;
import android.content.Intent;

import com.tencent.falco.base.IShareService;

/**
 * One share channel.
 */
public abstract class ShareBase {
    protected Context context;

    public ShareBase(Context context) {
        this.context = context;
    }

    public abstract void share(IShareService.ShareEntity entity, IShareService.OnShareListener listener);

    /**
     * The channel app's answer, for channels that reply through the hosting activity.
     */
    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
}
