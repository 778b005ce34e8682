/*
 * Declares sharing to other apps. A ShareEntity carries the title, text, link and image data, and
 * share sends it with an int shareType. openShareWithDefaultUI takes no type argument at all.
 * Every outcome comes back through OnShareListener as a channel int and a status int. Their
 * annotations, SHARE_TYPE and SHARE_STATUS, sit next to the SHARE_CHANNEL and SHARE_STATUS
 * constants. ShareConstant gathers the package names, intent actions, extra key, permission and
 * scope strings used when dealing with the target apps.
 */
package com.tencent.falco.base;

import android.app.Activity;

import com.tencent.falco.base.config.ShareConfig;

import java.io.Serializable;
import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface IShareService extends IConfigService<ShareConfig> {

    void share(Activity activity, ShareEntity shareEntity, int shareType, OnShareListener onShareListener);

    /**
     * Unlike share, this takes no shareType, so the chosen channel reaches the caller only through
     * onShare's channel argument.
     */
    void openShareWithDefaultUI(Activity activity, ShareEntity shareEntity, OnShareListener onShareListener);

    /**
     * One callback covers every outcome. Completion, failure, cancel and a missing app are told
     * apart only by the status value.
     */
    interface OnShareListener {

        /**
         * Both annotations are empty and kept only in source, so nothing checks at compile time or
         * run time that the ints match the constants.
         */
        void onShare(@SHARE_TYPE int channel, @SHARE_STATUS int status);

    }

    /**
     * Plain string literals for the apps that sharing deals with: their package names, intent
     * actions, a result extra key, a permission and the scope list for Weibo.
     */
    class ShareConstant {

        // com.tencent.msg.permission.pushnotify
        public static final String PERMISSSION_QQ_FOR_WEIXIN = "com.tencent.msg.permission.pushnotify";

        public static final String QQ_PACKAGE_NAME = "com.tencent.mobileqq";

        public static final String WEIXIN_PACKAGE_NAME = "com.tencent.mm";

        public static final String SINA_WEIBO_PACKAGE_NAME = "com.sina.weibo";

        public static final String SINA_WEIBO_LITE_PACKAGE_NAME = "com.sina.weibolite";

        public static final String ACTION_QQ_FOR_WEIXIN = "com.tencent.mobileqq.action.ACTION_WECHAT_RESPONSE";

        public static final String ACTION_WEIXIN_CALLBACK = "com.tencent.huayang.share.action.WEIXIN_CALLBACK";

        public static final String EXTRA_WEIXIN_RESULT = "weixin_result";

        /**
         * 分享到微博需要的 scope
         */
        public static final String WEIBO_SCOPE = "email,direct_messages_read,direct_messages_write,friendships_groups_read," +
                "friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write";
    }

    /**
     * 分享类型
     */
    @Documented
    @Retention(RetentionPolicy.SOURCE)
    @interface SHARE_TYPE {}

    /**QQ好友 */
    public static final int SHARE_CHANNEL_QQ = 1;
    /**QQ空间 */
    public static final int SHARE_CHANNEL_QZONE = 2;
    /**微信好友 */
    public static final int SHARE_CHANNEL_WEIXIN_FRIEND = 3;
    /**微信朋友圈 */
    public static final int SHARE_CHANNEL_WEIXIN_CIRCLE = 4;
    /**新浪微博*/
    public static final int SHARE_CHANNEL_SINA_WEIBO = 5;
    /**复制*/
    public static final int SHARE_CHANNEL_COPY = 6;

    /** 分享状态 */
    @Documented
    @Retention(RetentionPolicy.SOURCE)
    @interface SHARE_STATUS {}

    /** 分享完成回调 */
    public static final int SHARE_STATUS_COMPLETE = 1;
    /** 分享失败回调 */
    public static final int SHARE_STATUS_FAILED = 0;
    /** 取消了分享回调 */
    public static final int SHARE_STATUS_CANCEL = 2;
    /** 未安装应用回调 */
    public static final int SHARE_STATUS_UNINSTALL = 3;

    /**
     * Serializable description of one share. Every constructor takes title and content. url and
     * imgUrl default to null when omitted. audioUrl, the image bytes, drawableId and isShareBigImg
     * are set only through setters, and otherwise stay null, null, 0 and false.
     */
    class ShareEntity implements Serializable {
        private String audioUrl;
        private String title;
        private String content;
        private String url;
        private String imgUrl;
        /**
         * Raw image bytes exposed as setImage and getImage. The array reference is stored and
         * returned as passed, not copied, so later changes by the caller show up here.
         */
        private byte[] imgByteArr;
        /**
         * Stays 0 unless setDrawableId is called, so 0 is also what an entity with no drawable
         * reports.
         */
        private int drawableId;
        private boolean isShareBigImg;

        /**
         * Chains to the three-argument form with a null url, which in turn passes a null imgUrl to
         * the four-argument form.
         */
        public ShareEntity(String title, String content) {
            this(title, content, null);
        }

        public ShareEntity(String title, String content, String url) {
            this(title, content, url, null);
        }

        /**
         * The only constructor that assigns fields; both shorter forms end up here.
         */
        public ShareEntity(String title, String content, String url, String imgUrl) {
            this.title = title;
            this.content = content;
            this.url = url;
            this.imgUrl = imgUrl;
        }

        public String getAudioUrl() {
            return audioUrl;
        }

        public void setAudioUrl(String audioUrl) {
            this.audioUrl = audioUrl;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getImgUrl() {
            return imgUrl;
        }

        public void setImgUrl(String imgUrl) {
            this.imgUrl = imgUrl;
        }

        public void setImage(byte[] img) {
            this.imgByteArr = img;
        }

        public byte[] getImage() {
            return imgByteArr;
        }

        public void setDrawableId(int drawableId) {
            this.drawableId = drawableId;
        }

        public int getDrawableId() {
            return drawableId;
        }

        public void setShareBigImg(boolean shareBigImg) {
            isShareBigImg = shareBigImg;
        }

        public boolean isShareBigImg() {
            return isShareBigImg;
        }
    }
}
