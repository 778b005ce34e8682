/*
 * Shows a room card made of a cover image, a status pill with up to two guest avatars, an age and
 * job line, and tags for same town or match value, with floating hearts while a match value is
 * shown. bindRoomItem first resets the mask, tips and tags to their default state and stops the
 * heart flow, then fills everything from the RoomItem, so the same view can be bound again;
 * updateTags chooses between the same-town tag and the match tag.
 */
package com.ralrotia.eggplant.commonUI;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.commonUI.likeflow.LikeFlowView;
import com.ralrotia.eggplant.commonUI.likeflow.controller.LikeFlowController;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.eggplant.model.RoomItem;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.room.view.VoiceCoinView;
import com.ralrotia.eggplant.utils.AppUtils;
import com.ralrotia.eggplant.image.SafeImageLoader;
import com.ralrotia.ui.base.DisplayUtils;
import com.google.common.base.Strings;

public class UserPresentView extends RelativeLayout{

    private View tipsLayout;
    private TextView tipsStatus;
    private ImageView firstIcon, secondIcon;
    private TextView infoText;
    private View tagMatch;
    private TextView tagMatchValue;
    private View tagSameTown;
    private VoiceCoinView tipsAnim;

    private ImageView cover;
    private View mask;

    private final LikeFlowView likeFlowView;
    private final LikeFlowController likeFlowController;

    public UserPresentView(Context context) {
        this(context, null);
    }

    public UserPresentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserPresentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.layout_user_present, this);

        tipsLayout = findViewById(R.id.user_present_tips_layout);
        tipsStatus = findViewById(R.id.user_present_tips_status);
        firstIcon = findViewById(R.id.user_present_tips_icon_fst);
        secondIcon = findViewById(R.id.user_present_tips_icon_sec);
        infoText = findViewById(R.id.user_present_info);
        tagMatch = findViewById(R.id.user_present_tag_match);
        tagMatchValue = findViewById(R.id.user_present_tag_match_value);
        tagSameTown = findViewById(R.id.user_present_tag_same_town);
        cover = findViewById(R.id.user_present_cover);
        mask = findViewById(R.id.user_present_mask);

        likeFlowView = findViewById(R.id.user_present_like_flow_view);
        likeFlowController = new LikeFlowController(likeFlowView, 300);

        tipsAnim = findViewById(R.id.user_present_tips_anim);

        setHeartDrawables();
    }

    private void setHeartDrawables() {
        likeFlowView.addDrawable(R.drawable.ic_heart0);
        likeFlowView.addDrawable(R.drawable.ic_heart1);
        likeFlowView.addDrawable(R.drawable.ic_heart2);
        likeFlowView.addDrawable(R.drawable.ic_heart3);
        likeFlowView.addDrawable(R.drawable.ic_heart4);
    }

    public void bindRoomItem(RoomItem item) {
        // A null item or a room without a host leaves the view as it was, because the info line
        // falls back to the host.
        if (item == null || item.host == null) return;

        UserInfo me = item.host;
        UserInfo other = item.firstGuest;
        UserInfo match = item.secondGuest;

        // Cover.
        mask.setVisibility(VISIBLE);

        // Tips.
        tipsLayout.setVisibility(GONE);
        // Resetting tips, tags and hearts first keeps state from a previously bound item from
        // surviving reuse.
        tipsAnim.stopAnimation();

        // Tags.
        tagMatch.setVisibility(GONE);
        tagSameTown.setVisibility(GONE);
        likeFlowController.stop();

        // The tips pill is shown again and its animation restarted right after the reset, so every
        // bound room shows a status.
        tipsLayout.setVisibility(VISIBLE);
        // The cast needs secondIcon's parent in layout_user_present to be a ConstraintLayout; any
        // other parent throws ClassCastException.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) secondIcon.getLayoutParams();
        // The margin is 0 unless both guests are present, in which case it becomes 16dp so the two
        // avatars sit apart.
        params.leftMargin = 0;
        tipsAnim.startAnimation();
        // Both guests give the "相亲中" status with two avatars; no guests give "等待中" with no avatars
        // and narrow padding; exactly one guest shows that guest in the second icon slot.
        if(other != null && match != null) {
            tipsStatus.setText( "相亲中");
            firstIcon.setVisibility(VISIBLE);
            secondIcon.setVisibility(VISIBLE);
            params.leftMargin = DisplayUtils.dp2px(getContext(),16);
            tipsLayout.setPadding(DisplayUtils.dp2px(getContext(),20),0,DisplayUtils.dp2px(getContext(),2),0);
            SafeImageLoader.loadImage(getContext(), other.getAvatar(), firstIcon);
            SafeImageLoader.loadImage(getContext(), match.getAvatar(), secondIcon);
        }else if(other == null && match == null) {
            tipsStatus.setText("等待中");
            tipsLayout.setPadding(DisplayUtils.dp2px(getContext(),2),0,DisplayUtils.dp2px(getContext(),2),0);
            firstIcon.setVisibility(GONE);
            secondIcon.setVisibility(GONE);
        } else {
            tipsStatus.setText("等待中");
            tipsLayout.setPadding(DisplayUtils.dp2px(getContext(),20),0,DisplayUtils.dp2px(getContext(),2),0);
            firstIcon.setVisibility(GONE);
            secondIcon.setVisibility(VISIBLE);
            if(other != null) {
                SafeImageLoader.loadImage(getContext(), other.getAvatar(), secondIcon);
            }else {
                SafeImageLoader.loadImage(getContext(), match.getAvatar(), secondIcon);
            }
        }

        // Tags.
        updateTags(item);

        // Info.
        UserInfo info = null;
        // The info line describes the first guest when there is one and otherwise the host.
        if(other != null) {
            info = other;
        }else {
            info = me;
        }
        String age = info.getAge() + "岁";
        String job = AppUtils.getJobName(info.job);
        String infoStr = null;
        // The job is appended after a space unless it is empty. For example, age 25 gives
        // "25岁" plus " " and the job name.
        if(!Strings.isNullOrEmpty(job)) {
            infoStr = age + " " + job;
        }else {
            infoStr = age;
        }
        infoText.setText(infoStr);

        // Cover.
        SafeImageLoader.loadImage(getContext(), item.cover,cover);
    }

    /**
     * Only the host and the first guest are checked. With no first guest, the host decides the
     * same-town tag. Otherwise the match tag and hearts appear only when the first guest is not in
     * the current user's town and a match value is available, so same town takes precedence over
     * the match tag.
     */
    private void updateTags(RoomItem item) {
        UserInfo me = item.host;
        UserInfo other = item.firstGuest;

        // No blind date.
        if (other == null) {
            showSameTown(me);
            return;
        }

        // Has blind date.
        if (!showSameTown(other)) {
            // The other person is not a local person
            item.calculateMatchValue();
            // calculateMatchValue has to run before hasMatchValue and getMatchValue are read.
            if (item.hasMatchValue()) {
                tagMatch.setVisibility(VISIBLE);
                tagMatchValue.setText(item.getMatchValue());
                // Hearts run only while the match tag is visible; bindRoomItem stops them on each
                // rebind.
                likeFlowController.start();
            }
        }
    }

    /**
     * @return whether UserInfo is in same town with the current user.
     */
    private boolean showSameTown(UserInfo user) {
        // Compares with the logged-in user's info from UserManager; this method only ever makes
        // the tag visible, and hiding it is left to the reset in bindRoomItem.
        if (AppUtils.isSameTown(UserManager.getInstance().userInfo, user)) {
            tagSameTown.setVisibility(VISIBLE);
            return true;
        }
        return false;
    }
}
