/*
 * Shows a fixed-height list of room members, with a count above it. Tapping a row, or a member's
 * remove button, closes the dialog and reports that member through Callback. The remove button is
 * shown only when isGM is true, and never on the row of the current user. The dialog keeps its own
 * copy of the member list and gives it to the adapter. reloadData replaces the contents of that
 * same list and refreshes the adapter, so the list shown and the count stay in step after
 * creation.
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
import com.ralrotia.eggplant.room.core.RoomHelper;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.ui.base.DensityUtils;
import com.ralrotia.ui.button.UIButton;
import com.ralrotia.ui.imageview.UIImageView;

import java.util.ArrayList;
import java.util.List;

public class RoomUserListDialog extends UIDialog {

    private RecyclerView recyclerView;
    private UserAdapter adapter;
    private List<RoomMember> roomUsers;
    private TextView numTextView;

    private boolean isGM;
    private Callback callback;

    /**
     * A null list is accepted and gives an empty dialog.
     */
    public RoomUserListDialog(Context context, List<RoomMember> roomUsers, boolean isGM, Callback callback) {
        super(context);
        this.callback = callback;
        height = DensityUtils.dp2px(context, 414);

        this.isGM = isGM;

        // A separate list is used so reloadData can clear and refill it without touching the
        // caller's list. The adapter holds this exact instance.
        this.roomUsers = new ArrayList<>();
        if (roomUsers != null) this.roomUsers.addAll(roomUsers);
        adapter = new UserAdapter(this.roomUsers);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        recyclerView = findViewById(R.id.room_dialog_userlist_recycler_view);
        GridLayoutManager manager = new GridLayoutManager(context, 1);
        recyclerView.setLayoutManager(manager);
        recyclerView.addItemDecoration(new SpaceDecoration());
        recyclerView.setAdapter(adapter);

        numTextView = findViewById(R.id.room_dialog_userlist_num);
        if (roomUsers != null) numTextView.setText(roomUsers.size() + "");
    }

    @Override
    protected int getResId() {
        return R.layout.layout_room_dialog_userlist;
    }

    /**
     * A null list is ignored. Before onCreate the count view does not exist yet, so only the
     * backing list is refilled; onCreate later shows its size.
     */
    public void reloadData(List<RoomMember> roomUsers) {
        if (roomUsers == null) return;
        if (numTextView != null) numTextView.setText(roomUsers.size() + "");

        if (this.roomUsers != null){
            this.roomUsers.clear();
            this.roomUsers.addAll(roomUsers);
            adapter.notifyDataSetChanged();
        }
    }

    private class UserAdapter extends BaseListAdapter<RoomMember> {

        public UserAdapter(List<RoomMember> data) {
            super(data);
        }

        @Override
        public void bindItem(ItemViewHolder holder, RoomMember item, int position) {
            final RoomMember member = item;
            UIImageView icon = (UIImageView)holder.findView(R.id.room_dialog_user_list_icon);
            // Clears the recycled row's image before loading this member's avatar, so a reused row
            // does not keep showing the previous member's picture.
            icon.setImageBitmap(null);
            SafeImageLoader.loadImage(RoomUserListDialog.this.getContext(), item.userInfo.getAvatarUri(), icon);
            ((TextView)holder.findView(R.id.room_dialog_userlist_name)).setText(item.userInfo.nickName);
            ((TextView)holder.findView(R.id.room_dialog_userlist_info)).setText(RoomHelper.getInstance().describeUser(item.userInfo, "|"));
            ((TextView)holder.findView(R.id.room_dialog_userlist_extra)).setText("待补充");
            UIButton removeBtn = (UIButton)holder.findView(R.id.room_dialog_user_remove_btn);

            if (isGM){
                // Matches the row's uid to the signed-in user's id so a GM is not offered removal
                // of their own row.
                if (member.uid == UserManager.getInstance().userId){
                    removeBtn.setVisibility(View.GONE);
                } else {
                    removeBtn.setVisibility(View.VISIBLE);
                    removeBtn.setOnClickListener(view -> onRemoveClick(member, view));
                }
            } else {
                removeBtn.setVisibility(View.GONE);
            }

            holder.getItemView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    // The dialog is dismissed before the callback runs, for both row taps and
                    // removal.
                    if (callback != null) callback.onUserClick(member);
                }
            });
        }

        private void onRemoveClick(RoomMember member,View view){
            dismiss();
            if (callback != null) callback.onRemoveUser(member);
        }

        @Override
        public int getItemLayoutId(int viewType) {
            return R.layout.layout_room_dialog_userlist_item;
        }
    }

    private class SpaceDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Adds 10dp of space under every row, the last one included.
            outRect.bottom = DensityUtils.dp2px(context, 10);
        }
    }

    public interface Callback {
        void onUserClick(RoomMember member);
        void onRemoveUser(RoomMember member);
    }
}
