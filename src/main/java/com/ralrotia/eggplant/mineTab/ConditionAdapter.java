package com.ralrotia.eggplant.mineTab;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrotia.eggplant.R;

import java.util.List;

/**
 * Rows of title and value; a tap reports the row's position.
 */
public class ConditionAdapter extends RecyclerView.Adapter<ConditionAdapter.ItemViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public static class ConditionItem {
        public enum ConditionType {
            WRORK_ADRESS,
            AGE_RANGE,
            HEIGHT,
            SALARY_RANGE,
            WEIGHT,
            JOB,
            MARRIAGE,
            HOMETOWN,
            HOUSE,
            OTHER,
        }

        public String title;
        public String value;
        public ConditionType type;

        public ConditionItem(String title, String value, ConditionType type) {
            this.title = title;
            this.value = value;
            this.type = type;
        }
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView valueView;

        ItemViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.item_title);
            valueView = v.findViewById(R.id.item_subtitle);
        }
    }

    private List<ConditionItem> items;
    private ItemClickListener itemClickListener;

    public ConditionAdapter(List<ConditionItem> items) {
        this.items = items;
    }

    /**
     * Like UserInfoAdapter.setItems, the caller notifies the change.
     */
    public void setItems(List<ConditionItem> items) {
        this.items = items;
    }

    public void setItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.user_info_table_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        ConditionItem item = items.get(position);
        holder.titleView.setText(item.title);
        holder.valueView.setText(item.value);
        holder.itemView.setOnClickListener(v -> {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
