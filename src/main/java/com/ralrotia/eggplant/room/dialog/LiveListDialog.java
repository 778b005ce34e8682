/*
 * Shows a bottom dialog with two swipeable pages, one per gender, each with a currently selected
 * member at the top and an applicant list below. reloadData splits the room members by gender and
 * role and hands each panel its selected member and applicants. The two tab buttons and the
 * ViewPager page are kept in step through updateUI and onClick. show(users, callback) stores the
 * data and reloads the panels if they already exist; otherwise onCreate reloads from the stored
 * list, so data arrives whether it comes before or after creation. Actions end in LiveListCallback
 * as a pull-down or push-up of one member.
 */
package com.ralrotia.eggplant.room.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrotia.commonutils.ScreenUtils;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.adapter.BaseListAdapter;
import com.ralrotia.eggplant.image.SafeImageLoader;
import com.ralrotia.eggplant.model.RoomMember;
import com.ralrotia.eggplant.room.core.RoomHelper;
import com.ralrotia.ui.base.DensityUtils;
import com.ralrotia.ui.button.UIButton;
import com.ralrotia.ui.button.UITapButton;
import com.ralrotia.ui.imageview.UIImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 直播列表
 */
public class LiveListDialog extends UIDialog implements View.OnClickListener {

    private UITapButton ggBtn;
    private UITapButton mmBtn;
    private ViewPager viewPager;

    private LivePanel ggPanel;
    private LivePanel mmPanel;

    private ArrayList<LivePanel> panels;

    /**
     * Starts as an empty list, so onCreate can reload even when show(users, callback) was never
     * called.
     */
    private List<RoomMember> roomUsers = new ArrayList<>();
    private LiveListCallback callback;

