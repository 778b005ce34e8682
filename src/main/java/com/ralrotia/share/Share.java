/*
 * Declares the share result callback and the serializable payload that ShareManager puts into
 * intents and hands to each channel; channel and status codes follow the numbering on
 * ShareListener.
 */
package com.ralrotia.share;

import java.io.Serializable;

/**
 * 分享Interface
 */
public interface Share {

    /**
     * 分享结果监听
     */
    interface ShareListener {

        /**
         * 分享结果回调
         *
         * @param channel 分享渠道：1微信好友，2微信朋友圈，3QQ，4QQ空间
         * @param status  分享状态：0失败，1成功，2取消，3未安装
         */
        void onShareResult(int channel, int status);

    }

    /**
     * 分享的资源文件
     */
    class ShareEntity implements Serializable {

        /**
         * When non-empty, the QQ and WeChat channels turn a link or image share into a music share
         * that plays this address.
         */
        private String audioUrl;

        private String title;

        private String description;
        /**
         * 目标页面URL
         */
        private String targetUrl;
        /**
         * 缩略图URL，可以是http地址或本地路径
         */
        private String imageUrl;

        /**
         * Encoded image data; when localImage is true and this is non-null, channels decode it and
         * prefer it over imageUrl.
         */
        private byte[] imageBytes;

        /**
         * WeChat uses this drawable as the link thumbnail when imageUrl is empty; 0 means none.
         */
        private int imageResId;

        /**
         * Chooses a standalone image share over a link share with a thumbnail.
         */
        private boolean localImage;

        public ShareEntity(String title, String description, String targetUrl, String imageUrl) {
            this.title = title;
            this.description = description;
            this.targetUrl = targetUrl;
            this.imageUrl = imageUrl;
        }

        public String getAudioUrl() {
            return audioUrl;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getTargetUrl() {
            return targetUrl;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public byte[] getImageBytes() {
            return imageBytes;
        }

        public int getImageResId() {
            return imageResId;
        }

        public boolean isLocalImage() {
            return localImage;
        }
    }
}
