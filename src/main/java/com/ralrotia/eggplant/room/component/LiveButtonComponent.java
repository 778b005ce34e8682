/*
 * A room-screen control that shows one button whose label and click action follow the bound
 * member's role and seat, and forwards clicks to a callback. bind stores the room, member and
 * callback, then refreshState picks a label and an integer state. A debounced click runs
 * performAction, which calls the callback method matching that state and then refreshes again. The
 * state field carries over between refreshes, so for roles 2 and 3 the result depends on the
 * previous state.
 */
package com.ralrotia.eggplant.room.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrotia.click.DebouncedClickListener;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.model.ChatRoom;
import com.ralrotia.eggplant.model.RoomMember;
import com.ralrotia.ui.button.UIButton;

public class LiveButtonComponent extends LinearLayout {

    public interface ButtonCallback {

        void onStopLive();

        void onGoLive(int loc);

        void onFreeLive();

        void onResumeLive();
    }

    private UIButton button;

    private TextView freeTip;

    private RoomMember liveState;

    /**
     * Action code set by refreshState and read by performAction: 1 goes live, 2 stops, 4 takes a
     * free seat and 5 resumes, while 3 and the initial 0 trigger nothing.
     */
    private int state;

    private ChatRoom room;

    private ButtonCallback callback;

    /**
     * Caller-requested hiding; refreshState only sets VISIBLE when this is false, though it can
     * still set GONE on its own.
     */
    private boolean hidden;

    public LiveButtonComponent(Context context) {
        this(context, null);
    }

    public LiveButtonComponent(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LiveButtonComponent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.layout_room_component_live_btn, this);

        button = findViewById(R.id.room_component_live_btn_btn);
        freeTip = findViewById(R.id.room_component_live_btn_free_tip);

        // Only debounced clicks act; fast repeat clicks are ignored.
        button.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void onDebouncedClick(View v) {
                performAction();
            }

            @Override
            protected void onFastClick(View v) {

            }
        });
    }

    /**
     * Does nothing until a callback is set; afterwards refreshState recomputes the label from the
     * member data.
     */
    public void performAction() {

        if (callback == null) {
            return;
        }

        switch (state) {
            case 1:
                callback.onGoLive(0);
                break;
            case 2:
                callback.onStopLive();
                break;
            case 4:
                callback.onFreeLive();
                break;
            case 5:
                callback.onResumeLive();
                break;
            default:
                break;
        }

        refreshState();
    }

    public void bind(ChatRoom room, RoomMember user, ButtonCallback callback) {

        // A null room or member keeps the previous binding, while a null callback is stored and
        // makes clicks do nothing.
        if (room == null || user == null) {
            return;
        }

        this.room = room;
        liveState = user;
        this.callback = callback;

        refreshState();
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
        if(hidden) {
            setVisibility(GONE);
        }
        else {
            setVisibility(VISIBLE);
            // Showing again re-applies the owner and role rules, which may set GONE right away.
            refreshState();
        }
    }

    public void refreshState() {

        if (room == null || liveState == null) {
            return;
        }

        // The room owner never sees the button, whatever hidden says.
        if (room.owner.equals(liveState)) {

            setVisibility(GONE);
            return;
        }

        if(!hidden) {
            setVisibility(VISIBLE);
        }

        // Cleared on each refresh so the tip shows only in the free-seat case.
        freeTip.setVisibility(View.INVISIBLE);

        switch (liveState.role) {
            case 0:
                if (liveState.isFreeSeat(room)) {
                    button.setText(R.string.cfg_room_live_btn_title_free);
                    freeTip.setVisibility(View.VISIBLE);
                    state = 4;
                } else {
                    button.setText(R.string.cfg_room_live_btn_title_up);
                    state = 1;
                }
                break;
            case 1:
                setVisibility(GONE);
                break;
            case 2:
            case 3:
                button.setText(R.string.cfg_room_live_btn_title_down);

                // An existing 2 or 5 is kept; otherwise state 4 becomes 5, so the next click calls
                // onResumeLive, and 1 becomes 2.
                if (state != 5 && state != 2) {
                    if (state == 4) {
                        state = 5;
                    } else {
                        state = 2;
                    }
                }
                break;
            case 4:
                button.setText(R.string.cfg_room_live_btn_title_success);
                state = 3;
                break;
            default:
                break;
        }

    }

    public void setCallback(ButtonCallback callback) {
        this.callback = callback;
    }
}
