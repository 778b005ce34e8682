/*
 * Callback for share outcomes, passing share type, target user id and success or failure status.
 */
package com.ralrotia.eggplant.share;

public interface ShareResultListener {
    public void onShareResult(ShareResultInfo shareResultInfo);

    public static class ShareResultInfo{
        public int type; // 0 share to friends
        public long userId;
        public int status; // 0 ok ; 1 fail;
    }
}
