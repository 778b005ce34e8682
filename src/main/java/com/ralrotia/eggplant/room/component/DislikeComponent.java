/*
 * Shows a button and a tip line only for members who pass the room's isRightMember check. The tip
 * reports how many chances the member has left. bind must be called to set the visibility and the
 * text, and callers attach their own click handling to the public button.
 */
package com.ralrotia.eggplant.room.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.model.ChatRoom;
import com.ralrotia.eggplant.model.RoomMember;
import com.ralrotia.ui.button.UIButton;

public class DislikeComponent extends LinearLayout {


    /**
     * Exposed so the owning screen can attach the click action, since this view sets no listener
     * of its own.
     */
    public UIButton button;

    private TextView tipView;

    public DislikeComponent(Context context) {
        this(context, null);
    }

    public DislikeComponent(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DislikeComponent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs,defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.layout_room_component_dislike, this);

        button = findViewById(R.id.room_component_dislike_btn);
        tipView = findViewById(R.id.room_component_dislike_tip);

    }

    public void bind(ChatRoom room, RoomMember user) {

        if(user.isRightMember(room))
        {
            setVisibility(VISIBLE);

            // The tip is a fixed prefix, the chances count and a fixed suffix; with 3 chances, the
            // number 3 sits between them.
            int chances = user.getChances();
            StringBuilder sb = new StringBuilder();
            sb.append("今天还剩");
            sb.append(chances);
            sb.append("次");
            tipView.setText(sb.toString());
        }
        else{

            setVisibility(GONE);
        }

    }
}
