/*
 * Shares a ShareEntity to QQ through the Tencent SDK, picking one of four paths from the entity's
 * contents: image bytes decoded and written to a temp JPEG, a local image path (optionally with
 * audio), a link with a title, or a plain-text ACTION_SEND intent aimed at the QQ package. The SDK
 * paths pass uiListener to shareToQQ, and its callbacks report through the listener stored by
 * share(). The host activity must forward its result to onActivityResult so those callbacks fire.
 * QzoneShare reuses the protected tencent instance and saveTempImage.
 */
package com.ralrotia.share.channel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.ralrotia.share.Share;
import com.ralrotia.share.utils.ActivityStarter;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class QQShare extends ShareChannel {

    /**
     * Set by share() only after the install check passes, so the asynchronous uiListener callbacks
     * can reach the caller; each later share call replaces it.
     */
    private Share.ShareListener listener;

    // 注意这个变量是给QzoneShare公用的，所以不可以改为private
    protected Tencent tencent;

    public QQShare(Context context, String appId) {
        super(context);
        // One SDK instance per channel, created for the given appId at construction.
        tencent = Tencent.createInstance(appId, context);
    }

    /**
     * Writes to a fixed file name, so each call overwrites the previous image. The path is
     * returned even when writing failed, so callers check that the file exists.
     */
    protected static String saveTempImage(Bitmap bitmap) {
        String tempPath = Environment.getExternalStorageDirectory() + File.separator + "/Tencent/now/share/temp/";
        File file = new File(tempPath);
        if (!file.exists()) {
            // The mkdirs result is ignored; if the directory is missing, opening the stream fails,
            // writeBitmap deletes the target, and the caller's existence check reports the
            // failure.
            file.mkdirs();
        }
        String imagePath = tempPath + File.separator + "share_to_qq.jpg";
        writeBitmap(bitmap, new File(imagePath));
        return imagePath;
    }

    /**
     * Write errors are logged and the file is removed; the stream is closed whenever it was opened.
     */
    private static void writeBitmap(Bitmap bitmap, File file) {
        FileOutputStream fos = null;
        boolean written = false;
        try {
            try {
                fos = new FileOutputStream(file);
                // compress returns false when encoding fails; quality 100 keeps the JPEG at full
                // quality.
                written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // A failed close is treated like a failed write, so the file is deleted below.
                    written = false;
                    e.printStackTrace();
                }
            }
        }
        // Deleting here is what makes the caller's exists() check work as the failure signal.
        if (!written) {
            file.delete();
        }
    }

    /**
     * 腾讯分享的最终结果
     */
    private IUiListener uiListener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
            // listener is null until a share call passes the install check, and onActivityResult
            // may deliver a callback before that. Completion reports 1.
            if (listener != null) {
                listener.onShareResult(3, 1);
            }
        }

        @Override
        public void onError(UiError error) {
            // SDK errors report 0; the UiError details are not passed on.
            if (listener != null) {
                listener.onShareResult(3, 0);
            }
        }

        @Override
        public void onCancel() {
            // Cancellation reports 2.
            if (listener != null) {
                listener.onShareResult(3, 2);
            }
        }

    };

    @Override
    public void share(Share.ShareEntity data, Share.ShareListener listener) {
        // The not-installed result (3) goes straight to the argument, leaving the stored listener
        // unchanged.
        if (!tencent.isQQInstalled(context)) {
            listener.onShareResult(3, 3);
            return;
        }
        this.listener = listener;

        // Branch order sets priority: image bytes, then a local image path, then a link with both
        // target URL and title, and otherwise plain text.
        if (data.isLocalImage() && data.getImageBytes() != null) {

            Bitmap bitmap = null;
            try {
                // decodeByteArray returns null for undecodable bytes; that case and any exception
                // both end at the result 0 below.
                bitmap = BitmapFactory.decodeByteArray(data.getImageBytes(), 0,
                        data.getImageBytes().length);
            } catch (Exception e) { /* 解码失败: reported below */
            }
            if (bitmap != null) {
                String tempPath = saveTempImage(bitmap);
                // The file exists only if writeBitmap succeeded.
                if (!new File(tempPath).exists()) {
                    listener.onShareResult(3, 0);
                    return;
                }
                Bundle params = new Bundle();
                params.putString("imageLocalUrl", tempPath);
                // 图片分享
                params.putInt("req_type", 5);
                params.putInt("cflag", 0x02);
                tencent.shareToQQ((Activity) context, params, uiListener);
            } else {
                listener.onShareResult(3, 0);
            }
        } else if(data.isLocalImage() && !TextUtils.isEmpty(data.getImageUrl()) && !data.getImageUrl().startsWith("http")){
            Bundle params = new Bundle();
            params.putString("imageLocalUrl", data.getImageUrl());
            // 图片分享
            params.putInt("req_type", 5);
            params.putInt("cflag", 0x02);
            // Audio changes req_type from 5 to 2 but keeps imageLocalUrl.
            if (!TextUtils.isEmpty(data.getAudioUrl())) {
                // 音乐分享
                params.putInt("req_type", 2);
                params.putString("audio_url", data.getAudioUrl());
            }
            tencent.shareToQQ((Activity) context, params, uiListener);
        } else if (!TextUtils.isEmpty(data.getTargetUrl()) &&
                !TextUtils.isEmpty(data.getTitle())) {
            // shareToQQ needs an Activity; with any other context this branch ends without a call.
            if (context instanceof Activity) {
                final Bundle params = new Bundle();
                // 链接分享
                params.putInt("req_type", 1);
                params.putString("title", data.getTitle());
                params.putString("summary", data.getDescription());
                params.putString("targetUrl", data.getTargetUrl());
                if (!TextUtils.isEmpty(data.getImageUrl())) {
                    params.putString("imageUrl", data.getImageUrl());
                }
                // Audio turns the link share into a music share; the title, summary and URL stay
                // as set.
                if (!TextUtils.isEmpty(data.getAudioUrl())) {
                    // 音乐分享
                    params.putInt("req_type", 2);
                    params.putString("audio_url", data.getAudioUrl());
                }

                tencent.shareToQQ((Activity) context, params, uiListener);
            }
        } else {
            // QQ 文本分享
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // Finds an activity in the QQ package that accepts text/plain; the first match is
            // used.
            List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, 0);
            String targetClassName = "";
            for (ResolveInfo r : activities) {
                if (TextUtils.equals("com.tencent.mobileqq", r.activityInfo.packageName)) {
                    targetClassName = r.activityInfo.name;
                    break;
                }
            }

            Intent targetIntent = new Intent(Intent.ACTION_SEND);
            targetIntent.setType("text/plain");
            targetIntent.putExtra(Intent.EXTRA_SUBJECT, data.getTitle());
            targetIntent.setClassName("com.tencent.mobileqq", targetClassName);
            // NEW_TASK is required when context is not an Activity.
            targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            targetIntent.putExtra(Intent.EXTRA_TEXT, data.getDescription());
            // The result reflects only whether startSafely reports a launch (1 if so, 0 if not),
            // not what the user does in QQ.
            if (ActivityStarter.startSafely(context, targetIntent)) {
                if (listener != null) {
                    listener.onShareResult(3, 1);
                }
            } else {
                if (listener != null) {
                    listener.onShareResult(3, 0);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The SDK matches the request and calls back into uiListener, which then reports to the
        // stored listener.
        Tencent.onActivityResultData(requestCode, resultCode, data, uiListener);
    }

}
