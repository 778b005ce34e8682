/*
 * Counts pages and calls onLoadMore when a downward scroll of a list with a LinearLayoutManager
 * shows its last position.
 */
package com.ralrotia.eggplant.ugc.follow;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for the next page when a scroll down brings the last item into view.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    private int page;

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // Upward or zero scrolls are ignored, and so are layout managers that are not
        // LinearLayoutManager.
        if (dy <= 0 || !(recyclerView.getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int total = manager.getItemCount();
        // With 21 items, loading fires once position 20 is visible. An empty list never fires.
        // page starts at 0, so the first call passes 1.
        if (total > 0 && manager.findLastVisibleItemPosition() >= total - 1) {
            page++;
            onLoadMore(page, total);
        }
    }

    protected abstract void onLoadMore(int page, int totalItemsCount);
}
