/*
 * Shows a greeting card with a user's avatar, nickname, a description line and a follow button.
 * Button clicks go to an optional FollowListener. setData fills the views from a UserInfo and
 * ignores null.
 */
package com.ralrotia.eggplant.im.custome.greet;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.room.core.RoomHelper;
import com.ralrotia.eggplant.image.SafeImageLoader;
import com.ralrotia.ui.button.UIButton;
import com.ralrotia.ui.imageview.UIImageView;
import com.ralrotia.ui.layout.UILinearLayout;

public class ChatGreetView extends UILinearLayout {

    private UIImageView icon;
    private TextView nickname;
    private TextView info;
    private UIButton followButton;
    private FollowListener followListener;

    public ChatGreetView(Context context) {
        // Both shorter constructors chain into the three-argument one, with null attrs and a
        // defStyleAttr of 0.
        this(context, null);
    }

    public ChatGreetView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChatGreetView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.layout_im_chat_greet_view, this);
        icon = findViewById(R.id.chat_greet_icon);
        nickname = findViewById(R.id.chat_greet_nickname);
        info = findViewById(R.id.chat_greet_info);
        followButton = findViewById(R.id.chat_greet_follow_btn);
        // The listener is read at click time, so it can be set, replaced or cleared later. While
        // it is null, clicks do nothing.
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (followListener != null) {
                    followListener.onFollow();
                }
            }
        });
    }

    /**
     * Returns this so the call can be chained onto construction.
     */
    public ChatGreetView setFollowListener(FollowListener followListener) {
        this.followListener = followListener;
        return this;
    }

    public void setData(UserInfo userInfo) {
        if (userInfo == null) {
            return;
        }
        // Clearing the old bitmap first means a reused view does not show the previous user's
        // avatar while the new one loads.
        icon.setImageBitmap(null);
        SafeImageLoader.loadImage(getContext(), userInfo.iconUrl, icon);
        nickname.setText(userInfo.nickName);
        // The info line is text built by RoomHelper from the user, with a single space passed as
        // its second argument.
        String roomStr = RoomHelper.getInstance().describeUser(userInfo, " ");
        info.setText(roomStr);
    }

    public interface FollowListener {
        void onFollow();
    }
}
