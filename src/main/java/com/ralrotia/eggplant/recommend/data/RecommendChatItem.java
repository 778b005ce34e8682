package com.ralrotia.eggplant.recommend.data;

import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.ugc.publish.data.UgcPostInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * One recommended chat user: the profile, its live and online state and its latest posts.
 */
public class RecommendChatItem {
    public UserInfo userInfo;
    /**
     * 1 = live, 2 = on mic, anything else = neither.
     */
    public int liveState;
    /**
     * 1 = online.
     */
    public int onlineStatus;
    public long liveId;
    public List<UgcPostInfo> posts = new ArrayList<>();

    public boolean isLive() {
        return liveState == 1 || liveState == 2;
    }

    /**
     * The thumbnails of the user's posts, in post order.
     */
    public List<String> getImageList() {
        List<String> images = new ArrayList<>();
        for (UgcPostInfo post : posts) {
            images.addAll(post.getThumbnailUrls());
        }
        return images;
    }
}
