/*
 * Shows a list of UserInfoItem rows in a RecyclerView, each either a TITLE header or a CELL with
 * title and subtitle. getItemViewType reports the item type's ordinal, which onCreateViewHolder
 * passes to inflateViewHolder to pick the layout, and onBindViewHolder fills the texts through
 * bindViewHolder. Tapping a CELL row forwards its adapter position to the listener set with
 * setOnItemClickListener.
 */
package com.ralrotia.eggplant.mineTab;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrotia.eggplant.R;

import java.util.List;

public class UserInfoAdapter extends RecyclerView.Adapter {

    public interface OnItemClickListener {
        void onItemClick(int pos);
    }

    public static class UserInfoItem {
        /**
         * Ordinals double as RecyclerView view types, so CELL is 0 and TITLE is 1; both sides use
         * ordinal(), so reordering stays consistent.
         */
        public enum ItemType {
            CELL,
            TITLE,
        }

        public enum ItemField {
            AGE,
            AGE_RANGE,
            HEIGHT_RANGE,
            SALARY_RANGE,
            HEIGHT,
            WEIGHT,
            JOB,
            MARRIAGE,
            HOMETOWN,
            WORK_CITY,
            HOUSE,
            CONDITION_HEIGHT,
            CONDITION_SALARY_RANGE,
            CONDITION_WORK_ADDRESS,
            OTHER,
        }

        private String title;
        private String subtitle;
        public ItemField field;
        public ItemType type = ItemType.CELL;

        /**
         * Omitting the type yields a CELL row.
         */
        public UserInfoItem(String title, String subtitle, ItemField field) {
            this.title = title;
            this.subtitle = subtitle;
            this.field = field;
            this.type = ItemType.CELL;
        }

        public UserInfoItem(String title, String subtitle, ItemField field, ItemType type) {
            this.title = title;
            this.subtitle = subtitle;
            this.field = field;
            this.type = type;
        }

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }
    }

    /**
     * Held by reference, not copied, so changes to the caller's list show through at the next bind
     * or count.
     */
    private List<UserInfoItem> items;

    public UserInfoAdapter(List<UserInfoItem> items) {
        this.items = items;
    }

    public void setItems(List<UserInfoItem> items) {
        this.items = items;
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView subtitleView;

        public ItemViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.item_title);
            subtitleView = v.findViewById(R.id.item_subtitle);
        }
    }

    public ItemViewHolder inflateViewHolder(ViewGroup viewGroup, int viewType) {
        View view;
        // Any view type other than TITLE's ordinal gets the cell layout.
        if (viewType == UserInfoItem.ItemType.TITLE.ordinal()) {
            view = LayoutInflater.
                    from(viewGroup.getContext()).
                    inflate(R.layout.user_info_table_title, viewGroup, false);
        } else {
            view = LayoutInflater.
                    from(viewGroup.getContext()).
                    inflate(R.layout.user_info_table_item, viewGroup, false);
        }
        return new ItemViewHolder(view);
    }

    /**
     * Title rows touch only titleView, so the subtitle lookup in the title layout is never written
     * to.
     */
    public void bindViewHolder(ItemViewHolder holder, int position) {
        UserInfoItem item = items.get(position);
        if (item.type == UserInfoItem.ItemType.CELL) {
            holder.titleView.setText(item.getTitle());
            holder.subtitleView.setText(item.getSubtitle());

            // Only CELL holders get a click listener; holders are recycled per view type, so a
            // title holder never inherits one.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reading the position at click time rather than capturing position keeps it
                    // correct after rows move; it can be RecyclerView.NO_POSITION (-1) during
                    // removal and is passed on as is.
                    int itemIndex = holder.getAdapterPosition();
                    // With no listener set, taps are ignored.
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(itemIndex);
                    }
                }
            });
        } else {
            holder.titleView.setText(item.getTitle());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return inflateViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because inflateViewHolder creates every holder.
        bindViewHolder((ItemViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type.ordinal();
    }

    private OnItemClickListener itemClickListener;

    /**
     * Can be set before or after binding, since the click handler reads the field when tapped.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }
}
