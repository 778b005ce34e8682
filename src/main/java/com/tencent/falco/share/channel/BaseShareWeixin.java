/*
 * Sends share requests to the Weixin app through the OpenSDK IWXAPI and turns the app's reply into
 * a listener callback. share stores the entity and listener. start then picks an image source (raw
 * bytes, a downloaded or local image, or a drawable resource) and passes it either to shareImg,
 * which posts the picture itself, or to send, which posts text, a web page or music with a small
 * thumbnail. After an accepted sendReq in send, a one-shot broadcast receiver is registered; its
 * reply becomes listener.onShare(channel, 1) on success or 0 otherwise, and the receiver then
 * removes itself. A new share replaces the entity and listener that a pending reply reports to,
 * and a missing app is reported as code 3.
 */
package com.tencent.falco.share.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;

import com.tencent.falco.base.IShareService;
import com.tencent.falco.share.R;
import com.tencent.falco.share.request.BitmapAsyncTask;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class BaseShareWeixin extends ShareBase {
    /**
     * shareImg halves the thumbnail until its width times height is at most 250*250 = 62500
     * pixels.
     */
    private static final int THUMB_SIZE = 250;
    /**
     * The single live reply receiver, or null when none is registered; register and unregister
     * keep it that way so no receiver is registered twice.
     */
    private WeixinShareReceiver receiver;
    private IWXAPI api;
    /**
     * Passed back in every listener call; the values 3 and 4 also choose the request scene.
     */
    private int channel;
    private IShareService.ShareEntity data;
    private IShareService.OnShareListener listener;

    /**
     * Both the stored context and the SDK use the application context; registerApp runs here so it
     * precedes any sendReq.
     */
    public BaseShareWeixin(Context context, int channel, String appId) {
        super(context);

        this.context = context.getApplicationContext();
        this.channel = channel;

        api = WXAPIFactory.createWXAPI(context.getApplicationContext(), appId);
        api.registerApp(appId);
    }

    public void registerWeixinReceiver() {
        // Dropping any earlier receiver first keeps at most one registered, so one reply cannot
        // reach the listener twice.
        unregisterWeixinReceiver();
        receiver = new WeixinShareReceiver();
        IntentFilter filter = new IntentFilter();
        // The action depends on the host package: there the reply is a raw SDK intent guarded by a
        // sender permission, elsewhere a callback broadcast carrying an int extra.
        if ("com.tencent.mobileqq".equals(context.getPackageName())) {
            filter.addAction("com.tencent.mobileqq.action.ACTION_WECHAT_RESPONSE");
            context.registerReceiver(receiver, filter, "com.tencent.msg.permission.pushnotify", null);
        } else {
            filter.addAction("com.tencent.huayang.share.action.WEIXIN_CALLBACK");
            context.registerReceiver(receiver, filter);
        }
    }

    public void unregisterWeixinReceiver() {
        // Can be called repeatedly: once receiver is null the guard skips unregisterReceiver,
        // which throws for a receiver that is not registered.
        if (context != null && receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void share(IShareService.ShareEntity data, IShareService.OnShareListener listener) {
        // The fields are set before the null check, so a null entity still replaces the listener
        // and returns with no callback.
        this.data = data;
        this.listener = listener;

        if (null == data) {
            return;
        }

        start();
    }

    private void start() {
        if (api.isWXAppInstalled()) {
            // Big-image shares with raw bytes post the picture itself; bytes that do not decode
            // fall back to send, which posts the text or link without a supplied thumbnail.
            if (data.isShareBigImg() && data.getImage() != null) {
                Bitmap bitmap = null;
                try {
                    bitmap = BitmapFactory.decodeByteArray(data.getImage(), 0, data.getImage().length);
                } catch (Exception e) {
                    send();
                }
                if (bitmap != null) {
                    shareImg(bitmap, listener);
                } else {
                    send();
                }

            } else {
                String remoteUrl = data.getImgUrl();
                if (!TextUtils.isEmpty(remoteUrl)) {
                    // Only values starting with http are downloaded, asynchronously, so the share
                    // happens later on the task callback; any other non-empty value is read as a
                    // local file path.
                    if (remoteUrl.startsWith("http")) {
                        BitmapAsyncTask bitmapAsyncTask = new BitmapAsyncTask(remoteUrl, new BitmapAsyncTask.OnBitmapListener() {
                            @Override
                            public void onSuccess(Bitmap bitmap) {
                                if (data.isShareBigImg()) {
                                    shareImg(bitmap, listener);
                                } else {
                                    send(bitmap);
                                }
                            }
                            @Override
                            public void onException(Exception e) {
                                send();
                            }
                        });
                        bitmapAsyncTask.execute();
                    } else {
                        if (data.isShareBigImg()) {
                            // A missing file yields the bundled share_default image instead, so a
                            // wrong path still produces a picture.
                            shareImg(getLoacalBitmap(remoteUrl), listener);
                        } else {
                            send(getLoacalBitmap(remoteUrl));
                        }
                    }

                } else if (data.getDrawableId() != 0) {
                    BitmapDrawable bitmapDrawable = null;
                    try {
                        // A missing resource or one that is not a BitmapDrawable throws here; the
                        // catch leaves bitmapDrawable null and the share goes ahead without a
                        // thumbnail.
                        bitmapDrawable = (BitmapDrawable) context.getResources().getDrawable(data.getDrawableId());
                    } catch (Exception e) {

                    }
                    if (bitmapDrawable != null) {
                        send(bitmapDrawable.getBitmap());
                    } else {
                        send();
                    }
                } else {
                    send();
                }
            }
        } else {
            if (listener != null) {
                listener.onShare(channel, 3);
            }
        }
    }

    /**
     * Returns the decoded file, which is null if the file exists but cannot be decoded; a missing
     * file or an OutOfMemoryError falls through to the share_default resource.
     */
    public Bitmap getLoacalBitmap(String url) {
        File file = new File(url);
        if (file.exists()) {
            try {
                return BitmapFactory.decodeFile(url);
            } catch (OutOfMemoryError e){
                e.printStackTrace();
            }
        }
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.share_default);
    }

    private void send() {
        send(null);
    }

    private void send(Bitmap bitmap) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // A non-empty audio URL tags the transaction as music; otherwise transaction stays null.
        if (!TextUtils.isEmpty(data.getAudioUrl())) {
            req.transaction = "music";
        }
        req.message = buildWXMediaMessage(bitmap);
        // Channel 3 selects scene 0 and channel 4 scene 1; any other channel keeps the request's
        // default scene.
        if (channel == 3) {
            req.scene = 0;
        } else if (channel == 4) {
            req.scene = 1;
        }
        // The receiver is registered only when the SDK accepted the request, so a rejected request
        // produces no listener call.
        if (api.sendReq(req)) {
            registerWeixinReceiver();
        }
    }

    /**
     * With no page URL the message is plain text of the content with no thumbnail; with an audio
     * URL it is a music object (audio as data URL, link as page URL); otherwise a web page object.
     */
    private WXMediaMessage buildWXMediaMessage(Bitmap bitmap) {
        WXMediaMessage msg = new WXMediaMessage();
        msg.title = data.getTitle();
        msg.description = data.getContent();

        if (TextUtils.isEmpty(data.getUrl())) {
            //  纯文本
            WXTextObject textObject = new WXTextObject(data.getContent());
            msg.mediaObject = textObject;
        } else {
            if (!TextUtils.isEmpty(data.getAudioUrl())) {
                //  音频
                WXMusicObject musicObject = new WXMusicObject();
                musicObject.musicDataUrl = data.getAudioUrl();
                musicObject.musicUrl = data.getUrl();
                msg.mediaObject = musicObject;
            } else {
                //  图文
                msg.mediaObject = new WXWebpageObject(data.getUrl());
            }

            // Link and music shares use the given bitmap as thumbnail, or share_default when none
            // was supplied; if that fails to decode too, the message has no thumbnail.
            if (null != bitmap) {
                msg.setThumbImage(getWxShareBitmap(bitmap));
            } else {
                Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.share_default);
                if (null != bmp) {
                    msg.setThumbImage(getWxShareBitmap(bmp));
                }
            }
        }

        return msg;
    }

    /**
     * Fits the bitmap inside 150 by 150 keeping its aspect ratio by taking the smaller ratio:
     * 600x300 gives ratios 0.25 and 0.5, so 150x75, and a 100x50 image is enlarged the same way to
     * 150x75. Filtering is off.
     */
    protected Bitmap getWxShareBitmap(Bitmap bitmap) {
        //获取图片宽度
        int width = bitmap.getWidth();
        //获取图片高度
        int height = bitmap.getHeight();

        //期望值和原始值的比例系数
        float widthScale = 150.0F / width;
        float heightScale = 150.0F / height;
        float scale = Math.min(widthScale, heightScale);

        //根据期望值和原始值的比例系数来压缩图片大小
        Bitmap sized = Bitmap.createScaledBitmap(bitmap, (int) (width * scale), (int) (height * scale), false);

        return sized;
    }

    /**
     * One-shot: after any broadcast it unregisters itself, whether or not a result was found in
     * it.
     */
    private class WeixinShareReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The -2 default is never used because the extra's presence is checked first.
            if ("com.tencent.huayang.share.action.WEIXIN_CALLBACK".equals(intent.getAction())) {
                if (intent.hasExtra("weixin_result")) {
                    int resultCode = intent.getIntExtra("weixin_result", -2);
                    handleResultCode(resultCode);
                }
            } else if ("com.tencent.mobileqq.action.ACTION_WECHAT_RESPONSE".equals(intent.getAction())) {
                // handleIntent parses the raw intent and calls onResp with the response; incoming
                // requests are ignored.
                api.handleIntent(intent, new IWXAPIEventHandler() {
                    @Override
                    public void onResp(BaseResp resp) {
                        handleResultCode(resp.errCode);
                    }

                    @Override
                    public void onReq(BaseReq req) {
                    }
                });
            }

            unregisterWeixinReceiver();
        }

        /**
         * SDK error code 0 becomes listener code 1, and every other code, for example -2, becomes
         * 0; this channel has no separate cancel code.
         */
        private void handleResultCode(int resultCode) {
            int result = resultCode == 0 ? -1 : 0;
            if (result == -1) {
                if (listener != null) {
                    listener.onShare(channel, 1);
                }
            } else {
                if (listener != null) {
                    listener.onShare(channel, 0);
                }
            }
        }
    }

    /**
     * Replies reach this class through the broadcast receiver, not an Activity result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * A null bitmap reports 0 at once; a missing app reports 3.
     */
    public void shareImg(final Bitmap bitmap, final IShareService.OnShareListener listener) {
        if (bitmap == null) {
            if (listener != null) {
                listener.onShare(channel, 0);
            }
            return;
        }
        if (api.isWXAppInstalled()) {
            // 是否支持微信分享
            if (api.isWXAppSupportAPI()) {
                WXMediaMessage msg = new WXMediaMessage();
                WXImageObject imgObject = new WXImageObject(bitmap);
                msg.mediaObject = imgObject;
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                // Halves both sides until the area is at most 62500: 1000x800 is 800000, then
                // 500x400 is 200000, then 250x200 is 50000, which ends the loop.
                while (w * h > THUMB_SIZE * THUMB_SIZE) {
                    w = w / 2;
                    h = h / 2;
                }
                Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap,
                        w, h, true);
                // The thumbnail is JPEG at quality 85; if compression throws, thumbData stays
                // unset and the image is still sent. The local data array shadows the entity
                // field.
                try {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    thumbBmp.compress(Bitmap.CompressFormat.JPEG, 85, stream);
                    byte[] data = stream.toByteArray();
                    msg.thumbData = data;
                    stream.close();
                }catch (Exception e) {
                }

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = String.valueOf(System.currentTimeMillis());
                req.message = msg;
                if (3 == channel) {
                    req.scene = SendMessageToWX.Req.WXSceneSession;
                } else if (4 == channel) {
                    req.scene = SendMessageToWX.Req.WXSceneTimeline;
                }
                // Unlike send, this path registers no reply receiver after sendReq.
                api.sendReq(req);
            }
        } else {
            if (listener != null) {
                listener.onShare(channel, 3);
            }
        }
    }
}
