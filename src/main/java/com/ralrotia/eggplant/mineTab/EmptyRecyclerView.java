/*
 * Keeps an optional placeholder view in step with the adapter's item count: each time the adapter
 * is swapped, the placeholder is set, or the observer hears of a change, insertion or removal,
 * updateEmptyState shows exactly one of the two views. setAdapter moves the observer from the old
 * adapter to the new one, so only the current adapter drives the toggle.
 */
package com.ralrotia.eggplant.mineTab;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class EmptyRecyclerView extends RecyclerView {

    private final static String LOG_TAG = "EmptyRecyclerView";

    private View emptyView;
    /**
     * Only whole changes, insertions and removals are overridden; item updates and moves keep the
     * base observer's empty behaviour, and neither can change the item count.
     */
    private final AdapterDataObserver dataObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyState();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            Log.i(LOG_TAG, "onItemRangeInserted" + itemCount);
            updateEmptyState();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyState();
        }
    };


    public EmptyRecyclerView(Context context) {
        super(context);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Does nothing until both an empty view and an adapter exist; e.g. an adapter with 0 items
     * shows the empty view and hides this list, while 3 items do the reverse.
     */
    private void updateEmptyState(){
        if(emptyView != null && getAdapter() != null){
            final boolean emptyViewVisible = getAdapter().getItemCount() == 0;
            emptyView.setVisibility(emptyViewVisible ? VISIBLE : GONE);
            setVisibility(emptyViewVisible ? GONE : VISIBLE);
        }
    }
    @Override
    public void setAdapter(Adapter adapter) {
        // Unregistering first keeps a replaced adapter from toggling visibility later; the state
        // is recomputed at the end so the new adapter's count shows at once.
        final Adapter oldAdapter = getAdapter();
        if(oldAdapter != null){
            oldAdapter.unregisterAdapterDataObserver(dataObserver);
        }
        super.setAdapter(adapter);
        if(adapter != null){
            adapter.registerAdapterDataObserver(dataObserver);
        }
        updateEmptyState();
    }

    public void setEmptyView(final View emptyView){
        this.emptyView = emptyView;
        updateEmptyState();
    }

}
