/*
 * Runs the bottom bar of a room screen: a text field plus at, gift, share and send buttons,
 * inflated from one layout into this LinearLayout. The bar has two looks. In NORMAL the three
 * action buttons show and send is hidden; in FOCUSED that is reversed. Focus changes on the field
 * and keyboard visibility events switch between them, and the way back to NORMAL is always posted
 * 200 ms later on the main thread. Clicks and editor actions are passed to a BottomAreaCallback
 * given through setCallback, and input is capped at 30 characters with a toast.
 */
package com.ralrotia.eggplant.room.bottom;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.ralrotia.commonutils.KeyboardCallback;
import com.ralrotia.commonutils.ThreadUtils;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.room.dialog.ToastMessage;
import com.ralrotia.ui.base.DensityUtils;
import com.ralrotia.ui.button.UIButton;
import com.ralrotia.ui.edittext.UIEditText;

public class BottomAreaLayout extends LinearLayout implements View.OnClickListener, KeyboardCallback {
    public enum AreaState {
        NORMAL,             //正常
        FOCUSED,            //输入框获得焦点
    }

    /**
     * These two KeyboardCallback methods return this view's own layout params and ask this view to
     * lay itself out again.
     */
    @Override
    public ViewGroup.LayoutParams getHostLayoutParams() {
        return getLayoutParams();
    }

    @Override
    public void requestHostLayout() {
        requestLayout();
    }

    public BottomAreaLayout(Context context) {
        this(context, null);
    }

