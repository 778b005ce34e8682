/*
 * Renders one conversation row: avatar, title, relative time, and an unread dot. The constructors
 * inflate the layout and cache the views. bind fills them from a ConversationItem and ignores
 * null.
 */
package com.ralrotia.eggplant.im.custome.greet;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.commonUI.IconImageView;
import com.ralrotia.eggplant.im.ConversationItem;
import com.ralrotia.commonutils.NumberUtils;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.image.TimeFormatter;
import com.ralrotia.ui.UIView;

public class MainTalkGreetView extends LinearLayout {
    private IconImageView talkIcon;
    private TextView fromText;
    private TextView timeText;
    private UIView indicator;

    public MainTalkGreetView(Context context) {
        // Both shorter constructors chain into the three-argument one, with null attrs and a
        // defStyleAttr of 0.
        this(context, null);
    }

    public MainTalkGreetView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MainTalkGreetView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.layout_im_talk_greet_view, this);
        initViews();
    }

    private void initViews() {
        talkIcon = findViewById(R.id.talk_greet_icon);
        fromText = findViewById(R.id.talk_greet_from);
        timeText = findViewById(R.id.talk_greet_time);
        indicator = findViewById(R.id.talk_greet_indicator);
    }

    public void bind(final ConversationItem item) {
        if (item == null) {
            return;
        }
        UserInfo userInfo = item.userInfo;
        // An item without a user gets one made from the conversation's identifier.
        if (userInfo == null || userInfo.userId == 0) {
            // The new user is stored back on the item, so later binds of the same item reuse it
            // rather than building another.
            item.userInfo = userInfo = new UserInfo();
            userInfo.userId = NumberUtils.toLong(item.getIdentifier());
        }
        // Reads item.userInfo, which is the same object as userInfo after any replacement above.
        talkIcon.loadAvatar(item.userInfo);
        fromText.setText(item.getTitle());

        String timeText = TimeFormatter.formatRelativeTime(item.timestamp, getContext());
        // The local string shadows the field of the same name, so the field must be reached
        // through this.
        this.timeText.setText(timeText);
        // Only a count of exactly zero hides the dot. Any other value shows it, negative counts
        // included.
        if (item.unreadCount == 0) {
            indicator.setVisibility(GONE);
        } else {
            indicator.setVisibility(VISIBLE);
        }
    }
}
