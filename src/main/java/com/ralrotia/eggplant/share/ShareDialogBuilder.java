/*
 * Gathers the share content and result listener through chained setters, then copies both into a
 * new channel or friends dialog. Values are read when a create method runs, so later setter calls
 * do not reach dialogs already built.
 */
package com.ralrotia.eggplant.share;

import android.app.Dialog;
import android.content.Context;

public class ShareDialogBuilder {

    private ShareInfo shareInfo;
    private ShareResultListener resultListener;

    public ShareDialogBuilder setShareInfo(ShareInfo shareInfo) {
        this.shareInfo = shareInfo;
        return this;
    }

    public ShareDialogBuilder setResultListener(ShareResultListener resultListener) {
        this.resultListener = resultListener;
        return this;
    }

    /**
     * Both create methods configure the dialog the same way and differ only in the concrete dialog
     * type.
     */
    public Dialog createChannelDialog(Context context) {
        ShareDialog dialog = new ShareChannelDialog(context);
        dialog.setShareInfo(shareInfo);
        dialog.setIShareResultListener(resultListener);
        return dialog;
    }

    public Dialog createFriendsDialog(Context context) {
        ShareDialog dialog = new ShareFriendsDialog(context);
        dialog.setShareInfo(shareInfo);
        dialog.setIShareResultListener(resultListener);
        return dialog;
    }
}