    public BottomAreaLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflation must run first: every findViewById below searches the children it adds to this
     * view.
     */
    public BottomAreaLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.layout_room_area_bottom, this);

        atButton = findViewById(R.id.room_bottom_btn_at);
        atButton.setOnClickListener(this);

        inputEdit = findViewById(R.id.room_bottom_edittext);

        giftButton = findViewById(R.id.room_bottom_btn_gift);
        giftButton.setOnClickListener(this);

        shareButton = findViewById(R.id.room_bottom_btn_share);
        shareButton.setOnClickListener(this);

        sendButton = findViewById(R.id.room_bottom_btn_send_msg);
        sendButton.setOnClickListener(this);

        // This runs only after the send button has a parent, because setExpandedTouchArea reads
        // getParent right away.
        setExpandedTouchArea(sendButton, DensityUtils.dpToPx(context, 30.0F));

        inputEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    setState(AreaState.FOCUSED);
                } else {
                    // Going back to NORMAL waits 200 ms. A pending reset does nothing if focus
                    // has returned within that time.
                    ThreadUtils.postToMainDelayed(() -> resetState(), 200);
                }
            }

            private void resetState() {
                if (inputEdit.hasFocus()) {
                    return;
                }
                BottomAreaLayout.this.setState(AreaState.NORMAL);
            }


        });

        inputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Every editor action sends, whatever its action id; a key event sends only on key
                // down. Returning true consumes the event.
                if (keyEvent != null && keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                    return true;
                }
                sendMessage();
                return true;
            }
        });

        // The base LengthFilter returns null when the whole edit fits in 30 characters, and
        // otherwise a shortened or empty sequence. So a non-null result means some typed or pasted
        // text was dropped, and only then is the toast shown.
        InputFilter lengthFilter = new InputFilter.LengthFilter(30) {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                CharSequence result =  super.filter(source, start, end, dest, dstart, dend);
                if (result != null) {
                    new ToastMessage(getContext(), "文字数量超过上限。").show();
                }
                return result;
            }
        };

        // setFilters replaces the field's whole filter array, so any filter set on it earlier is
        // lost.
        inputEdit.setFilters(new InputFilter[]{lengthFilter});

        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit re-evaluates the send button, so its state follows whether the field
                // is empty.
                refreshSendButton();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    /**
     * Sets send state 3 for empty text and 0 otherwise. It is skipped while the button is hidden,
     * so setState(FOCUSED) calls it again after making the button visible.
     */
    private void refreshSendButton() {
        String content = inputEdit.getText().toString();

        if (sendButton != null && sendButton.getVisibility() == VISIBLE) {
            if (Strings.isNullOrEmpty(content)) {
                sendButton.setState(3);
            } else {
                sendButton.setState(0);
            }
        }
    }

    /**
     * Whitespace-only text counts as empty and shows an error toast. Otherwise the trimmed text
     * goes to the callback, so "  hi " is sent as "hi". The field is not cleared here.
     */
    private void sendMessage() {
        String content = inputEdit.getText().toString();
        if (content == null) {
            return;
        }

        content = content.trim();
        if (content.length() == 0) {
            new ToastMessage(getContext(), "内容为空，无法发送", ToastMessage.ToastType.ERROR).show();
        } else {
            if (callback != null) {
                callback.onBottomSendMessage(inputEdit, content);
            }
        }
    }

    /**
     * Enlarges the view's tap area by size pixels on each side. The work is posted so the hit rect
     * is read after layout. For example, 30 dp at density 2 is 60 px, so a 40x40 px button gets a
     * 160x160 px target. A parent holds one TouchDelegate, so another call on the same parent
     * replaces it.
     */
    public static void setExpandedTouchArea(final View view, final int size) {
        final View parent = (View) view.getParent();
        parent.post(new Runnable() {
            @Override
            public void run() {
                Rect rc = new Rect();
                view.getHitRect(rc);
                rc.top -= size;
                rc.bottom += size;
                rc.left -= size;
                rc.right += size;
                parent.setTouchDelegate(new TouchDelegate(rc, view));
            }
        });
    }

    /**
     * Both branches call requestLayout on the field so it is measured again after its siblings
     * change between VISIBLE and GONE.
     */
    public void setState(AreaState state) {
        this.state = state;

        if (state == AreaState.NORMAL) {
            atButton.setVisibility(VISIBLE);
            giftButton.setVisibility(VISIBLE);
            shareButton.setVisibility(VISIBLE);
            sendButton.setVisibility(GONE);
            inputEdit.requestLayout();
        } else {
            atButton.setVisibility(GONE);
            giftButton.setVisibility(GONE);
            shareButton.setVisibility(GONE);
            sendButton.setVisibility(VISIBLE);
            refreshSendButton();
            inputEdit.requestLayout();
        }
    }

    /**
     * With no callback every click is ignored, the send button included. The send button goes
     * through sendMessage so it applies the same trim and empty check as the keyboard action.
     */
    @Override
    public void onClick(View view) {
        if (callback == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.room_bottom_btn_at:
                callback.onBottomClickAt(inputEdit);
                break;
            case R.id.room_bottom_btn_gift:
                callback.onBottomClickGift();
                break;
            case R.id.room_bottom_btn_send_msg:
                sendMessage();
                break;
            case R.id.room_bottom_btn_share:
                callback.onBottomClickShare();
                break;
        }
    }

    private AreaState state = AreaState.NORMAL;

    private Button atButton;
    private UIEditText inputEdit;
    private Button giftButton;
    private Button shareButton;
    private UIButton sendButton;

    private BottomAreaCallback callback;

    public void setCallback(BottomAreaCallback callback) {
        this.callback = callback;
    }

    /**
     * FOCUSED needs both a visible keyboard and a focused field. Anything else schedules
     * resetToNormal, which, unlike the focus listener's reset, sets NORMAL without checking focus.
     */
    @Override
    public void onKeyboardVisibilityChanged(boolean visible) {
        if (visible && inputEdit.hasFocus()) {
            setState(AreaState.FOCUSED);
        } else {
            ThreadUtils.postToMainDelayed(() -> resetToNormal(), 200);
        }
    }

    private void resetToNormal() {
        BottomAreaLayout.this.setState(AreaState.NORMAL);
    }


    /**
     * The at and send handlers receive the text field itself, so they can read or change its
     * contents.
     */
    public interface BottomAreaCallback {
        void onBottomClickAt(UIEditText inputEdit);
        void onBottomClickGift();
        void onBottomClickShare();
        void onBottomSendMessage(UIEditText editText, String content);
    }
}
