/*
 * Shares an entity to QZone through the inherited mTencent client, always reporting on channel 2.
 * share checks the app, the entity and the context, builds a parameter bundle and starts the SDK
 * with mCallBack. mCallBack maps complete, error and cancel to 1, 0 and 2. It only fires if the
 * hosting Activity forwards its result to onActivityResult.
 */
package com.tencent.falco.share.channel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.falco.base.IShareService;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

public class ShareToQZone extends ShareToQQ {

    public ShareToQZone(Context context, String appId) {
        super(context, appId);
    }

    /**
     * Set only after the early checks pass, so callbacks reach the listener of the last share that
     * got to the SDK.
     */
    private IShareService.OnShareListener mOnShareListener;

    @Override
	public void share(IShareService.ShareEntity entity, IShareService.OnShareListener listener) {
        // Every early return calls the listener without a null check, so callers must pass one.
        if (!mTencent.isQQInstalled(context)) {
            listener.onShare(2, 3);
            return;
        }
        if (entity == null) {
            listener.onShare(2, 0);
            return;
        }
        // The SDK call is started from the context, so it must be an Activity.
        if (context == null || !(context instanceof Activity)){
            listener.onShare(2, 0);
            return;
        }
        mOnShareListener = listener;
        final Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", entity.getTitle());
        params.putString("summary", entity.getContent());
        params.putString("targetUrl", entity.getUrl());
        ArrayList<String> imageUrls = new ArrayList<String>();

        // Stays null when there is no image source, and that null is still added to the imageUrl
        // list.
        String imgPath = null;
        // A decode failure reports 0 and the share does not go ahead.
        if (entity.isShareBigImg() && entity.getImage() != null) {
            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactory.decodeByteArray(entity.getImage(), 0, entity.getImage().length);
            } catch (Exception e) {
                listener.onShare(2, 0);
                return;
            }
            if (bitmap != null) {
                imgPath = saveBmpToLocal(bitmap);
            } else {
                listener.onShare(2, 0);
                return;
            }
        } else if (!TextUtils.isEmpty(entity.getImgUrl())) {
            // The image URL is passed through unchanged, whether remote or local.
            imgPath = entity.getImgUrl();
        }

        imageUrls.add(imgPath);
        params.putStringArrayList("imageUrl", imageUrls);
        mTencent.shareToQzone((Activity) context, params, mCallBack);
	}

    private IUiListener mCallBack = new IUiListener() {
        @Override
        public void onComplete(Object o) {
            if (mOnShareListener != null)
                mOnShareListener.onShare(2, 1);
        }

        @Override
        public void onError(UiError uiError) {
            if (mOnShareListener != null)
                mOnShareListener.onShare(2, 0);
        }

        @Override
        public void onCancel() {
            if (mOnShareListener != null)
                mOnShareListener.onShare(2, 2);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Tencent.onActivityResultData(requestCode, resultCode, data, mCallBack);
    }
}
