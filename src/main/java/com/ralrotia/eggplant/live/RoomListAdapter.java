/*
 * Adapts a list of RoomItem to a RecyclerView with one banner cell at adapter position 0, followed
 * by one room cell per list entry. RoomViewHolder inflates the layout for each view type and
 * caches child lookups. Binding goes to an AdapterListener, with room positions shifted down by
 * one to index the list. The adapter keeps the list reference it was given, so the caller's
 * changes to that list show after notifyDataSetChanged.
 */
package com.ralrotia.eggplant.live;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.model.RoomItem;

import java.util.List;

public class RoomListAdapter extends RecyclerView.Adapter {
    public static class RoomViewHolder extends RecyclerView.ViewHolder {
        public static final int ITEM_TYPE_ROOM   = 1;
        public static final int ITEM_TYPE_BANNER = 2;

        private View                itemView;
        private SparseArray<View>   views;

        /**
         * Inflates with attachToRoot false, because RecyclerView attaches item views itself.
         */
        public static RoomViewHolder create(ViewGroup parent, int itemLayoutId) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false); //从布局文件创建 item 视图
            return new RoomViewHolder(itemView);
        }

        private RoomViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.views = new SparseArray<>();
        }

        public View getItemView() { return itemView; }

        @SuppressWarnings("unchecked")
        public <T extends View> T findView(int viewId) {
            T view = (T) views.get(viewId);
            if (view == null) {
                view = itemView.findViewById(viewId);
                views.put(viewId, view);
            }
            return view;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final RoomViewHolder roomViewHolder = (RoomViewHolder) holder;
        bindItem(roomViewHolder, position);
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        RecyclerView.ViewHolder holder = createHolder(viewGroup, i);
        return holder;
    }

    public interface AdapterListener {
        void onBannerBound(RoomViewHolder holder); //当banner被绑定时

        void onItemBound(RoomViewHolder holder, RoomItem item, int position);  //当房间 被 绑定时
    }

    private List<RoomItem> items;
    private AdapterListener listener;

    public RoomListAdapter(List<RoomItem> items, AdapterListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    public RoomViewHolder createHolder(@NonNull ViewGroup parent, int type) { //创建ViewHolder对象.并返回对象

        // Any type other than ITEM_TYPE_BANNER gets the room layout.
        if (type == RoomViewHolder.ITEM_TYPE_BANNER) {

            return RoomViewHolder.create(parent, R.layout.live_room_banner);
        } else {
            return RoomViewHolder.create(parent, R.layout.live_room_item); //roomitem 视图生成/
        }
    }

    public void bindItem(@NonNull RoomViewHolder holder, int position) {
        // Position 0 always goes to onBannerBound; any other position is turned into a list index,
        // and an index outside the list is skipped.
        if (position == 0) {
            if (listener != null) listener.onBannerBound(holder); //当banner被绑定时
        } else {
            // With no listener, nothing is bound for either type.
            if (listener != null) {
                position = position - 1;
                if (items != null && position >= 0 && position < items.size()) {
                    listener.onItemBound(holder, items.get(position), position);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        int size = items != null ? items.size() : 0;
        // The extra 1 is the banner, so even an empty or null list gives one cell.
        return 1 + size;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) return RoomViewHolder.ITEM_TYPE_BANNER;
        else return RoomViewHolder.ITEM_TYPE_ROOM;
    }
}
