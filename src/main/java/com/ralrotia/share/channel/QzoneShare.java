/*
 * Shares a ShareEntity to Qzone as a link post, reusing QQShare's Tencent instance and temp-image
 * writer. share checks that QQ is installed, that the entity is non-null and that the context is
 * an Activity. It then builds a bundle with the title, summary, target URL and a one-element image
 * list. This class keeps its own listener and uiListener because QQShare's are private, so
 * onActivityResult is overridden to route SDK results here.
 */
package com.ralrotia.share.channel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;

import com.ralrotia.share.Share;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.ArrayList;

public class QzoneShare extends QQShare {

    /**
     * Separate from QQShare's private field; only this class's uiListener reads it.
     */
    private Share.ShareListener listener;

    public QzoneShare(Context context, String appId) {
        super(context, appId);
    }

    @Override
    public void share(Share.ShareEntity entity, Share.ShareListener listener) {
        if (!tencent.isQQInstalled(context)) {
            listener.onShareResult(4, 3);
            return;
        }
        if (entity == null) {
            listener.onShareResult(4, 0);
            return;
        }
        if (context == null || !(context instanceof Activity)) {
            listener.onShareResult(4, 0);
            return;
        }

        this.listener = listener;

        Bundle bundle = new Bundle();
        // 链接分享
        bundle.putInt("req_type", 1);
        bundle.putString("title", entity.getTitle());
        bundle.putString("summary", entity.getDescription());
        bundle.putString("targetUrl", entity.getTargetUrl());
        ArrayList<String> imageUrls = new ArrayList<String>();
        String imageUrl = null;
        // Image bytes win over an image URL. A decode or write failure reports 0 and stops rather
        // than falling back to the URL.
        if (entity.isLocalImage() && entity.getImageBytes() != null) {
            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactory.decodeByteArray(entity.getImageBytes(), 0, entity.getImageBytes().length);
            } catch (Exception e) {
            }
            if (bitmap != null) {
                String tempPath = saveTempImage(bitmap);
                if (!new File(tempPath).exists()) {
                    listener.onShareResult(4, 0);
                    return;
                }
                imageUrl = tempPath;
            } else {
                listener.onShareResult(4, 0);
                return;
            }
        } else if (!TextUtils.isEmpty(entity.getImageUrl())) {
            imageUrl = entity.getImageUrl();
        }

        // The list always holds exactly one element, which is null when neither source supplied an
        // image.
        imageUrls.add(imageUrl);
        bundle.putStringArrayList("imageUrl", imageUrls);

        tencent.shareToQzone((Activity) context, bundle, uiListener);
    }

    private IUiListener uiListener = new IUiListener() {
        // Same codes as QQShare's callbacks: 1 on completion, 0 on error, 2 on cancel.
        @Override
        public void onComplete(Object response) {
            if (listener != null) {
                listener.onShareResult(4, 1);
            }
        }

        @Override
        public void onError(UiError error) {
            if (listener != null) {
                listener.onShareResult(4, 0);
            }
        }

        @Override
        public void onCancel() {
            if (listener != null) {
                listener.onShareResult(4, 2);
            }
        }

    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Routes to this class's uiListener rather than QQShare's.
        Tencent.onActivityResultData(requestCode, resultCode, data, uiListener);
    }

}
