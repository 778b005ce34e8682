/*
 * Adapts a list of items to a RecyclerView: subclasses supply a layout id for each view type and a
 * bind step. The adapter inflates that layout into an ItemViewHolder and passes the item at each
 * position to bindItem. ItemViewHolder caches child view lookups, so later binds of a recycled row
 * skip the view tree search.
 */
package com.ralrotia.eggplant.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public abstract class BaseListAdapter<T> extends RecyclerView.Adapter {

    /**
     * getItemCount and bindItemHolder read this list live, so a change to it needs the usual
     * RecyclerView notify calls before the list shows it.
     */
    public List<T> items;

    public BaseListAdapter(List<T> items) {
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    public ItemViewHolder createItemHolder(ViewGroup parent, int viewType) {
        ItemViewHolder holder = ItemViewHolder.create(parent, getItemLayoutId(viewType));
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast assumes every holder came from createItemHolder, so an override that returns
        // another holder type fails here.
        bindItemHolder((ItemViewHolder) holder, position);
    }

    public void bindItemHolder(ItemViewHolder holder, int position) {
        T item = items.get(position);
        bindItem(holder, item, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public abstract int getItemLayoutId(int viewType);
    public abstract void bindItem(ItemViewHolder holder, T item, int position);

    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        private View itemView;
        private SparseArray<View> viewCache;

        private ItemViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.viewCache = new SparseArray<>();
        }

        public static ItemViewHolder create(ViewGroup parent, int layoutId) {
            View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            return new ItemViewHolder(view);
        }

        public View getItemView() {
            return itemView;
        }

        /**
         * Results are cached per id. A lookup that finds nothing stores null, which reads the same
         * as absent, so that id is searched again on the next call.
         */
        public <T extends View> T findView(int viewId) {
            View view = viewCache.get(viewId);
            if (view == null) {
                view = itemView.findViewById(viewId);
                viewCache.put(viewId, view);
            }
            return (T) view;
        }

    }
}
