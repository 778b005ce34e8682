/*
 * Builds a room's top bar entirely in code. A status-bar-high spacer sits above a RelativeLayout
 * row. On the left of the row is the owner's pill (avatar, name, follow button); on the right is a
 * close button, with a pill to its left holding up to three recent-user avatars and a count
 * button. setRoomInfo fills the owner pill and decides whether the follow button shows, and
 * setRecentUsers refills the avatar slots and the count. Taps go through onClick or per-avatar
 * listeners to the NavCallback, which stays null until setCallback is called.
 */
package com.ralrotia.eggplant.room.top;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.image.SafeImageLoader;
import com.ralrotia.eggplant.model.ChatRoom;
import com.ralrotia.eggplant.model.RoomMember;
import com.ralrotia.eggplant.relation.RelationManager;
import com.ralrotia.ui.base.DensityUtils;
import com.ralrotia.ui.button.UIButton;
import com.ralrotia.ui.imageview.UIImageView;
import com.ralrotia.ui.layout.UILinearLayout;

import java.util.ArrayList;
import java.util.List;

public class RoomNavigationBar extends LinearLayout implements View.OnClickListener {

    /**
     * Receiver for taps. onNavClickAction gets the follow, close or count button view, and
     * onNavClickProfile gets the member whose avatar was tapped.
     */
    public interface NavCallback {
        void onNavClickAction(View view);
        void onNavClickProfile(RoomMember info);
    }

    /**
     * Total bar height in px: the configured nav height plus 4dp. navContentHeight is this minus
     * statusBarHeight.
     */
    private int navHeight;

    private int statusBarHeight;

    private int navContentHeight;

    private int listCapWidth;
    private int iconSize;


    /**
     * Last room passed to setRoomInfo, possibly null; onClick and updateFollowButton read its
     * owner.
     */
    private ChatRoom roomInfo;

    private NavCallback callback;

    private View statusBarSpacer;

    private ViewGroup contentLayout;
    private UIImageView avatarView;
    private TextView titleView;
    private UILinearLayout listLayout;
    private UIButton followButton;

    private UIButton closeButton;
    /**
     * Holds at most the last three members given to setRecentUsers, kept in input order.
     */
    private List<RoomMember> recentUsers;
    /**
     * The three fixed avatar slots, left to right in the order they were added to listLayout.
     */
    private List<UIImageView> avatarViews;
    private UIButton numButton;


    public RoomNavigationBar(Context context) {
        this(context, null);
    }

    public RoomNavigationBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoomNavigationBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOrientation(VERTICAL);


        // Example: a 60px nav dimen plus 4dp (8px at density 2) gives navHeight 68, and a 24px
        // status bar leaves navContentHeight 44.
        navHeight = (int) getResources().getDimension(R.dimen.cfg_room_nav_height) + DensityUtils.dpToPx(context, 4);
        statusBarHeight = (int) getResources().getDimension(R.dimen.ui_theme_status_height);
        navContentHeight = navHeight - statusBarHeight;

        listCapWidth = (int) getResources().getDimension(R.dimen.cfg_room_nav_list_capWidth);
        iconSize = DensityUtils.dpToPx(context, 22);
        int infoAreaHeight = (int) getResources().getDimension(R.dimen.cfg_room_nav_info_height);