    public LiveListDialog(Context context) {
        super(context);
        // Sets the inherited height to 448dp converted to pixels for this device.
        this.height = DensityUtils.dp2px(context, 448);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ggBtn = findViewById(R.id.room_dialog_live_list_gg_btn);
        ggBtn.setOnClickListener(this);

        mmBtn = findViewById(R.id.room_dialog_live_list_mm_btn);
        mmBtn.setOnClickListener(this);

        viewPager = findViewById(R.id.room_dialog_live_list_viewpager);

        panels = new ArrayList<>();

        // The gg panel is added first, so page 0 is the gg page, matching updateUI(0) and the tab
        // click handling.
        ggPanel = new LivePanel(context, true);
        panels.add(ggPanel);

        mmPanel = new LivePanel(context, false);
        panels.add(mmPanel);

        PanelPagerAdapter adapter = new PanelPagerAdapter();
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int i) {
                updateUI(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // The page-change listener is not called for the starting page, so the tabs are set for
        // page 0 here.
        updateUI(0);

        // Panels exist only from this point on, so data stored by an earlier show(users, callback)
        // is applied here.
        if(roomUsers != null) {
            reloadData(roomUsers);
        }
    }

    /**
     * Index 0 gives the gg tab state 1 and the mm tab state 0; any other index swaps them.
     */
    private void updateUI(int selectedIndex) {
        if(selectedIndex == 0) {
            ggBtn.setState(1);
            mmBtn.setState(0);
        } else {
            ggBtn.setState(0);
            mmBtn.setState(1);
        }
    }

    public void reloadData(List<RoomMember> users) {
        if(users == null) {
            return;
        }

        ArrayList<RoomMember> ggUsers = new ArrayList<>();
        ArrayList<RoomMember> mmUsers = new ArrayList<>();
        RoomMember ggSelectedUser = null;
        RoomMember mmSelectedUser = null;
        // Gender 0 goes to gg and every other gender to mm. Role 2 (gg) or role 3 (mm) is the
        // selected member, role 4 is an applicant, and other roles are dropped. If several members
        // match the selected role, the last one wins. For example, [A g0 r2, B g0 r4, C g1 r4, D
        // g1 r1] gives gg: selected A, list [B]; mm: none selected, list [C]; D is not shown.
        for(RoomMember member : users) {
            // Each member's userInfo is read without a check, so every entry must carry one.
            if(member.userInfo.gender == 0) {
                if(member.role == 2) {
                    ggSelectedUser = member;
                } else if(member.role == 4) {
                    ggUsers.add(member);
                }
            } else {
                if(member.role == 3) {
                    mmSelectedUser = member;
                } else if(member.role == 4){
                    mmUsers.add(member);
                }
            }
        }

        ggPanel.setPanelData(ggSelectedUser, ggUsers);
        mmPanel.setPanelData(mmSelectedUser, mmUsers);
    }

    public void show(List<RoomMember> users, LiveListCallback callback) {
        this.roomUsers = users;
        this.callback = callback;
        // ggPanel is null until onCreate runs; in that case only roomUsers is stored and onCreate
        // does the reload.
        if(ggPanel != null) {
            reloadData(users);
        }

        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.BOTTOM);
        lp.y = ScreenUtils.getBottomOffset();

        window.setAttributes(lp);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // This calls the no-argument show() that the class inherits, not this method, so there is
        // no recursion.
        show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.room_dialog_live_list_gg_btn: {
                // Sets the tab states directly; when the page actually changes, onPageSelected
                // applies the same states again.
                viewPager.setCurrentItem(0, true);
                ggBtn.setState(1);
                mmBtn.setState(0);
                break;
            }

            case R.id.room_dialog_live_list_mm_btn: {
                viewPager.setCurrentItem(1, true);

                ggBtn.setState(0);
                mmBtn.setState(1);
                break;
            }
        }
    }

    @Override
    protected int getResId() {
        return R.layout.layout_room_dialog_live_list;
    }

    public interface LiveListCallback {
        void onUserPullDown(RoomMember user);

        void onUserPushUp(RoomMember user);

    }

    /**
     * An inner class, so it can call the dialog's dismiss() and reach its callback.
     */
    private class LivePanel extends LinearLayout {

        private boolean isGgPanel;
        private RecyclerView recyclerView;
        private LinearLayout emptyLayout;
        private UIImageView emptyImage;
        private TextView tipView;

        private RoomUserAdapter userAdapter;
        private List<RoomMember> users;

        private UIButton pushButton;

        private UIImageView iconView;
        private TextView nameView;
        private TextView detailView;

        private RoomMember selectedUser;

        public LivePanel(Context context, boolean isGg) {
            super(context);
            isGgPanel = isGg;

            LayoutInflater.from(context).inflate(R.layout.layout_room_dialog_live_list_panel, this);

            pushButton = findViewById(R.id.room_dialog_live_list_push_down_btn);
            // Dismisses and then reports a pull-down of the panel's selected member. The button is
            // visible only while selectedUser is non-null, so the callback gets a member.
            pushButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    if(callback != null) {
                        callback.onUserPullDown(selectedUser);
                    }
                }
            });

            iconView = findViewById(R.id.room_dialog_live_list_panel_info_icon);
            nameView = findViewById(R.id.room_dialog_live_list_panel_info_name);
            detailView = findViewById(R.id.room_dialog_live_list_panel_info_detail);

            tipView = findViewById(R.id.room_dialog_live_list_panel_tip);
            emptyLayout = findViewById(R.id.room_dialog_live_list_panel_empty);
            emptyImage = findViewById(R.id.room_dialog_live_list_panel_empty_img);
            SafeImageLoader.loadImage(context, R.drawable.room_dialog_live_list_panel_empty, emptyImage);

            recyclerView = findViewById(R.id.room_dialog_live_list_panel_recycler_view);
            GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 1);
            recyclerView.setLayoutManager(gridLayoutManager);
            users = new ArrayList<>();
            userAdapter = new RoomUserAdapter(users);
            recyclerView.setAdapter(userAdapter);

            // Starts in the empty state with default name and info texts until reloadData supplies
            // data.
            setPanelData(null, null);
        }

        public void setPanelData(RoomMember selectedUser, List<RoomMember> userList) {
            this.selectedUser = selectedUser;

            // Clears the previous avatar so a panel with no selected member does not keep a stale
            // image.
            iconView.setImageBitmap(null);
            if(this.selectedUser != null) {
                SafeImageLoader.loadImage(getContext(), selectedUser.userInfo.iconUrl, iconView);
                nameView.setText(selectedUser.userInfo.nickName);
                detailView.setText(RoomHelper.getInstance().describeUser(selectedUser.userInfo, "|"));
                pushButton.setVisibility(View.VISIBLE);
            } else {
                pushButton.setVisibility(View.GONE);

                if(isGgPanel) {
                    nameView.setText(R.string.cfg_room_dialog_live_list_gg_def_name);
                    detailView.setText(R.string.cfg_room_dialog_live_list_gg_def_info);
                } else {
                    nameView.setText(R.string.cfg_room_dialog_live_list_mm_def_name);
                    detailView.setText(R.string.cfg_room_dialog_live_list_mm_def_info);
                }
            }

            // Clears and refills the list that was passed to the adapter, then notifies it, so the
            // rows follow the latest call. With 3 applicants the tip reads "申请列表（3人）"; with null
            // or none it reads "（0人）" and shows the empty layout.
            users.clear();
            if(userList == null || userList.size() == 0) {
                emptyLayout.setVisibility(View.VISIBLE);
                tipView.setText("申请列表（0人）");
            } else {
                emptyLayout.setVisibility(View.GONE);
                tipView.setText("申请列表（" +userList.size() + "人）");
                users.addAll(userList);
            }
            userAdapter.notifyDataSetChanged();
        }
    }


    private class RoomUserAdapter extends BaseListAdapter<RoomMember> {

        /**
         * These fields are overwritten on every bind and point at the most recently bound row
         * only.
         */
        public UIImageView headerImage;
        public TextView nameText;
        public TextView infoText;
        public UIButton inviteButton;

        public RoomUserAdapter(List<RoomMember> list) {
            super(list);
        }

        @Override
        public int getItemLayoutId(int viewType) {
            return R.layout.layout_room_dialog_invite_live_item;
        }

        @Override
        public void bindItem(ItemViewHolder holder, final RoomMember user, int position) {

            headerImage = (UIImageView) holder.findView(R.id.room_stage_user_header);
            SafeImageLoader.loadImage(LiveListDialog.this.getContext(), user.userInfo.iconUrl, headerImage);

            nameText = (TextView) holder.findView(R.id.room_dialog_user_list_name);
            nameText.setText(user.userInfo.nickName);

            infoText = (TextView) holder.findView(R.id.room_dialog_user_list_info);
            infoText.setText(RoomHelper.getInstance().describeUser(user.userInfo, "|"));

            inviteButton = (UIButton) holder.findView(R.id.room_stage_list_invite_button);


            // Admins get the down title and everyone else the up title. The button text is later
            // read back as the row's action.
            if(user.isAdmin()) {
                inviteButton.setText(R.string.cfg_room_live_list_push_btn_downtitle);
            } else {
                inviteButton.setText(R.string.cfg_room_live_list_push_btn_uptitle);
            }

            // Captures this row's button, because the shared inviteButton field will point at
            // another row after the next bind.
            final UIButton rowButton = inviteButton;
            inviteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String downTitle = LiveListDialog.this.getContext().getResources().getString(R.string.cfg_room_live_list_push_btn_downtitle);
                    ConfirmDialog dialog ;
                    // Whether the action is a pull-down or a push-up is decided by comparing the
                    // button's current text with the down-title string. The confirmation text is
                    // chosen the same way.
                    if(TextUtils.equals(rowButton.getText(), downTitle)) {
                        dialog = new ConfirmDialog(LiveListDialog.this.getContext(), "你确定要把嘉宾抱下麦吗？");
                    } else {
                        dialog = new ConfirmDialog(LiveListDialog.this.getContext(), "你确定要把嘉宾抱上麦吗？");
                    }

                    dialog.show(new ConfirmDialog.ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            // This dialog is dismissed only when a callback is set. The text
                            // comparison is repeated at confirm time, so the action follows the
                            // row's text as it is then.
                            if(callback != null) {
                                LiveListDialog.this.dismiss();
                                String downTitle = LiveListDialog.this.getContext().getResources().getString(R.string.cfg_room_live_list_push_btn_downtitle);
                                if(TextUtils.equals(rowButton.getText(), downTitle)) {
                                    callback.onUserPullDown(user);
                                } else {
                                    callback.onUserPushUp(user);
                                }
                            }
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                }
            });
        }
    }

    /**
     * The pages are the two panel views themselves, so the panels keep their state while the pager
     * adds and removes them.
     */
    private class PanelPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return panels.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Identity comparison works because instantiateItem returns the panel view itself as
            // the page key.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View contentView = panels.get(position);
            container.addView(contentView);
            return contentView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Removes the same panel instance that instantiateItem added for this position; the
            // panel stays in panels for reuse.
            container.removeView(panels.get(position));
        }
    }
}
