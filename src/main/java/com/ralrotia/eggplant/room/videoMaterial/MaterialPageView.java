/*
 * One page of the material grid: it inflates a grid layout, and setItems gives the GridView a
 * MaterialGridAdapter whose cell clicks are forwarded, with the clicked view, to the
 * ItemClickListener passed at construction.
 */
package com.ralrotia.eggplant.room.videoMaterial;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.ralrotia.eggplant.R;

import java.util.List;

public class MaterialPageView extends LinearLayout {

    private ItemClickListener listener;
    private GridView gridView;

    public MaterialPageView(Context context, ItemClickListener listener) {
        super(context);
        this.listener = listener;
        LayoutInflater.from(context).inflate(R.layout.layout_room_panel_gift_page_view, this);
        gridView = findViewById(R.id.layout_room_panel_gift_grid_view);
    }

    public void setItems(List<MaterialItem> items) {
        // A null list leaves the grid's current adapter, if any, in place.
        if (items != null) {
            MaterialGridAdapter adapter = new MaterialGridAdapter(getContext(), items, new MaterialGridAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, MaterialItem item) {
                    // With no listener, cell clicks are dropped here.
                    if (listener != null) {
                        listener.onItemClick(view, item);
                    }
                }
            });
            gridView.setAdapter(adapter);
        }
    }

    public interface ItemClickListener {
        void onItemClick(View view, MaterialItem item);
    }
}
