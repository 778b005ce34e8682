/*
 * Pages through received likes and keeps every loaded item in one list. Each reply entry becomes a
 * PriseItem that pairs the liker, built as a UserInfo, with the liked post.
 */
package com.ralrotia.eggplant.ugc.priseList;

import com.ralrotia.eggplant.ugc.publish.UgcPostApi;
import com.ralrotia.eggplant.ugc.publish.data.UgcPostInfo;
import com.ralrotia.network.ApiError;

import java.util.ArrayList;
import java.util.List;

import bellenor.MineServices;

/**
 * Pages through the likes received. Mode 0 starts again from the newest, mode 1 appends the next
 * page; each result is the whole list loaded so far.
 */
public class PriseListLoader {
    static final int PAGE_SIZE = 20;

    public interface PriseListLoadCallback {
        void onResult(List<PriseItem> items, ApiError error);
    }

    private final List<PriseItem> items = new ArrayList<>();

    public void loadPrises(int mode, PriseListLoadCallback callback) {
        // Mode 1 asks from the current count, so after 40 items the next page starts at offset 40.
        // Any other mode starts at 0.
        int offset = mode == 1 ? items.size() : 0;
        UgcPostApi.fetchLikeList(offset, PAGE_SIZE, (likeList, error) -> {
            if (error != null) {
                // On error the kept list is unchanged, and a copy of it goes back with the error.
                callback.onResult(new ArrayList<>(items), error);
                return;
            }
            // The list is cleared only once a fresh page arrives, so a failed reload keeps the old
            // items.
            if (mode != 1) {
                items.clear();
            }
            for (MineServices.LikeItem like : likeList) {
                PriseItem item = new PriseItem();
                item.user = UgcPostInfo.buildAuthor(like.getLiker());
                item.post = new UgcPostInfo(like.getPost());
                items.add(item);
            }
            // Callers get a copy, so they cannot change the kept list.
            callback.onResult(new ArrayList<>(items), null);
        });
    }
}
