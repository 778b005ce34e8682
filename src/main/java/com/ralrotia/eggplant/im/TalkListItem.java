package com.ralrotia.eggplant.im;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.image.SafeImageLoader;
import com.ralrotia.eggplant.image.TimeFormatter;
import com.ralrotia.ui.button.UIButton;
import com.ralrotia.ui.imageview.UIImageView;
import com.ralrotia.ui.text.UITextView;
import com.tencent.qcloud.tim.uikit.component.face.FaceManager;

/**
 * Row view for one conversation. setItemData must run before clearUnread, because the update
 * methods read itemData.
 */
public class TalkListItem extends LinearLayout {

    private Context context;
    private TalkListData itemData = null;
    private UIButton unreadView = null;
    private TextView messageView = null;
    private TextView timeView = null;
    private TextView nameView = null;
    private UIImageView avatarView = null;
    private UITextView officialFlag;

    public TalkListItem(Context context) {
        super(context);
        initView(context);
    }

    public TalkListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public TalkListData getItemData() {
        return itemData;
    }

    public void setItemData(TalkListData itemData) {
        this.itemData = itemData;
        updateUnread();
        updateMessage();
        updateTime();
        onBindEmpty();

        // getName and getSignature must return non-null. An empty value leaves the previous text
        // or image in place on a reused row.
        String name = itemData.getName();
        if (name.length() > 0) {
            nameView.setText(name);
        }

        //设置头像
        String avatarUrl = itemData.getSignature();
        if (avatarUrl.length() > 0) {
            SafeImageLoader.loadImage(context, avatarUrl, avatarView);
        }

        // The official flag shows only for user id 10000.
        if (itemData.userId == 10000) {
            officialFlag.setVisibility(VISIBLE);
        } else {
            officialFlag.setVisibility(GONE);
        }
    }

    public void clearUnread() {
        itemData.seq = 0;
        updateUnread();
    }

    private void initView(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.layout_im_talk_list_item, this);
        unreadView = findViewById(R.id.talk_unread_count);
        messageView = findViewById(R.id.talk_list_item_message);
        timeView = findViewById(R.id.talk_list_item_time);
        avatarView = findViewById(R.id.talk_list_item_url);
        nameView = findViewById(R.id.talk_list_item_name);
        officialFlag = findViewById(R.id.friend_item_official_flag);

        avatarView.setOnClickListener(v -> onAvatarClick(v));
    }

    private void onAvatarClick(View v) {
        onRecycle();
    }

    private void updateUnread() {
        if (itemData.seq == 0) {
            unreadView.setVisibility(View.GONE);
        } else {
            String countText = ("" + itemData.seq);
            // Counts of 100 or more show "..." instead of the number, e.g. 99 shows "99" and 100
            // shows "...".
            if (itemData.seq >= 100) {
                countText = "...";
            }
            unreadView.setVisibility(View.VISIBLE);
            unreadView.setText(countText);
        }
    }

    private void updateMessage() {
        messageView.setText(itemData.draft);

        FaceManager.handlerEmojiText(messageView, itemData.draft, -1);
    }

    private void updateTime() {
        // MainTalkListView stores message times in milliseconds.
        String timeText = TimeFormatter.formatRelativeTime(itemData.timestamp, getContext());

        timeView.setText(timeText);
    }


    private void onRecycle() {
    }

    private void onBindEmpty() {

    }

}