        statusBarSpacer = new View(context);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, statusBarHeight);
        statusBarSpacer.setLayoutParams(params);

        // Weight 1 lets the content row take the height left under the spacer, and the equal
        // margins inset both sides.
        final LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
        final int padding = (int) getResources().getDimension(R.dimen.cfg_common_margin);
        contentParams.setMargins(padding, 0, padding, 0);

        addView(statusBarSpacer, params);

        contentLayout = new RelativeLayout(context);
        contentLayout.setLayoutParams(contentParams);

        addView(contentLayout);


        // 主播信息区
        UILinearLayout infoLayout = new UILinearLayout(context);
        infoLayout.setOrientation(HORIZONTAL);
        infoLayout.setGravity(Gravity.CENTER_VERTICAL);

        RelativeLayout.LayoutParams infoParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, infoAreaHeight);
        infoParams.addRule(RelativeLayout.CENTER_VERTICAL);
        infoLayout.setBackgroundColor(getResources().getColor(R.color.cfg_common_tc11));
        // A radius of half the height rounds the ends into a pill; listLayout and numButton use
        // the same rule.
        infoLayout.setRadius(infoAreaHeight / 2);
        infoLayout.setLayoutParams(infoParams);

        contentLayout.addView(infoLayout);


        avatarView = new UIImageView(context);
        avatarView.setOnClickListener(this);
        final LinearLayout.LayoutParams ownerAvatarParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        // Avatar sits 4dp from the pill's left edge, with the configured gap before the name.
        ownerAvatarParams.setMargins(DensityUtils.dpToPx(context, 4), 0, (int) getResources().getDimension(R.dimen.cfg_room_nav_info_icon_marginRight), 0);

        avatarView.setLayoutParams(ownerAvatarParams);
        avatarView.setRadius(iconSize / 2);
        infoLayout.addView(avatarView);


        titleView = new TextView(context);
        titleView.setTextColor(getResources().getColor(R.color.cfg_common_font_white));

        final LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.setMargins(0,0,DensityUtils.dpToPx(context, 6),0);
        titleView.setLayoutParams(titleParams);
        titleView.setSingleLine(true);
        // Long names keep both ends and drop the middle, on one line no wider than 100dp.
        titleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        titleView.setMaxWidth(DensityUtils.dpToPx(context, 100));
        infoLayout.addView(titleView);

        RelativeLayout.LayoutParams followParams = new RelativeLayout.LayoutParams(DensityUtils.dpToPx(getContext(), 36), iconSize);
        followParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        followParams.addRule(RelativeLayout.CENTER_VERTICAL);
        followParams.setMargins(0, 0, (int) getResources().getDimension(R.dimen.cfg_room_nav_back_marginRight), 0);
        followButton = new UIButton(getContext());
        followButton.setOnClickListener(this);
        followButton.setId(R.id.room_nav_follow_btn);
        final int end = getResources().getColor(R.color.cfg_common_c1);
        followButton.setBackgroundColor(end);
        followButton.setGradient_backgroundColor(end);
        followButton.setRadius(DensityUtils.dpToPx(getContext(), iconSize / 2));
        followButton.setText("关注");
        followButton.setTextSize(DensityUtils.dpToPx(getContext(), 10));
        followButton.setLayoutParams(followParams);
        followButton.setTextColor(getResources().getColor(R.color.cfg_common_tc5));
        // Hidden until updateFollowButton finds an owner the user does not follow.
        followButton.setVisibility(GONE);

        infoLayout.addView(followButton);


        closeButton = new UIButton(context);
        closeButton.setId(R.id.room_nav_close_btn); // the list layout is placed left of this id
        closeButton.setOnClickListener(this);

        // Square as tall as the info pill, pinned to the bottom right of the content row.
        final RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(infoAreaHeight, infoAreaHeight);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        closeParams.setMargins(0, 0, (int) getResources().getDimension(R.dimen.cfg_room_nav_back_marginRight), 0);
        closeButton.setLayoutParams(closeParams);
        closeButton.setBackgroundResource(R.drawable.icon_close);
        closeButton.setContentMode(1);
        contentLayout.addView(closeButton);


        listLayout = new UILinearLayout(context);
        listLayout.setOrientation(HORIZONTAL);
        final RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, infoAreaHeight);
        listParams.addRule(RelativeLayout.LEFT_OF, closeButton.getId());
        listParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        listParams.setMargins(0, 0, (int) getResources().getDimension(R.dimen.cfg_room_nav_list_marginRight), 0);


        listLayout.setLayoutParams(listParams);
        listLayout.setBackgroundColor(getResources().getColor(R.color.cfg_common_tc11));
        listLayout.setRadius(infoAreaHeight / 2);
        contentLayout.addView(listLayout);


        recentUsers = new ArrayList<>();
        avatarViews = new ArrayList<>();
        // One params object is shared by all three slots. The listCapWidth left margin spaces
        // them, and the top margin centres the icon: an info height of 30 and an icon of 22 give a
        // 4px top margin.
        final LinearLayout.LayoutParams avatarParam = new LinearLayout.LayoutParams(iconSize, iconSize);
        avatarParam.setMargins(listCapWidth, (infoAreaHeight - iconSize) / 2, 0, 0);
        for (int i = 0; i < 3; ++i) {
            UIImageView imageView = new UIImageView(getContext());
            imageView.setOnClickListener(this);

            imageView.setLayoutParams(avatarParam);
            // INVISIBLE rather than GONE keeps each slot's width, so hiding slots does not move
            // the count button.
            imageView.setVisibility(INVISIBLE);
            imageView.setRadius(iconSize / 2);
            listLayout.addView(imageView);

            avatarViews.add(imageView);
        }

        final LinearLayout.LayoutParams numParams = new LinearLayout.LayoutParams(infoAreaHeight, infoAreaHeight);
        numParams.setMargins(listCapWidth, 0, 0, 0);

        numButton = new UIButton(context);
        numButton.setOnClickListener(this);
        numButton.setId(R.id.room_nav_num_btn);

        final int color = getResources().getColor(R.color.cfg_live_room_info_numBtn_bkg);
        numButton.setBackgroundColor(color);
        numButton.setGradient_backgroundColor(color);
        numButton.setLayoutParams(numParams);
        // Shows 0 until setRecentUsers reports a count.
        numButton.setText("0");
        numButton.setRadius(infoAreaHeight / 2);
        listLayout.addView(numButton);
    }

    /**
     * Stores the room even when it is null. It loads the owner's avatar and nickname only while
     * the context is an Activity that is not destroyed; with a null room or owner, the previous
     * avatar and title stay. Every path ends by re-evaluating the follow button.
     */
    public void setRoomInfo(ChatRoom room) {
        roomInfo = room;

        if (room == null || roomInfo.owner == null) {
            // 无用户信息
        } else {
            Context context = getContext();
            if (context != null && context instanceof Activity && !((Activity) context).isDestroyed()) {
                SafeImageLoader.loadImage(context, roomInfo.owner.userInfo.getAvatarUri(), avatarView);
                titleView.setText(roomInfo.owner.userInfo.nickName);
            }
        }
        updateFollowButton();
    }

    /**
     * Hides the button when there is no owner, when the uid is zero or less, or when
     * RelationManager already marks the owner as followed; otherwise it shows the button. Only the
     * locally held relation state is read.
     */
    public void updateFollowButton() {
        if (null == followButton) return;

        if (roomInfo == null || roomInfo.owner == null || roomInfo.owner.uid <= 0) {
            followButton.setVisibility(GONE);
            return;
        }

        if (RelationManager.getInstance().isFollowing(roomInfo.owner.uid)) {
            followButton.setVisibility(GONE);
        } else {
            followButton.setVisibility(VISIBLE);
        }
    }

    /**
     * Keeps only the last three entries of users. Slot i is shown when at least 3 - i members
     * exist and takes recentUsers[2 - i], so filled slots sit on the right and the newest member
     * is leftmost. Example: users A, B leave slot 0 hidden, put B in slot 1 and A in slot 2. The
     * count shows the full list size, so ten users still show "10".
     */
    public void setRecentUsers(List<RoomMember> users) {
        recentUsers.clear();
        if (users != null) {
            final LinearLayout.LayoutParams numParams = (LinearLayout.LayoutParams) numButton.getLayoutParams();
            if (users.size() < 3) {
                recentUsers.addAll(users);
            } else {
                int start = users.size() - 3;
                recentUsers.addAll(users.subList(start, users.size()));
            }

            for (int i = 0; i < 3; ++i) {
                UIImageView imageView = avatarViews.get(i);
                if (3 - i > recentUsers.size()) {
                    // hide
                    imageView.setImageBitmap(null);
                    imageView.setVisibility(INVISIBLE);
                } else {
                    // show
                    final RoomMember info = recentUsers.get(2 - i);
                    // Clearing before the load keeps a reused slot from showing the previous
                    // member's avatar while the new one loads.
                    imageView.setImageBitmap(null);
                    imageView.setVisibility(VISIBLE);
                    SafeImageLoader.loadImage(getContext(), info.userInfo.getAvatarUri(), imageView);
                    // Replaces the slot's listener so a tap reports this member; from then on the
                    // slot no longer reaches onClick.
                    imageView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (callback != null) {
                                callback.onNavClickProfile(info);
                            }
                        }
                    });
                }
            }

            numButton.setText("" + users.size());
        } else {
            // A null list hides all three slots and resets the count; an empty list reaches the
            // same result through the loop above.
            for (int i = 0; i < 3; ++i) {
                UIImageView imageView = avatarViews.get(i);
                imageView.setImageBitmap(null);
                imageView.setVisibility(INVISIBLE);
            }

            numButton.setText("0");
        }
    }

    public void setCallback(NavCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View view) {
        // Image views outside avatarViews, meaning the owner avatar, report roomInfo.owner (which
        // may be null) as the profile. Taps on list slots still wired to this listener do nothing.
        if (view instanceof UIImageView) {
            int index = avatarViews.indexOf((UIImageView) view);
            if (index < 0 && callback != null && roomInfo != null) {
                callback.onNavClickProfile(roomInfo.owner);
            }

        } else {
            // The follow button is hidden at once, before the callback handles the follow itself.
            if (view.getId() == R.id.room_nav_follow_btn) {
                followButton.setVisibility(GONE);
            }
            if (callback != null) {
                callback.onNavClickAction(view);
            }
        }
    }
}
