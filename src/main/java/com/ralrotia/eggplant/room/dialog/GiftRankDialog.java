/*
 * Shows a ranked list of gift senders for a room member, with a total at the top, and reports
 * which entry was tapped. The constructor fixes the height, creates the list shared with the
 * adapter and stores the member whose name goes into the title. reloadData refills that list in
 * place, writes the sum of every entry's id field into the total view and redraws. Each row shows
 * an icon, a name, a described user line, a two-digit position and the id value. Tapping a row
 * dismisses the dialog and then calls the callback.
 */
package com.ralrotia.eggplant.room.dialog;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.adapter.BaseListAdapter;
import com.ralrotia.eggplant.image.SafeImageLoader;
import com.ralrotia.eggplant.model.RoomMember;
import com.ralrotia.eggplant.room.gift.GiftUser;
import com.ralrotia.eggplant.room.core.RoomHelper;
import com.ralrotia.ui.base.DensityUtils;
import com.ralrotia.ui.imageview.UIImageView;

import java.util.ArrayList;
import java.util.List;

public class GiftRankDialog extends UIDialog {

    private List<GiftUser> giftRankItems;
    private GiftRankAdapter adapter;
    private TextView titleTextView;
    private TextView numTextView;
    private GiftRankCallback callback;
    private RecyclerView recyclerView;
    private RoomMember owner;

    public GiftRankDialog(Context context, RoomMember owner, GiftRankCallback callback) {
        super(context);
        this.callback = callback;
        // Replaces the inherited height with 414 dp in pixels before the window is built.
        this.height = DensityUtils.dpToPx(context, 414.0f);
        this.giftRankItems = new ArrayList<>();
        this.adapter = new GiftRankAdapter(giftRankItems);
        this.owner = owner;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recyclerView = findViewById(R.id.room_dialog_gift_rank_recycler_view);
        GridLayoutManager layoutManager = new GridLayoutManager(context, 1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new GiftRankSpacingDecoration());
        recyclerView.setAdapter(adapter);
        numTextView = findViewById(R.id.room_dialog_gift_rank_num);
        titleTextView = findViewById(R.id.room_dialog_gift_rank_title);
        // Without an owner, the title keeps the layout's text.
        if (owner != null) {
            titleTextView.setText(owner.userInfo.nickName + "的追求榜");
        }
    }

    /**
     * numTextView is found in onCreate, so this must run after the dialog has been shown. A null
     * list leaves everything as it was.
     */
    public void reloadData(List<GiftUser> users) {
        if (null == users) return;
        this.giftRankItems.clear();
        this.giftRankItems.addAll(users);

        // Summed as a long, so ids 120, 80 and 5 show 205 in the total view.
        long rankNum = 0;
        for (GiftUser giftUser : this.giftRankItems) {
            rankNum += giftUser.id;
        }

        numTextView.setText(rankNum + "");


        adapter.notifyDataSetChanged();
    }

    @Override
    protected int getResId() {
        return R.layout.layout_room_dialog_gift_rank;
    }

    public interface GiftRankCallback {
        void onItemClick(GiftUser giftUser);
    }

    private class GiftRankAdapter extends BaseListAdapter<GiftUser> {

        public GiftRankAdapter(List<GiftUser> list) {
            super(list);
        }

        @Override
        public void bindItem(ItemViewHolder holder, final GiftUser giftUser, int index) {
            UIImageView iconImgView = (UIImageView) holder.findView(R.id.room_dialog_gift_rank_item_icon);
            SafeImageLoader.loadImage(GiftRankDialog.this.getContext(), giftUser.user.iconUrl, iconImgView);

            TextView nameTextView = (TextView) holder.findView(R.id.room_dialog_gift_rank_item_name);
            nameTextView.setText(giftUser.user.nickName);

            TextView infoTextView = (TextView) holder.findView(R.id.room_dialog_gift_rank_item_info);
            String userInfo = RoomHelper.getInstance().describeUser(giftUser.user, "|");
            infoTextView.setText(userInfo);

            TextView indexTextView = (TextView) holder.findView(R.id.room_dialog_gift_rank_item_index);
            // Positions start at 1 and are zero-padded below 10: index 0 shows 01, index 9 shows
            // 10, and index 99 shows 100.
            int index_num = index + 1;
            String indexStr = (index_num < 10 ? "0" : "") + index_num;
            indexTextView.setText(indexStr);

            TextView numTextView = (TextView) holder.findView(R.id.room_dialog_gift_rank_item_num);
            // The same id value that reloadData adds into the total.
            numTextView.setText("" + giftUser.id);

            holder.getItemView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses before calling back, unlike AtDialog, whose rows leave it open.
                    dismiss();
                    if (null != callback) {
                        callback.onItemClick(giftUser);
                    }
                }
            });
        }

        @Override
        public int getItemLayoutId(int viewType) {
            return R.layout.layout_room_dialog_gift_rank_item;
        }
    }

    private class GiftRankSpacingDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Every row, including the last, gets 10 dp below it and nothing above.
            outRect.bottom = DensityUtils.dpToPx(context, 10.0f);
        }
    }
}
