/*
 * A bottom share dialog that lists share channels and shows only those whose bit is set in
 * shareInfo.channelFlags. Picking friends dismisses it and opens a friends dialog with the same
 * shareInfo and result listener. Any other channel builds a ShareEntity with the share URL, hands
 * it to ShareManager with a channel code, and dismisses. The result arrives through a listener,
 * becomes a toast on the main thread, and is forwarded to iShareResultListener after its codes are
 * mapped. shareInfo must be set before onCreate, which reads it.
 */
package com.ralrotia.eggplant.share;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.ralrotia.commonutils.ThreadUtils;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.room.dialog.ToastMessage;
import com.ralrotia.share.Share;
import com.ralrotia.share.ShareManager;

import java.net.URLEncoder;

public class ShareChannelDialog extends ShareDialog {

    public ShareChannelDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null dialogTitle falls back to the default channel title string.
        if ( shareInfo.dialogTitle == null ) {
            getTitleView().setText(context.getResources().getString(R.string.share_channel_title));
        } else {
            getTitleView().setText(shareInfo.dialogTitle);
        }

        // The view is inflated with no parent and then added to the content frame supplied by
        // ShareDialog.
        View view = LayoutInflater.from(context).inflate(R.layout.share_channel, null);
        getContentView().addView(view);

        //根据channel显示或者隐藏选项
        if((shareInfo.channelFlags & 1) == 0 ) {
            // Each clear bit hides one option: 1 friends, 2 WeChat, 4 QQ, 8 timeline, 0x10 Qzone.
            // For example, flags 0x06 leave only WeChat and QQ visible.
            view.findViewById(R.id.share_channel_friends).setVisibility(View.GONE);
        }
        if((shareInfo.channelFlags & 2) == 0 ) {
            view.findViewById(R.id.share_channel_wechat).setVisibility(View.GONE);
        }
        if((shareInfo.channelFlags & 4) == 0 ) {
            view.findViewById(R.id.share_channel_qq).setVisibility(View.GONE);
        }
        if((shareInfo.channelFlags & 8) == 0 ) {
            view.findViewById(R.id.share_channel_timeline).setVisibility(View.GONE);
        }
        if((shareInfo.channelFlags & 0x10) == 0 ) {
            view.findViewById(R.id.share_channel_qzone).setVisibility(View.GONE);
        }

        // Listeners are attached to every option, hidden or not; a GONE view takes no clicks.
        view.findViewById(R.id.share_channel_friends).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This dialog is dismissed first, then the friends dialog is built from the same
                // shareInfo and listener.
                dismiss();
                new ShareDialogBuilder()
                        .setShareInfo(shareInfo)
                        .setResultListener(iShareResultListener)
                        .createFriendsDialog(context)
                        .show();
            }
        });

        view.findViewById(R.id.share_channel_wechat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Channel codes passed to ShareManager here and below are: WeChat 1, timeline 2,
                // QQ 3, Qzone 4.
                doShare(1);
            }
        });

        view.findViewById(R.id.share_channel_qq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doShare(3);
            }
        });

        view.findViewById(R.id.share_channel_timeline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doShare(2);
            }
        });

        view.findViewById(R.id.share_channel_qzone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doShare(4);
            }
        });
    }

    /**
     * An explicit shareUrl wins. Otherwise the URL is built from the share_url base plus roomId,
     * img (coverUrl) and content, with img and content URL-encoded as UTF-8. For example, roomId 7 and image
     * "a b" give "...?roomId=7&img=a+b&content=...". If encoding throws, the URL stops at whatever
     * was appended before.
     */
    private String getShareUrl() {
        String url = null;
        if( shareInfo.shareUrl != null ) {
            url = shareInfo.shareUrl;
        } else {
            url = context.getResources().getString(R.string.share_url)+"?";
            url += "roomId=";
            url += shareInfo.roomId;
            try {
                url += "&img=";
                url += URLEncoder.encode(shareInfo.coverUrl,"UTF-8");
                url += "&content=";
                url += URLEncoder.encode(shareInfo.content, "UTF-8");
            }catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return url;
    }

    private void doShare(int channel) {
        // The share URL is computed at click time, from the current shareInfo.
        Share.ShareEntity shareEntity = new Share.ShareEntity(shareInfo.title, shareInfo.shareDescription, getShareUrl(),shareInfo.coverUrl);
        ShareManager.getInstance().share(context, shareEntity, channel, new Share.ShareListener() {
            @Override
            public void onShareResult(final int type,final int status) {
                // The share result is posted to the main thread, so the toast and the listener
                // both run there.
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Status 1 shows the success toast, 2 the cancel toast, 3 the uninstall
                        // toast, and any other value the failure toast.
                        switch (status) {
                            case 1:
                                new ToastMessage(context, context.getResources().getString(R.string.share_success), ToastMessage.ToastType.OK).show();
                                break;
                            case 2:
                                new ToastMessage(context, context.getResources().getString(R.string.share_cancel), ToastMessage.ToastType.ALERT).show();
                                break;
                            case 3:
                                new ToastMessage(context, context.getResources().getString(R.string.share_uninstall), ToastMessage.ToastType.ALERT).show();
                                break;
                            default:
                                new ToastMessage(context, context.getResources().getString(R.string.share_fail), ToastMessage.ToastType.ERROR).show();
                                break;
                        }
                        // The listener is told after the toast, whatever the status, with the
                        // codes remapped.
                        if (iShareResultListener != null) {
                            iShareResultListener.onShareResult(transferToResultInfo(type, status));
                        }
                    }
                });

            }
        });
        // The dialog closes right after the share starts, without waiting for a result; the
        // callback uses only context and the listener, not this dialog's views.
        dismiss();
    }

    /**
     * Maps ShareManager codes to ShareResultInfo. Type 1 stays 1, 2 becomes 3, 3 becomes 2, 4
     * stays 4, and other values keep the default. Status 1 becomes 0, 2 stays 2, and anything else becomes 1.
     */
    private ShareResultListener.ShareResultInfo transferToResultInfo(int type, int status) {
        ShareResultListener.ShareResultInfo ret = new ShareResultListener.ShareResultInfo();
        switch (type) {
            case 1:
                ret.type = 1;
                break;
            case 2:
                ret.type = 3;
                break;
            case 3:
                ret.type = 2;
                break;
            case 4:
                ret.type = 4;
                break;
            default:
                break;
        }

        switch (status) {
            case 1:
                ret.status = 0;
                break;
            case 2:
                ret.status = 2;
                break;
            default:
                ret.status = 1;
                break;

        }
        return ret;
    }
 }
