/*
 * Shares an entity to Weibo through the Sina Weibo SDK, reporting on channel 5. share checks the
 * app and the entity, then resolves an optional bitmap from raw bytes, a downloaded or local
 * image, or a drawable resource. It passes that bitmap to weiboShare, which builds a text message
 * with an optional image and hands it to a new WbShareHandler. The outcome arrives only when the
 * hosting Activity forwards its result to onActivityResult, which maps success, cancel and failure
 * to 1, 2 and 0. The entity, listener and big-image flag are kept in fields because they are read
 * after share returns.
 */
package com.tencent.falco.share.channel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.tencent.falco.base.IShareService;
import com.tencent.falco.share.request.BitmapAsyncTask;

import java.io.File;

public class ShareToWeibo extends ShareBase {
    /**
     * Created anew on each share and kept so onActivityResult reaches the same handler; null until
     * the first share.
     */
    private WbShareHandler mShareHandler;
    /**
     * Copied from the entity so getTextObj can drop the text for big-image shares.
     */
    private boolean mIsShareBigImg;
    private IShareService.ShareEntity data;
    private IShareService.OnShareListener listener;

    /**
     * The SDK is installed with the application context and a fixed scope list, but the stored
     * context stays as given because weiboShare casts it to Activity.
     */
    public ShareToWeibo(Context context, String appKey, String redirectUrl) {
        super(context);
        this.context = context;
        WbSdk.install(this.context.getApplicationContext(),
                new AuthInfo(this.context.getApplicationContext(), appKey, redirectUrl,
                        "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write"));
    }

    @Override
    public void share(final IShareService.ShareEntity data, final IShareService.OnShareListener listener) {
        final Context activityContext = context;
        // The listener is used without a null check, so callers must pass one; both early returns
        // come before the fields are set.
        if (!WbSdk.isWbInstall(activityContext)) {
            listener.onShare(5, 3);
            return;
        }
        if (null == data) {
            listener.onShare(5, 0);
            return;
        }
        
        this.listener = listener;
        this.data = data;
        mIsShareBigImg = data.isShareBigImg();

        // Bytes that do not decode still share, as text alone.
        if (data.isShareBigImg() && data.getImage() != null) {
            Bitmap  bitmap = null;
            try {
                bitmap = BitmapFactory.decodeByteArray(data.getImage(), 0, data.getImage().length);
            } catch (Exception e) {
                weiboShare(null);
            }
            if (bitmap != null) {
                weiboShare(bitmap);
            } else {
                weiboShare(null);
            }
        } else if (!TextUtils.isEmpty(data.getImgUrl())) {
            // An http URL is fetched asynchronously and shared on the task callback, as text only
            // if the download fails; any other value is a local file path.
            if (data.getImgUrl().startsWith("http")) {
                BitmapAsyncTask bitmapAsyncTask = new BitmapAsyncTask(data.getImgUrl(), new BitmapAsyncTask.OnBitmapListener() {
                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        weiboShare(bitmap);
                    }

                    @Override
                    public void onException(Exception e) {
                        weiboShare(null);
                    }
                });
                bitmapAsyncTask.execute();
            } else {
                weiboShare(getLoacalBitmap(data.getImgUrl()));
            }

        } else if (data.getDrawableId() != 0) {
            BitmapDrawable bitmapDrawable = null;
            try {
                bitmapDrawable = (BitmapDrawable) context.getResources().getDrawable(data.getDrawableId());
            } catch (Exception e) {
            }
            // A missing or non-bitmap drawable shares text only. An entity
            // with no image source at all does the same.
            if (bitmapDrawable != null) {
                weiboShare(bitmapDrawable.getBitmap());
            } else {
                weiboShare(null);
            }
        } else {
            weiboShare(null);
        }
    }

    /**
     * Returns null for a missing file, an undecodable file or an OutOfMemoryError, so the share
     * goes ahead as text only; there is no default image here.
     */
    public Bitmap getLoacalBitmap(String url){
        File file = new File(url);
        if (file.exists())
        {
            try {
                return BitmapFactory.decodeFile(url);
            }catch (OutOfMemoryError e)
            {
                e.printStackTrace();
            }
        }
        return null;
    }

    private void weiboShare(Bitmap bitmap) {
        // The cast throws ClassCastException unless the constructor was given an Activity.
        mShareHandler = new WbShareHandler((Activity) context);
        mShareHandler.registerApp();

        // 初始化微博的分享消息
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        weiboMessage.textObject = getTextObj();
        if (bitmap != null) {
            weiboMessage.imageObject = getImageObj(bitmap);
        }
        // Text is always set; the image object only when a bitmap was resolved.
        mShareHandler.shareMessage(weiboMessage, false);
    }

    /**
     * 创建文本消息对象。
     *
     * @return 文本消息对象。
     */
    private TextObject getTextObj() {
        TextObject textObject = new TextObject();
        if (mIsShareBigImg){ // 分享大图时不带文字
            textObject.text = "";
        } else {
            // Content and link are joined with no separator.
            textObject.text = data.getContent() + data.getUrl();
        }

        return textObject;
    }

    /**
     * 创建图片消息对象。
     *
     * @return 图片消息对象。
     */
    private ImageObject getImageObj(Bitmap bitmap) {
        ImageObject imageObject = new ImageObject();
        imageObject.setImageObject(bitmap);
        return imageObject;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Does nothing until a share has created the handler; the listener is checked because it
        // may be unset.
        if (null != mShareHandler) {
            mShareHandler.doResultIntent(data, new WbShareCallback() {
                @Override
                public void onWbShareSuccess() {
                    if (listener != null) {
                        listener.onShare(5, 1);
                    }
                }

                @Override
                public void onWbShareCancel() {
                    if (listener != null) {
                        listener.onShare(5, 2);
                    }
                }

                @Override
                public void onWbShareFail() {
                    if (listener != null) {
                        listener.onShare(5, 0);
                    }
                }
            });
        }
    }
}
