/*
 * Shows a fixed-height dialog that lists debug key/value pairs about a chat room and a member in a
 * one-column RecyclerView. The constructor builds the rows once from the ChatRoom and RoomMember
 * it receives, and onCreate binds them to an adapter. If either argument is null the list stays
 * empty. Optional room slots show "null" when their has-check returns false.
 */
package com.ralrotia.eggplant.room.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.adapter.BaseListAdapter;
import com.ralrotia.eggplant.model.ChatRoom;
import com.ralrotia.eggplant.model.RoomMember;
import com.ralrotia.ui.base.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public class RoomDebugDialog extends UIDialog {

    private ChatRoom roomInfo;
    private RoomMember roomUser;

    private RecyclerView recyclerView;
    private List<DebugItem> datas;

    public RoomDebugDialog(Context context, ChatRoom roomInfo, RoomMember roomUser) {
        super(context);
        // Sets UIDialog's height field to a fixed 414dp.
        height = DensityUtils.dp2px(context, 414);

        this.roomInfo = roomInfo;
        this.roomUser = roomUser;

        datas = new ArrayList<>();
        // The list is created before this check, so a null room or member gives an empty list
        // rather than a null one.
        if (this.roomInfo == null || this.roomUser == null) return;

        datas.add(new DebugItem("roomId", String.valueOf(roomInfo.roomId)));
        datas.add(new DebugItem("groupId", String.valueOf(roomInfo.groupId)));
        // The member passed in is shown under the label "owner".
        datas.add(new DebugItem("owner", (roomUser != null)?  roomUser.toString() : "null" ));
        // Each optional slot is guarded by its has-check, so an absent slot is shown as the text
        // "null" instead of calling toString on it.
        datas.add(new DebugItem("matchMaker", (roomInfo.hasOwner())? roomInfo.owner.toString() : "null" ));
        datas.add(new DebugItem("ggGuest", (roomInfo.hasLeft())? roomInfo.left.toString() : "null" ));
        datas.add(new DebugItem("mmGuest", (roomInfo.hasRight())? roomInfo.right.toString() : "null" ));
        datas.add(new DebugItem("createTime", String.valueOf(roomInfo.createTime)));
        datas.add(new DebugItem("expireTime", String.valueOf(roomInfo.expireTime)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recyclerView = findViewById(R.id.room_dialog_debug_recycler_view);
        // A one-column grid lays the rows out as a plain vertical list.
        recyclerView.setLayoutManager(new GridLayoutManager(context, 1));
        DebugAdapter adapter = new DebugAdapter(datas);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected int getResId() {
        return R.layout.layout_room_dialog_debug;
    }

    /**
     * Binds each DebugItem's title and content into the item layout's two text views.
     */
    private class DebugAdapter extends BaseListAdapter<DebugItem> {

        public DebugAdapter(List<DebugItem> data) {
            super(data);
        }

        @Override
        public void bindItem(ItemViewHolder holder, DebugItem item, int position) {
            ((TextView)holder.findView(R.id.room_dialog_debug_title)).setText(item.title);
            ((TextView)holder.findView(R.id.room_dialog_debug_content)).setText(item.content);
        }

        @Override
        public int getItemLayoutId(int viewType) {
            return R.layout.layout_room_dialog_debug_item;
        }
    }

    private class DebugItem{
        public String title;
        public String content;

        public DebugItem(String title, String content) {
            this.title = title;
            this.content = content;
        }
    }
}
