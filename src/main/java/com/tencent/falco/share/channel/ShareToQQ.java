/*
 * Shares a ShareEntity to QQ in one of three ways: a local big-image share, a plain-text system
 * send intent aimed at the QQ app, or a link or audio share through the Tencent SDK. SDK shares
 * report back through mCallBack, which depends on onActivityResult forwarding activity results to
 * Tencent.onActivityResultData. The intent path reports success or failure right after launching.
 * saveBmpToLocal and bitmapToFile write in-memory image bytes to a fixed JPEG on external storage
 * so the SDK can take a local path. All results go to the listener on channel 1.
 */
package com.tencent.falco.share.channel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.tencent.falco.base.IShareService;
import com.tencent.falco.share.util.ShareUtil;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class ShareToQQ extends ShareBase {
    /**
     * Protected so ShareToQZone can reuse the same SDK instance for its install check and QZone
     * share.
     */
    protected Tencent mTencent;

    public ShareToQQ(Context context, String appId) {
        super(context);
        mTencent = Tencent.createInstance(appId, context);
    }

    /**
     * A directory relative to external storage, used by saveBmpToLocal.
     */
    public static final String SHARE_TEMP_FILE = "/Tencent/now/share/temp/";
    /**
     * Kept so mCallBack, which fires later via onActivityResult, can report to the caller of the
     * latest share.
     */
    private IShareService.OnShareListener mOnShareListener;

    @Override
	public void share(IShareService.ShareEntity entity, IShareService.OnShareListener listener) {
        // The install check runs before any entity access, and result 3 goes to the listener.
        if (!mTencent.isQQInstalled(context)) {
            listener.onShare(1, 3);
            return;
        }
        mOnShareListener = listener;
        // In-memory bytes are decoded, saved to a file, and shared by local path. The SDK calls
        // cast context to Activity.
        if (entity.isShareBigImg() && entity.getImage() != null) {
            Bitmap bitmap = null;

            try {
                bitmap = BitmapFactory.decodeByteArray(entity.getImage(), 0, entity.getImage().length);
            } catch (Exception e) {
                listener.onShare(1, 0);
            }
            if (bitmap != null){
                String imagePath = saveBmpToLocal(bitmap);
                Bundle params = new Bundle();
                params.putString( "imageLocalUrl", imagePath);
                params.putInt( "req_type", 5 );
                params.putInt( "cflag", 2 );
                mTencent.shareToQQ( (Activity) context, params, mCallBack );
            } else {
                listener.onShare(1, 0);
            }
        } else if (entity.isShareBigImg() && !TextUtils.isEmpty(entity.getImgUrl())&& !entity.getImgUrl().startsWith("http"))
        {
            Bundle    params  =   new Bundle();
            params.putString( "imageLocalUrl", entity.getImgUrl());
            params.putInt( "req_type", 5 );
            params.putInt( "cflag", 2 );
            if(!TextUtils.isEmpty(entity.getAudioUrl())){
                params.putInt("req_type", 2);
                params.putString("audio_url", entity.getAudioUrl());
            }
            mTencent.shareToQQ( (Activity) context, params, mCallBack );
        } else{
            // A missing URL or title falls back to a plain-text ACTION_SEND intent. The first QQ
            // activity found among the text/plain handlers supplies the class name, which stays
            // empty if none is found.
            if (TextUtils.isEmpty(entity.getUrl()) || TextUtils.isEmpty(entity.getTitle())) {
                String ClassName = "";
                Intent lIntent = new Intent(Intent.ACTION_SEND);
                lIntent.setType("text/plain");
                List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(lIntent, 0);
                for (int i = 0; i < resInfo.size(); i++) {
                    ResolveInfo ri = resInfo.get(i);
                    if (TextUtils.equals("com.tencent.mobileqq", ri.activityInfo.packageName)) {
                        ClassName = ri.activityInfo.name;
                        break;
                    }
                }
                Intent shareQQ = new Intent(Intent.ACTION_SEND);
                shareQQ.setType("text/plain");
                shareQQ.putExtra(Intent.EXTRA_SUBJECT, entity.getTitle());

                shareQQ.setClassName("com.tencent.mobileqq", ClassName);

                shareQQ.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shareQQ.putExtra(Intent.EXTRA_TEXT, entity.getContent());

                // Success here means only that the activity started, so result 1 is reported
                // before the user finishes sharing.
                if (ShareUtil.startActivity(context, shareQQ)) {
                    if (listener != null) {
                        listener.onShare(1, 1);
                    }
                } else {
                    if (listener != null) {
                        listener.onShare(1, 0);
                    }
                }
            }else {
                // Link shares need an Activity context; otherwise share returns without notifying
                // the listener.
                if (!(context instanceof Activity)){
                    return;
                }
                Bundle params = new Bundle();
                params.putInt("req_type", 1);
                params.putString("title", entity.getTitle());
                params.putString("summary", entity.getContent());
                params.putString("targetUrl", entity.getUrl());
                // A non-empty image URL is passed through, and an audio URL switches req_type from
                // 1 to 2.
                if (!TextUtils.isEmpty(entity.getImgUrl())) {
                    params.putString("imageUrl", entity.getImgUrl());
                }
                if(!TextUtils.isEmpty(entity.getAudioUrl())){
                    params.putInt("req_type", 2);
                    params.putString("audio_url", entity.getAudioUrl());
                }
                mTencent.shareToQQ((Activity) context, params, mCallBack);
            }
		}
	}

    /**
     * Maps SDK outcomes to listener results: complete becomes 1, error 0 and cancel 2, all on
     * channel 1.
     */
    private IUiListener mCallBack = new IUiListener() {
        @Override
        public void onComplete(Object o) {
            if (mOnShareListener != null)
                mOnShareListener.onShare(1, 1);
        }

        @Override
        public void onError(UiError uiError) {
            if (mOnShareListener != null)
                mOnShareListener.onShare(1, 0);
        }

        @Override
        public void onCancel() {
            if (mOnShareListener != null)
                mOnShareListener.onShare(1, 2);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Tencent.onActivityResultData(requestCode, resultCode, data, mCallBack);
    }

    /**
     * Writes the bitmap to the same file name each time, overwriting the previous share image. It
     * creates the directory first and returns the path whatever bitmapToFile reports.
     */
    public static String saveBmpToLocal(Bitmap bmp) {
        String imgPath = Environment.getExternalStorageDirectory() + File.separator + SHARE_TEMP_FILE;
        File dir = new File(imgPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        imgPath = imgPath + File.separator + "share_to_qq" + ".jpg";
        File file = new File(imgPath);
        bitmapToFile(bmp, file);
        return imgPath;
    }

    /**
     * Saves the bitmap as a JPEG at quality 100. The result is false only when an exception is
     * thrown, and a failing close is ignored.
     */
    public static boolean bitmapToFile(Bitmap bitmap, File file) {
        boolean result = true;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (Exception e) {
            result = false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }

        return result;
    }
}
