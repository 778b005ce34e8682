// Stand-in for the Tencent IM UI kit (TUIKit, com.tencent.qcloud.tim.uikit), which no registry serves:
// a message row with the avatars, the sending and failed marks, and the read label; the
// avatars, the message and the failed mark report clicks to the list's OnItemClickListener.
package com.tencent.qcloud.tim.uikit.modules.chat.layout.message.holder;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrotia.eggplant.R;
import com.tencent.qcloud.tim.uikit.component.gatherimage.UserIconView;
import com.tencent.qcloud.tim.uikit.modules.chat.layout.message.MessageLayout;
import com.tencent.qcloud.tim.uikit.modules.message.MessageInfo;

public abstract class MessageContentHolder extends MessageEmptyHolder {
    public UserIconView leftUserIcon;
    public UserIconView rightUserIcon;
    public TextView usernameText;
    public LinearLayout msgBubbleLinear;
    public ProgressBar sendingProgress;
    public ImageView statusImage;
    public TextView isReadText;

    public MessageContentHolder(View itemView) {
        super(itemView);
        leftUserIcon = itemView.findViewById(R.id.left_user_icon_view);
        rightUserIcon = itemView.findViewById(R.id.right_user_icon_view);
        usernameText = itemView.findViewById(R.id.user_name_tv);
        msgBubbleLinear = itemView.findViewById(R.id.msg_bubble_ll);
        sendingProgress = itemView.findViewById(R.id.message_sending_pb);
        statusImage = itemView.findViewById(R.id.message_status_iv);
        isReadText = itemView.findViewById(R.id.is_read_tv);
    }

    @Override
    public void layoutViews(MessageInfo msg, int position) {
        boolean self = msg.isSelf();
        leftUserIcon.setVisibility(self ? View.GONE : View.VISIBLE);
        rightUserIcon.setVisibility(self ? View.VISIBLE : View.GONE);
        // The sender's name is always hidden here, while the kit can show it above messages in
        // group chats.
        usernameText.setVisibility(View.GONE);
        msgBubbleLinear.setGravity((self ? Gravity.END : Gravity.START) | Gravity.CENTER_VERTICAL);
        sendingProgress.setVisibility(self && msg.getStatus() == MessageInfo.MSG_STATUS_SENDING ? View.VISIBLE : View.GONE);
        statusImage.setVisibility(self && msg.getStatus() == MessageInfo.MSG_STATUS_SEND_FAIL ? View.VISIBLE : View.GONE);
        // The read label is always hidden here, while the kit can show whether one's own
        // one-to-one messages were read.
        isReadText.setVisibility(View.GONE);

        GradientDrawable bubble = new GradientDrawable();
        bubble.setCornerRadius(8 * rootView.getResources().getDisplayMetrics().density);
        bubble.setColor(self ? Color.rgb(0x9E, 0xEA, 0x6A) : Color.WHITE);
        msgContentFrame.setBackground(bubble);

        MessageLayout.OnItemClickListener listener = mAdapter == null ? null : mAdapter.getOnItemClickListener();
        if (listener != null) {
            View.OnClickListener iconClick = v -> listener.onUserIconClick(v, position, msg);
            leftUserIcon.setOnClickListener(iconClick);
            rightUserIcon.setOnClickListener(iconClick);
            msgContentFrame.setOnClickListener(v -> listener.onMessageClick(v, position, msg));
            statusImage.setOnClickListener(v -> listener.onMessageClick(v, position, msg));
            msgContentFrame.setOnLongClickListener(v -> {
                listener.onMessageLongClick(v, position, msg);
                return true;
            });
        }
        layoutVariableViews(msg, position);
    }

    public abstract void layoutVariableViews(MessageInfo msg, int position);
}
