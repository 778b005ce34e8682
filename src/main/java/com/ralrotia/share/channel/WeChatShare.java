/*
 * Shares to WeChat friends or the timeline through the WeChat Open SDK, with scene also serving as
 * the channel code reported to the listener. share stores the entity and listener, then dispatch
 * picks an image source: raw bytes, an http URL loaded asynchronously, a local file, or a drawable
 * resource. It sends either a standalone image through sendImage or a text, link or music message
 * through sendMessage, whose thumbnail comes from buildMessage and createThumbnail. Immediate
 * problems are reported directly; the final outcome arrives only when onActivityResult receives
 * WeChat's response intent.
 */
package com.ralrotia.share.channel;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;

import com.ralrotia.share.Share;
import com.ralrotia.share.task.BitmapLoadTask;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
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

/**
 * 分享至微信好友或朋友圈
 * 微信支持的分享类型：
 * 文字只需要一个description字段
 * 链接：需要title、description、targetUrl字段，可带缩略图
 * 图片：需要图片字段，不需要title和description字段，缩略图会主动压缩
 * 音乐：需要一个audioUrl字段
 */
public class WeChatShare extends ShareChannel {

    /**
     * 1 selects WXSceneSession and 2 WXSceneTimeline; any other value leaves req.scene at its
     * default.
     */
    private int scene;

    private Share.ShareListener listener;

    /**
     * Read by every send path, including the asynchronous bitmap callback after share has
     * returned; a later share call replaces it.
     */
    private Share.ShareEntity entity;

    private IWXAPI api;

    public WeChatShare(Context context, int scene, String appId) {
        super(context);
        // Replaces the context set by super with the application context, so the channel does not
        // hold on to a calling Activity.
        this.context = context.getApplicationContext();
        this.scene = scene;
        api = WXAPIFactory.createWXAPI(context.getApplicationContext(), appId);
        api.registerApp(appId);
    }

