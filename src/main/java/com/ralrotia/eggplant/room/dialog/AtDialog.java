/*
 * Shows a popup list of room members without dimming, placed at a window offset the caller gives,
 * and reports a tapped member through OnUserSelectedListener. The constructor creates one member
 * list and one adapter that share it. show and reloadData only change that list in place and
 * notify the adapter. onCreate attaches the adapter and a spacing decoration to the RecyclerView.
 * Taps do nothing until show has set a listener.
 */
package com.ralrotia.eggplant.room.dialog;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.adapter.BaseListAdapter;
import com.ralrotia.eggplant.image.SafeImageLoader;
import com.ralrotia.eggplant.model.RoomMember;
import com.ralrotia.ui.base.DensityUtils;
import com.ralrotia.ui.imageview.UIImageView;

import java.util.ArrayList;
import java.util.List;

public class AtDialog extends UIDialog {

    /**
     * Shared by reference with the adapter and read by UserSpacingDecoration to find the last row,
     * so it is changed in place and never replaced.
     */
    private List<RoomMember> roomUsers;
    private UserAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Set on each call to show; while null, item taps are ignored.
     */
    private OnUserSelectedListener iAtDialog;

    /**
     * w and h go to the super constructor; show later copies the inherited width and height fields
     * into the window's layout params.
     */
    public AtDialog(Context context, int w, int h) {
        super(context, w, h);
        roomUsers = new ArrayList<>();
        adapter = new UserAdapter(roomUsers);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dim amount of zero keeps the content behind visible; show also clears FLAG_DIM_BEHIND.
        getWindow().setDimAmount(0.0f);

        recyclerView = findViewById(R.id.room_dialog_at_recycle_view);
        // A span count of 1 gives a single-column list.
        GridLayoutManager layoutManager = new GridLayoutManager(context, 1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new UserSpacingDecoration());
        recyclerView.setAdapter(adapter);
    }

    /**
     * Replaces the rows with clear then addAll, so a call with three members after two leaves
     * three rows; a null argument keeps the current rows.
     */
    public void reloadData(List<RoomMember> users) {
        if (null == users) return;
        if (null == roomUsers) return;
        roomUsers.clear();
        roomUsers.addAll(users);

        adapter.notifyDataSetChanged();
    }


    /**
     * Appends to the existing rows instead of clearing them, so two calls with the same two
     * members give four rows.
     */
    public void show(List<RoomMember> roomUsers, int x, int y, OnUserSelectedListener listener) {
        iAtDialog = listener;

        // 增加用户信息到页面
        if (null != roomUsers) {
            this.roomUsers.addAll(roomUsers);
            adapter.notifyDataSetChanged();
        }

        Window win = getWindow();
        WindowManager.LayoutParams lp = win.getAttributes();
        // With LEFT|BOTTOM gravity, lp.x counts from the left edge and lp.y from the bottom edge,
        // so a y of 200 lifts the dialog 200 px above the bottom.
        win.setGravity(Gravity.LEFT | Gravity.BOTTOM);
        lp.height = height;
        lp.width = width;
        lp.x = x;
        lp.y = y;
        win.setAttributes(lp);
        win.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        show();
    }

    @Override
    protected int getResId() {
        return R.layout.layout_room_dialog_at;
    }

    @Override
    protected boolean isCancelTouchout() {
        return true;
    }

    public interface OnUserSelectedListener {
        void onUserSelected(RoomMember roomUser);
    }

    private class UserAdapter extends BaseListAdapter<RoomMember> {

        public UserAdapter(List<RoomMember> list) {
            super(list);
        }

        @Override
        public void bindItem(ItemViewHolder holder, final RoomMember roomUser, int index) {
            TextView nameTextView = (TextView) holder.findView(R.id.room_dialog_at_name);
            // Each member must carry a non-null userInfo, since both the name and icon read from
            // it.
            nameTextView.setText(roomUser.userInfo.nickName);

            UIImageView imageView = (UIImageView) holder.findView(R.id.room_dialog_at_image);
            SafeImageLoader.loadImage(AtDialog.this.getContext(), roomUser.userInfo.iconUrl, imageView);

            // The listener field is read at click time, not at bind time, so a later show with a
            // new listener also applies to rows already bound.
            holder.getItemView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != iAtDialog) {
                        iAtDialog.onUserSelected(roomUser);
                    }
                }
            });
        }

        @Override
        public int getItemLayoutId(int index) {
            return R.layout.layout_room_dialog_at_item;
        }
    }

    private class UserSpacingDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // The first row gets 9 dp above and 3 dp below, the last gets 9 dp below, and any
            // other row gets 3 dp below; with a single member the first branch wins, giving 9 dp
            // top and 3 dp bottom.
            if (parent.getChildLayoutPosition(view) == 0) {
                outRect.top = DensityUtils.dpToPx(context, 9.0f);
                outRect.bottom = DensityUtils.dpToPx(context, 3.0f);
            } else if (parent.getChildLayoutPosition(view) == (roomUsers.size() - 1)) {
                outRect.bottom = DensityUtils.dpToPx(context, 9.0f);
            } else {
                outRect.bottom = DensityUtils.dpToPx(context, 3.0f);
            }
        }
    }
}
