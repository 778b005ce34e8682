/*
 * Copies the share entity's url to the clipboard as plain text labelled with its title, and
 * reports the outcome on the copy channel at once, with no activity round trip.
 */
package com.tencent.falco.share.channel;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.tencent.falco.base.IShareService;

/**
 * "Copy link": the share url goes to the clipboard.
 */
public class ShareToClipboard extends ShareBase {
    public ShareToClipboard(Context context) {
        super(context);
    }

    @Override
    public void share(IShareService.ShareEntity entity, IShareService.OnShareListener listener) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Fails when no clipboard service is returned or the entity has no url, and the listener
        // still hears the failure.
        boolean ok = cm != null && entity.getUrl() != null;
        if (ok) {
            cm.setPrimaryClip(ClipData.newPlainText(entity.getTitle(), entity.getUrl()));
        }
        if (listener != null) {
            listener.onShare(IShareService.SHARE_CHANNEL_COPY,
                    ok ? IShareService.SHARE_STATUS_COMPLETE : IShareService.SHARE_STATUS_FAILED);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
