/*
 * Lists RoomMember entries as rows showing each user's avatar and nickname, for views that ask for
 * both a closed view and drop-down rows. getView and getDropDownView each inflate a new row from
 * the same layout and fill it in the same way; only the drop-down rows get extra spacing.
 */
package com.ralrotia.eggplant.room.gift;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.image.SafeImageLoader;
import com.ralrotia.eggplant.model.RoomMember;
import com.ralrotia.ui.base.DensityUtils;

import java.util.List;

public class GiftUserAdapter extends BaseAdapter {
    private List<RoomMember> users;
    private Context context;

    public GiftUserAdapter(Context context, List<RoomMember> users) {
        this.context = context;
        this.users = users;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids do not tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The closed view shows the member at the given position with the layout's own padding.
        View itemView = LayoutInflater.from(context).inflate(R.layout.layout_room_panel_gift_item_user, null);
        RoomMember user = (RoomMember) getItem(position);
        if (itemView != null) {
            ImageView icon = itemView.findViewById(R.id.room_panel_item_user_icon);
            SafeImageLoader.loadImage(context, user.userInfo.iconUrl, icon);

            TextView name = itemView.findViewById(R.id.room_panel_item_user_name);
            name.setText(user.userInfo.nickName);
        }
        return itemView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.layout_room_panel_gift_item_user, null);

        // The first drop-down row gets 4dp above and below and each later row only 4dp below, so
        // rows sit 4dp apart with 4dp at the top and bottom of the list.
        int paddingVertical = DensityUtils.dp2px(context, 4);
        if (position == 0) {
            itemView.setPadding(0, paddingVertical, 0, paddingVertical);
        } else {
            itemView.setPadding(0, 0, 0, paddingVertical);
        }

        RoomMember user = (RoomMember) getItem(position);
        if (itemView != null) {
            ImageView icon = itemView.findViewById(R.id.room_panel_item_user_icon);
            SafeImageLoader.loadImage(context, user.userInfo.iconUrl, icon);

            TextView name = itemView.findViewById(R.id.room_panel_item_user_name);
            name.setText(user.userInfo.nickName);
        }
        return itemView;
    }
}
