/*
 * Shows a prompt with a title, an optional subtitle, two buttons and up to two user cards, with
 * the room owner on the left and the partner on the right. The title, subtitle and button texts
 * are stored by the setters and copied into views only in onCreate, so they must be set before the
 * dialog is first shown. When a RoomItem is given, updateInfo fills the cards and replaces the
 * title with one built from the owner's nickname. Every click on a button or avatar first
 * dismisses the dialog and then calls the matching LiveInviteCallback method.
 */
package com.ralrotia.eggplant.room.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.utils.text.StringUtils;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.image.SafeImageLoader;
import com.ralrotia.eggplant.model.RoomItem;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.room.core.RoomHelper;
import com.ralrotia.ui.base.DensityUtils;
import com.ralrotia.ui.button.UIButton;
import com.ralrotia.ui.imageview.UIImageView;

//上下麦询问
public class LiveInviteDialog extends UIDialog implements View.OnClickListener {

    /**
     * Null when the theme constructor is used; the cards are then left unfilled and both stay
     * visible.
     */
    private RoomItem roomItem;

    private TextView title_view;

    private TextView subtitle_view;

    private TextView left_title_view;

    private TextView right_title_view;

    private TextView left_info_view;

    private TextView right_info_view;

    private UIImageView left_image_view;

    private UIImageView right_image_view;

    private UIButton left_button;

    private UIButton right_button;

    private String title;

    private String subTitle;

    private String leftButtonTitle;

    private String rightButtonTitle;

    private LiveInviteCallback callBack;


    public LiveInviteDialog(Context context, RoomItem roomItem) {
        super(context);
        this.roomItem = roomItem;
    }

    public LiveInviteDialog(Context context, int themeResId, int height) {
        super(context, themeResId, height);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        title_view = findViewById(R.id.live_invite_title);
        subtitle_view = findViewById(R.id.live_invite_subtitle);
        left_image_view = findViewById(R.id.live_invite_user_image);
        right_image_view = findViewById(R.id.live_invite_user_image2);
        left_title_view = findViewById(R.id.live_invite_user_text);
        left_info_view = findViewById(R.id.live_invite_user_info);
        right_title_view = findViewById(R.id.live_invite_user_text2);
        right_info_view = findViewById(R.id.live_invite_user_info2);
        left_button = findViewById(R.id.live_invite_button_left);
        right_button = findViewById(R.id.live_invite_button_right);

        left_button.setOnClickListener(this);
        right_button.setOnClickListener(this);
        left_image_view.setOnClickListener(this);
        right_image_view.setOnClickListener(this);

        RelativeLayout left_relative = findViewById(R.id.live_invite_user);
        RelativeLayout right_relative = findViewById(R.id.live_invite_user2);
        // With a room but no partner, the right card is hidden and the left card gets 90dp margins
        // on both sides.
        if(roomItem != null && roomItem.partnerInfo == null) {
            right_relative.setVisibility(View.GONE);
            right_relative.requestLayout();

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) left_relative.getLayoutParams();
            layoutParams.setMargins(DensityUtils.dp2px(getContext(), 90), 0,
                    DensityUtils.dp2px(getContext(), 90), 0);
        }


        // These setters' values are read only here, so calling a setter after onCreate does not
        // change the view.
        left_button.setText(leftButtonTitle);
        right_button.setText(rightButtonTitle);

        title_view.setText(title);
        // The subtitle row is hidden for null or empty text, so an unset subtitle takes no space.
        if(subTitle == null || subTitle.length() == 0) {
            subtitle_view.setVisibility(View.GONE);
        } else {
            subtitle_view.setText(subTitle);
            subtitle_view.setVisibility(View.VISIBLE);
        }

        // This runs after setText(title), so with a room present the formatted owner title
        // overrides any title set through setTitle.
        if (roomItem != null) {
            updateInfo();
        }
    }

    @Override
    protected int getMargin() {
        // Gives the base dialog 20dp converted to pixels for the current screen density.
        return DensityUtils.dp2px(getContext(), 20);
    }

    private void updateInfo() {
        // The owner is dereferenced without a check, so a room passed in must carry ownerInfo.
        UserInfo ownerInfo = roomItem.ownerInfo;
        left_title_view.setText(ownerInfo.nickName);
        left_info_view.setText(RoomHelper.getInstance().describeUser(ownerInfo, " "));
        String headUrl = ownerInfo.iconUrl;
        // An empty avatar URL skips loading, and the image view keeps whatever the layout gave it.
        if (!StringUtils.isEmpty(headUrl)) {
            SafeImageLoader.loadImage(getContext(), headUrl, left_image_view);
        }

        // Partner fields are filled only when a partner exists, matching the right card that
        // onCreate hid otherwise.
        if(roomItem.partnerInfo != null) {
            UserInfo partnerInfo = roomItem.partnerInfo;
            right_title_view.setText(partnerInfo.nickName);
            right_info_view.setText(RoomHelper.getInstance().describeUser(partnerInfo, " "));
            String partnerHeadUrl = partnerInfo.iconUrl;
            if (!StringUtils.isEmpty(partnerHeadUrl)) {
                SafeImageLoader.loadImage(getContext(), partnerHeadUrl, right_image_view);
            }
        }

        // Puts the owner's nickname into the fixed invitation sentence, so a nickname "A" gives
        // "红娘A邀请你来相亲".
        String title = String.format("红娘%s邀请你来相亲", ownerInfo.nickName);
        title_view.setText(title);
    }


    @Override
    public void onClick(View v) {
        // Dismisses before dispatching, so every clickable view closes the dialog even when no
        // callback is set.
        dismiss();
        switch (v.getId()) {
            case R.id.live_invite_button_left:{
                if(callBack != null) {
                    callBack.onLeftButtonClick();
                }
                break;
            }

            case R.id.live_invite_button_right: {
                if(callBack != null) {
                    callBack.onRightButtonClick();
                }
                break;
            }
            case R.id.live_invite_user_image: {
                if(callBack != null) {
                    callBack.onLeftImageClick();
                }
                break;
            }
            case R.id.live_invite_user_image2: {
                if(callBack != null) {
                    callBack.onRightImageClick();
                }
                break;
            }
        }
    }



    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String title) {
        this.subTitle = title;
    }

    public void setLeftButtonTitle(String leftButtonTitle) {
        this.leftButtonTitle = leftButtonTitle;
    }

    public void setRightButtonTitle(String rightButtonTitle) {
        this.rightButtonTitle = rightButtonTitle;
    }


    public void setCallBack(LiveInviteCallback callBack) {
        this.callBack = callBack;
    }

    @Override
    protected int getResId() {
        return R.layout.layout_live_dialog_invite;
    }

    public interface LiveInviteCallback {

        void onLeftButtonClick();

        void onRightButtonClick();

        void onLeftImageClick();

        void onRightImageClick();
    }


}
