/*
 * Feeds a list view with conversation rows held in an internal list. setItems replaces the
 * contents, and getView builds or reuses a TalkListItem for each row. The view type of a row comes
 * from the ordinal of its itemType.
 */
package com.ralrotia.eggplant.im;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TalkListAdapter extends BaseAdapter {

    /**
     * Held weakly so the adapter does not keep the Context alive. If it has been collected, get()
     * returns null and that null is what the new TalkListItem receives.
     */
    private WeakReference<Context> contextRef;
    private List<TalkListData> items = new ArrayList<>();

    public TalkListAdapter(Context context) {
        contextRef = new WeakReference<>(context);
    }

    public List<TalkListData> getItems() {
        return items;
    }

    /**
     * Copies the given rows into the adapter's own list. A null argument leaves the current rows
     * unchanged, and no change notification is sent here.
     */
    public void setItems(List<TalkListData> items) {
        if (items == null)
            return;

        this.items.clear();
        this.items.addAll(items);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the conversation's userId, so two rows with the same user share an id.
        return items.get(position).userId;
    }

    @Override
    public int getViewTypeCount() {
        // ITEM_MAX only marks the end of the enum, so its ordinal 2 gives two view types, 0 for
        // ITEM_TITLE and 1 for ITEM_NORMAL.
        return TalkListData.ItemType.ITEM_MAX.ordinal();
    }

    @Override
    public int getItemViewType(int position) {

        TalkListData data = (TalkListData) getItem(position);
        if (data == null)
            return 0;

        return data.itemType.ordinal();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Only normal rows are bound to data and may reuse convertView. Title rows, or any other
        // type, get a fresh TalkListItem with no data set.
        int type = getItemViewType(position);
        if (type == TalkListData.ItemType.ITEM_NORMAL.ordinal()) {

            TalkListData data = (TalkListData) getItem(position);
            TalkListItem item = null;
            if (convertView == null)
                item = new TalkListItem(contextRef.get());
            else if (convertView instanceof TalkListItem)
                item = (TalkListItem) convertView;
            else
                item = new TalkListItem(contextRef.get());

            item.setItemData(data);
            return item;
        }

        return new TalkListItem(contextRef.get());
    }
}
