/*
 * Shows a bottom-anchored dialog listing room members, where each row has its own invite button.
 * Tapping a row's button records the member's uid in roomUserHashMap, removes the member from
 * waitInvitedUserList and reports the member through onUserInvite. The dialog's own invite button
 * dismisses it and hands whatever is left in waitInvitedUserList to onInviteConfirm. The adapter
 * reads roomUserHashMap on every bind, so the invited state of a row comes from that map, not from
 * the view.
 */
package com.ralrotia.eggplant.room.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralrotia.commonutils.ScreenUtils;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.image.SafeImageLoader;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.model.RoomMember;
import com.ralrotia.ui.button.UIButton;
import com.ralrotia.ui.imageview.UIImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InviteListDialog extends UIDialog implements View.OnClickListener {

    private UIImageView reportButton;
    private RecyclerView listView;
    private UIButton invitButton;

    private RecyclerView.Adapter listAdapter;
    /**
     * Backs every row; getItemCount calls size() on it, so the list passed to the constructor must
     * not be null once the dialog is shown.
     */
    private List<RoomMember> userList;
    /**
     * Starts as a copy of the constructor list and loses each member whose row button is tapped,
     * so onInviteConfirm receives only the members not invited one by one.
     */
    private List<RoomMember> waitInvitedUserList;

    /**
     * Keys are the uids of members invited from a row, and every value is true, so only whether a
     * key is present matters. The map's size is compared with userList.size() to tell when every
     * row has been invited.
     */
    private HashMap<Long, Boolean> roomUserHashMap;

    private InviteCallback callback;
    private Context context;


    public InviteListDialog(Context context, List<RoomMember> list) {
        super(context);
        this.context = context;
        userList = list;
        if(userList != null) {
            waitInvitedUserList = new ArrayList<RoomMember>(list);
        }
        roomUserHashMap = new HashMap<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        reportButton = findViewById(R.id.room_stage_list_report);
        // The report button is hidden here, although its click listener is still registered below.
        reportButton.setVisibility(View.GONE);

        listView = findViewById(R.id.room_stage_list_view);

        invitButton = findViewById(R.id.room_stage_list_invite_button);

        reportButton.setOnClickListener(this);
        invitButton.setOnClickListener(this);

        listAdapter = createListAdapter();
        listView.setAdapter(listAdapter);
        LinearLayoutManager lm = new LinearLayoutManager(context);
        listView.setLayoutManager(lm);

    }


    private RecyclerView.Adapter<InviteItemHolder> createListAdapter() {
        return new RecyclerView.Adapter<InviteItemHolder>() {
            @NonNull
            @Override
            public InviteItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View contentView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_room_dialog_invite_live_item,parent,false);
                InviteItemHolder holder = new InviteItemHolder(contentView);
                return holder;
            }

            @Override
            public void onBindViewHolder(@NonNull final InviteItemHolder holder,  int position) {

                final RoomMember member = userList.get(position);
                UserInfo info = member.userInfo;

                holder.nameText.setText(info.nickName);
                holder.infoText.setText(subInfoFrom(info));
                SafeImageLoader.loadImage(context, info.iconUrl, holder.headerImage);

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(callback != null) {
                            callback.onUserItemClick(member);
                        }
                    }
                });

                // The state is set on every bind because a recycled holder still carries the
                // previous row's button state. Members already in the map get state 3 and all
                // others get state 0.
                if (roomUserHashMap.containsKey(member.uid)) {
                    holder.inviteButton.setState(3);
                } else {
                    holder.inviteButton.setState(0);
                }

                holder.inviteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The map and the wait list are updated whether or not a callback is set,
                        // but the button states below change only when one is.
                        waitInvitedUserList.remove(member);
                        roomUserHashMap.put(member.uid, true);
                        // The holder's current adapter position is read at click time, not the
                        // position captured at bind time, because positions can shift after
                        // binding.
                        int position = holder.getAdapterPosition();
                        if(callback != null) {
                            RoomMember user = userList.get(position);
                            callback.onUserInvite(user);
                            //确认邀请图标
                            if(userList.size() == roomUserHashMap.size()) {
                                invitButton.setState(3);
                            }
                            holder.inviteButton.setState(3);
                        }
                    }
                });
            }

            @Override
            public int getItemCount() {
                return userList.size();
            }
        };
    }

    /**
     * Builds "age岁|heightcm" and appends "|" followed by province and city when either is
     * non-empty. For example, age 25, height 170, province "P" and city "C" give "25岁|170cm|PC";
     * with both empty the result is "25岁|170cm".
     */
    private String subInfoFrom(UserInfo info) {
        String subInfo = String.format("%d岁|%dcm",info.getAge(),info.height);

        if((info.province != null && info.province.length() > 0) ||
                (info.city != null && info.city.length() > 0)) {
            subInfo = subInfo + "|";
            subInfo = subInfo + (info.province != null ? info.province : "");
            subInfo = subInfo + (info.city != null ? info.city : "");
        }

        return subInfo;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Each row's button shares this id, but every row sets its own listener, so row taps
            // never reach this switch.
            case R.id.room_stage_list_invite_button: {
                // The dialog is dismissed before the callback runs, so the callback sees it
                // already closing.
                dismiss();
                if(callback != null) {
                    callback.onInviteConfirm(waitInvitedUserList);
                }
                break;
            }

            case R.id.room_stage_list_report: {
                if (callback != null) {
                    callback.onReportClick();
                }

                break;
            }
        }
    }

    /**
     * ViewHolder
     */
    static class InviteItemHolder extends RecyclerView.ViewHolder {
        public UIImageView headerImage;
        public TextView nameText;
        public TextView infoText;
        public UIButton inviteButton;

        public InviteItemHolder(@NonNull View itemView) {
            super(itemView);
            headerImage = itemView.findViewById(R.id.room_stage_user_header);
            nameText = itemView.findViewById(R.id.room_dialog_user_list_name);
            infoText = itemView.findViewById(R.id.room_dialog_user_list_info);
            inviteButton = itemView.findViewById(R.id.room_stage_list_invite_button);
        }
    }

    /**
     * 外部回调接口
     */
    public interface InviteCallback {

        void onReportClick();

        void onUserItemClick(RoomMember user);

        void onInviteConfirm(List<RoomMember> userList);

        void onUserInvite(RoomMember user);

    }

    public void setCallback(InviteCallback callback) {
        this.callback = callback;
    }


    @Override
    public void show() {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // The window is placed at the bottom, raised by the screen's bottom offset, and undimmed
        // before super.show() so these settings apply on first display.
        window.setGravity(Gravity.BOTTOM);
        lp.y = ScreenUtils.getBottomOffset();

        window.setAttributes(lp);

        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        super.show();
    }

    @Override
    protected int getResId() {
        return R.layout.layout_room_dialog_invite_live;
    }
}
