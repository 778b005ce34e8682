package com.ralrotia.eggplant.room.videoMaterial;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrotia.eggplant.R;

import java.util.List;

/**
 * Material grid, the counterpart of GiftGridAdapter: a tap hands the cell's selection background
 * and its item to the listener.
 */
public class MaterialGridAdapter extends BaseAdapter {
    private Context context;
    private List<MaterialItem> items;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(View view, MaterialItem item);
    }

    public MaterialGridAdapter(Context context, List<MaterialItem> items, OnItemClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_room_panel_gift_item_gift, null);
        final MaterialItem item = items.get(position);
        ((ImageView) view.findViewById(R.id.room_panel_item_gift_icon)).setImageResource(item.iconRes);
        ((TextView) view.findViewById(R.id.room_panel_item_gift_name)).setText(item.name);
        view.findViewById(R.id.room_panel_item_gift_tag).setVisibility(View.GONE);
        view.findViewById(R.id.room_panel_item_gift_price).setVisibility(View.GONE);
        final View selectedBkg = view.findViewById(R.id.room_panel_item_gift_selected_bkg);
        selectedBkg.setVisibility(item.selected ? View.VISIBLE : View.GONE);
        view.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(selectedBkg, item);
            }
        });
        return view;
    }
}
