// Stand-in for the Tencent IM UI kit (TUIKit, com.tencent.qcloud.tim.uikit), which no registry serves:
// a message with the app's own data; without a layout of its own it shows the message's text.
package com.tencent.qcloud.tim.uikit.modules.chat.layout.message.holder;

import android.view.View;
import android.widget.TextView;

import com.tencent.qcloud.tim.uikit.modules.message.MessageInfo;

public class MessageCustomHolder extends MessageContentHolder {
    private TextView defaultText;

    public MessageCustomHolder(View itemView) {
        super(itemView);
    }

    @Override
    public int getVariableLayout() {
        return 0;
    }

    @Override
    public void initVariableViews() {
        if (getVariableLayout() == 0) {
            defaultText = new TextView(rootView.getContext());
            msgContentFrame.addView(defaultText);
        }
    }

    @Override
    public void layoutVariableViews(MessageInfo msg, int position) {
        if (defaultText != null) {
            defaultText.setText(msg.getExtra() == null ? "" : msg.getExtra().toString());
        }
    }
}
