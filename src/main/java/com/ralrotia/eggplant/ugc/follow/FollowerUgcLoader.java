package com.ralrotia.eggplant.ugc.follow;

import com.ralrotia.eggplant.ugc.publish.UgcPostApi;
import com.ralrotia.eggplant.ugc.publish.data.UgcPostInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages through the posts of the users I follow. Mode 0 starts again from the newest, mode 1
 * appends the next page; each result is the whole list loaded so far.
 */
public class FollowerUgcLoader {
    static final int PAGE_SIZE = 20;

    public interface LoadCallback {
        void onResult(List<UgcPostInfo> postInfoList, boolean hasError);
    }

    private final List<UgcPostInfo> posts = new ArrayList<>();

    public void load(int mode, LoadCallback callback) {
        int offset = mode == 1 ? posts.size() : 0;
        UgcPostApi.fetchFollowFeed(offset, PAGE_SIZE, (postList, error) -> {
            if (error != null) {
                callback.onResult(new ArrayList<>(posts), true);
                return;
            }
            if (mode != 1) {
                posts.clear();
            }
            posts.addAll(UgcPostInfo.fromFullInfoList(postList));
            callback.onResult(new ArrayList<>(posts), false);
        });
    }
}
