/*
 * One page of the gift panel. It is a grid inflated from a layout and filled by setItems with a
 * GiftGridAdapter, whose gift clicks go to the ItemClickListener given at construction.
 */
package com.ralrotia.eggplant.room.gift;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.ralrotia.eggplant.R;

import java.util.List;

public class GiftPageView extends LinearLayout {
    private GridView grid;
    private ItemClickListener listener;

    public GiftPageView(Context context, ItemClickListener onItemClickListener) {
        super(context);

        this.listener = onItemClickListener;

        LayoutInflater.from(context).inflate(R.layout.layout_room_panel_gift_page_view, this);
        grid = findViewById(R.id.layout_room_panel_gift_grid_view);
    }

    /**
     * A null list keeps the current adapter; each non-null call builds a new adapter.
     */
    public void setItems(List<GiftItem> items) {
        if(null == items) {
            return;
        }
        GiftGridAdapter adapter = new GiftGridAdapter(getContext(), items, new GiftGridAdapter.GiftClickListener() {
            @Override
            public void onGiftClick(View v, GiftItem item) {
                // With no listener set, clicks are ignored.
                if (null != listener) {
                    listener.onItemClick(v, item);
                }
            }
        });
        grid.setAdapter(adapter);
    }

    public interface ItemClickListener {
        void onItemClick(View view, GiftItem item);
    }
}