    @Override
    public void share(Share.ShareEntity entity, Share.ShareListener listener) {
        this.entity = entity;
        this.listener = listener;
        // A null entity returns without any callback to the listener.
        if (this.entity == null) {
            return;
        }
        dispatch();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // handleIntent parses the response carried by the intent and calls onResp. Only
        // send-message responses are mapped: ERR_OK to 1, user cancel to 2, and any other code to
        // 0.
        api.handleIntent(intent, new IWXAPIEventHandler() {

            @Override
            public void onResp(BaseResp resp) {
                if (listener != null && resp.getType() == ConstantsAPI
                        .COMMAND_SENDMESSAGE_TO_WX) {
                    if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                        listener.onShareResult(scene, 1);
                    } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                        listener.onShareResult(scene, 2);
                    } else {
                        listener.onShareResult(scene, 0);
                    }
                }
            }

            @Override
            public void onReq(BaseReq req) {
            }
        });
    }

    private void dispatch() {
        // Installation is checked here and again in sendImage; when WeChat is missing the listener
        // gets status 3.
        if (api.isWXAppInstalled()) {
            Bitmap bitmap = null;
            // Bytes take precedence over imageUrl and imageResId; a decoding failure falls back to
            // a share with no image rather than reporting failure.
            if (entity.isLocalImage() && entity.getImageBytes() != null) {
                try {
                    bitmap = BitmapFactory.decodeByteArray(entity.getImageBytes(), 0, entity.getImageBytes().length);
                } catch (Exception e) { /* 异常则不带图: sent below */
                }
                if (bitmap != null) {
                    sendImage(bitmap, this.listener);
                } else {
                    sendWithoutImage();
                }
            } else {
                String imageUrl = entity.getImageUrl();
                if (!TextUtils.isEmpty(imageUrl)) {
                    // http URLs load on a BitmapLoadTask, so the message is sent later from its
                    // callback; a load failure still sends without an image.
                    if (imageUrl.startsWith("http")) {
                        BitmapLoadTask bitmapLoadTask =
                                new BitmapLoadTask(imageUrl, new BitmapLoadTask.BitmapLoadListener() {
                                    @Override
                                    public void onBitmapLoaded(Bitmap result) {
                                        // localImage picks a standalone image share; otherwise the
                                        // loaded bitmap only becomes the link thumbnail.
                                        if (entity.isLocalImage()) {
                                            sendImage(result, listener);
                                        } else {
                                            sendMessage(result);
                                        }
                                    }

                                    @Override
                                    public void onLoadFailed(Exception exception) {
                                        sendWithoutImage();
                                    }
                                });
                        bitmapLoadTask.execute();
                    } else {
                        // decodeLocalFile returns null for a missing or undecodable file;
                        // sendImage then reports failure, while sendMessage sends without a
                        // thumbnail.
                        if (entity.isLocalImage()) {
                            sendImage(decodeLocalFile(imageUrl), listener);
                        } else {
                            sendMessage(decodeLocalFile(imageUrl));
                        }
                    }
                } else if (entity.getImageResId() != 0) {
                    // A resource id is used only as a thumbnail, never as a standalone image; a
                    // drawable that is not a BitmapDrawable makes the cast throw and falls back to
                    // no image.
                    BitmapDrawable drawable = null;
                    try {
                        drawable = (BitmapDrawable) context.getResources()
                                .getDrawable(entity.getImageResId());
                    } catch (Exception e) { /* 异常则不带图 */
                    }
                    if (drawable != null) {
                        sendMessage(drawable.getBitmap());
                    } else {
                        sendWithoutImage();
                    }
                } else {
                    sendWithoutImage();
                }
            }
        } else {
            if (listener != null) {
                listener.onShareResult(scene, 3);
            }
        }
    }


    /**
     * 不带图
     */
    private void sendWithoutImage() {
        sendMessage(null);
    }

    /**
     * Builds and sends a text, link or music message. A false return from sendReq means the
     * request was refused and is reported as status 0; a successful send is reported later through
     * onActivityResult.
     */
    private void sendMessage(Bitmap imageBitmap) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction stays null except for music shares, which are tagged with the fixed
        // value music.
        if(!TextUtils.isEmpty(entity.getAudioUrl()))
            req.transaction = "music";
        req.message = buildMessage(imageBitmap);
        if (scene == 1) {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        } else if (scene == 2) {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        }
        if (!api.sendReq(req)) {
            if (listener != null) {
                listener.onShareResult(scene, 0);
            }
        }
    }

    /**
     * With no target URL the message is plain text from the description, and any bitmap is
     * ignored. Otherwise it is a music object when audioUrl is set, or a webpage object, with the
     * bitmap as thumbnail.
     */
    private WXMediaMessage buildMessage(Bitmap imageBitmap) {
        WXMediaMessage msg = new WXMediaMessage();
        msg.title = entity.getTitle();
        msg.description = entity.getDescription();
        if (TextUtils.isEmpty(entity.getTargetUrl())) {
            /* 分享文字 */
            WXTextObject textObj = new WXTextObject(entity.getDescription());
            msg.mediaObject = textObj;
        } else {
            /* mediaObject为分享链接，缩略图等 */
            if(!TextUtils.isEmpty(entity.getAudioUrl())){
                WXMusicObject wxMusicObject = new WXMusicObject();
                wxMusicObject.musicDataUrl = entity.getAudioUrl();//播放
                wxMusicObject.musicUrl = entity.getTargetUrl();//分享结束跳转
                msg.mediaObject = wxMusicObject;
            }else{
                WXWebpageObject webObj = new WXWebpageObject(entity.getTargetUrl());
                msg.mediaObject = webObj;
            }

            /* 处理图片 */
            if (imageBitmap != null) {
                msg.setThumbImage(createThumbnail(imageBitmap));
            }
        }
        return msg;
    }


    /**
     * 处理微信的缩略图
     */
    private Bitmap createThumbnail(Bitmap bitmap) {
        // Scales by the smaller ratio so the result fits a 150×150 box with the aspect kept. For
        // example, 600×300 gives ratios 0.25 and 0.5, so the scale is 0.25 and the result is
        // 150×75; smaller images are scaled up the same way.
        final int THUMB_SIZE = 150;
        float widthRate = ((float) THUMB_SIZE) / ((float) bitmap.getWidth());
        float heightRate = ((float) THUMB_SIZE) / ((float) bitmap.getHeight());
        float scale = Math.min(widthRate, heightRate);
        return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale),
                (int) (bitmap.getHeight() * scale), false);
    }


    /**
     * 分享图片，缩略图按比例缩小
     */
    private void sendImage(Bitmap imageBitmap, Share.ShareListener listener) {

        // A null bitmap from a failed load or decode is reported as failure (scene,0).
        if (imageBitmap == null) {
            if (listener != null) {
                listener.onShareResult(scene, 0);
            }
            return;
        }

        if (api.isWXAppInstalled()) {

            // Friend shares always proceed. Timeline shares need the installed WeChat to report an
            // API level of at least TIMELINE_SUPPORTED_SDK_INT; otherwise nothing is sent and no
            // callback is made.
            if (scene == 1 || api.getWXAppSupportAPI() >= Build.TIMELINE_SUPPORTED_SDK_INT) {
                WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = new WXImageObject(imageBitmap);

                // 缩略图像素数不超过250*250
                int width = imageBitmap.getWidth();
                int height = imageBitmap.getHeight();
                // Halves both sides until the pixel count is at most 62,500. For example, 1000×800
                // (800,000) becomes 500×400 (200,000), then 250×200 (50,000).
                while (width * height > 250 * 250) {
                    width = width / 2;
                    height = height / 2;
                }

                Bitmap thumbBmp = Bitmap.createScaledBitmap(imageBitmap, width, height, true);
                // If compression throws, thumbData stays unset and the request is still sent.
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    thumbBmp.compress(Bitmap.CompressFormat.JPEG, 85, baos);
                    msg.thumbData = baos.toByteArray();
                    baos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                // A timestamp gives each image request its own transaction id.
                req.transaction = String.valueOf(System.currentTimeMillis());
                req.message = msg;

                if (1 == scene) {
                    req.scene = SendMessageToWX.Req.WXSceneSession;
                } else if (2 == scene) {
                    req.scene = SendMessageToWX.Req.WXSceneTimeline;
                }

                /* 响应 */
                if (!api.sendReq(req) && listener != null) {
                    listener.onShareResult(scene, 0);
                }
            }
        } else {
            if (listener != null) {
                listener.onShareResult(scene, 3);
            }
        }
    }

    /**
     * Returns null when the file is missing, cannot be decoded, or decoding runs out of memory.
     */
    private Bitmap decodeLocalFile(String filePath) {
        if (new File(filePath).exists()) {
            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactory.decodeFile(filePath);
            } catch (OutOfMemoryError e) {
                bitmap = null;
                e.printStackTrace();
            }
            return bitmap;
        }
        return null;
    }

}
