/*
 * Renders the bottom bar of a room screen: a text input plus gift, share, effect and close buttons
 * whose clicks go to one BottomAreaListener. The bar has two looks: NORMAL shows the action
 * buttons, and FOCUSED hides them and shows a send button and a white input. Focus changes on the
 * edit text and keyboard show/hide events switch between the two. Keyboard events are handled only
 * after the focus handler has set RoomActivity.editTextFocusFrom to 1. The giftIconVisible and
 * materialButtonVisible flags store requested visibility while FOCUSED, so that setState(NORMAL)
 * can restore it.
 */
package com.ralrotia.eggplant.room.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrotia.commonutils.CornerBackground;
import com.ralrotia.commonutils.AsyncTasks;
import com.ralrotia.commonutils.KeyboardUtils;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.commonUI.FadeButton;
import com.ralrotia.eggplant.commonUI.Dialog.ToastDialog;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.room.RoomActivity;
import com.ralrotia.eggplant.room.template.RoomTemplate;
import com.ralrotia.eggplant.restrict.CommentLimiter;
import com.ralrotia.report.EventReporter;
import com.ralrotia.ui.button.UIButton;
import com.ralrotia.ui.edittext.UIEditText;
import com.google.common.base.Strings;
import com.tencent.qcloud.tim.uikit.utils.ToastUtil;

public class BottomAreaLayout extends LinearLayout implements View.OnClickListener {
    public enum LayoutState {
        NORMAL,
        FOCUSED;
    }

    private final LinearLayout closeContainer;
    private final LinearLayout giftContainer;
    private final LinearLayout shareContainer;
    private final LinearLayout changeMaterialContainer;
    private LinearLayout container;
    private UIEditText editText;
    private BottomAreaListener callback;
    private ImageView bigGiftIcon;
    private UIButton sendButton;
    private boolean giftIconVisible;
    private boolean materialButtonVisible;
    private LayoutState state = LayoutState.NORMAL;
    private FadeButton changeMaterialButton;

    public interface BottomAreaListener {
        void onBottomClickGift();

        void onBottomSendMessage(UIEditText editText, String msg);

        void onBottomClickClose();

        void onBottomClickMaterial();

        void onBottomClickShare();
    }

    @Override
    public void onClick(View v) {
        // With no callback set, every click is dropped, including the send button, so sendMessage
        // is not reached from here.
        if (callback == null) return;
        switch (v.getId()) {
            // The large gift icon and the small gift button are alternatives for one action; only
            // one of them is visible at a time (see updateGiftButtonVisibility).
            case R.id.room_bottom_btn_big_gift:
            case R.id.room_bottom_btn_gift:
                callback.onBottomClickGift();
                break;
            case R.id.room_bottom_btn_change_material:
                callback.onBottomClickMaterial();
                EventReporter.report("live_room_special_effect_icon_click",null);
                break;
            case R.id.room_bottom_btn_close:
                callback.onBottomClickClose();
                break;
            case R.id.room_bottom_btn_send_msg:
                sendMessage();
                break;
            case R.id.room_bottom_btn_share:
                callback.onBottomClickShare();
                break;
        }
    }

    public BottomAreaLayout(Context context) {
        this(context, null);
    }

    public BottomAreaLayout(final Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomAreaLayout(final Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflating with this as parent attaches the layout's children to the bar, so every
        // findViewById below depends on this call coming first.
        LayoutInflater.from(context).inflate(R.layout.layout_room_area_bottom, this);

        CornerBackground.ofColor(R.color.white).apply(findViewById(R.id.room_bottom_btn_big_gift));

        container = this.findViewById(R.id.room_bottom_container);

        changeMaterialContainer = this.findViewById(R.id.room_bottom_change_material_container);
        giftContainer = this.findViewById(R.id.room_bottom_gift_container);
        shareContainer = findViewById(R.id.room_bottom_share_container);
        closeContainer = this.findViewById(R.id.room_bottom_close_container);
        editText = this.findViewById(R.id.room_bottom_edittext);

        FadeButton giftBtn = this.findViewById(R.id.room_bottom_btn_gift);
        giftBtn.setOnClickListener(this);
        bigGiftIcon = findViewById(R.id.room_bottom_btn_big_gift);
        bigGiftIcon.setOnClickListener(this);
        FadeButton shareButton = findViewById(R.id.room_bottom_btn_share);
        shareButton.setOnClickListener(this);
        sendButton = this.findViewById(R.id.room_bottom_btn_send_msg);
        sendButton.setOnClickListener(this);
        FadeButton closeButton = this.findViewById(R.id.room_bottom_btn_close);
        closeButton.setOnClickListener(this);
        changeMaterialButton = this.findViewById(R.id.room_bottom_btn_change_material);
        changeMaterialButton.setOnClickListener(this);

        editText.setOnFocusChangeListener(this::onEditorFocusChanged);
        editText.setOnEditorActionListener(this::onEditorAction);
        // LengthFilter returns null when the edit fits within 30 characters and a trimmed
        // replacement when it does not. A non-null result therefore means input was cut, and only
        // then is the limit toast shown.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30) {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                CharSequence msg = super.filter(source, start, end, dest, dstart, dend);
                if (msg != null) {
                    new ToastDialog(getContext(), "文字数量超过上限。").show();
                }
                return msg;
            }
        }});
        // Each text change re-evaluates the send button, so it turns enabled or disabled as the
        // user types.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                updateSendButton();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // The constructor requires an Activity context; any other Context fails the cast here.
        KeyboardUtils.addKeyboardListener((Activity) context, this::onKeyboardChanged);
    }

    /**
     * Gaining focus switches to FOCUSED at once and marks the bar as the focus source, so
     * onKeyboardChanged will react. Losing focus waits 200 ms before restoring NORMAL.
     */
    private void onEditorFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            RoomTemplate.onInputFocused();
            RoomActivity.editTextFocusFrom=1;
            setState(LayoutState.FOCUSED);
        } else {
            AsyncTasks.postDelayed(()-> restoreNormalState(),200);
        }

    }

    private void restoreNormalState() {
        setState(LayoutState.NORMAL);
    }

    /**
     * Every editor action sends, whatever actionId is. Returning true consumes the action.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        sendMessage();
        return true;
    }

    /**
     * Keyboard events are ignored unless focus came from this bar (editTextFocusFrom == 1, set in
     * onEditorFocusChanged).
     */
    private void onKeyboardChanged(boolean showKeyBoard, int bottomOffset) {
        // only react when the input focus was taken by this bar's edit text
        if(RoomActivity.editTextFocusFrom==1) {
            Log.d("BottomAreaLayout", "onChange: showKeyBoard = " + showKeyBoard + ", bottomOffset = " + bottomOffset);
            // The bottom margin follows the keyboard offset so the bar sits just above the
            // keyboard. The cast assumes the parent supplies MarginLayoutParams.
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
            lp.bottomMargin = bottomOffset;
            setLayoutParams(lp);
            if (showKeyBoard && editText.hasFocus()) {
                setState(LayoutState.FOCUSED);
            } else {
                // When the keyboard hides, or the edit text has lost focus, any draft is discarded
                // and the keyboard dismissed. The bar returns to NORMAL 100 ms later.
                clearInput();
                AsyncTasks.postDelayed(() -> applyNormalState(), 100);
            }
        }
    }

    private void applyNormalState() {
        setState(LayoutState.NORMAL);
    }

    /**
     * Only acts while the send button is visible, which is only in FOCUSED. Text is not trimmed
     * here: "  " enables the button, but sendMessage trims it to "" and shows the empty-content
     * toast.
     */
    private void updateSendButton() {
        String msg = editText.getText().toString();
        if (sendButton != null && sendButton.getVisibility() == VISIBLE) {
            if (Strings.isNullOrEmpty(msg)) {
                sendButton.setState(3);
            } else {
                sendButton.setState(0);
            }
        }
    }

    /**
     * The comment restriction is checked first, so a restricted user keeps the typed text.
     * Otherwise the text is trimmed, e.g. "  hi " is sent as "hi". The field is cleared after a
     * non-empty send even when no callback is set.
     */
    private void sendMessage() {
        if (CommentLimiter.isRestricted()) {
            ToastUtil.toastShortMessage("暂时无法发表评论，请稍后再试");
            return;
        }
        String msg=editText.getText().toString().trim();
        if (msg.length() == 0) {
            new ToastDialog(getContext(), "内容为空，无法发送", ToastDialog.ToastType.ERROR).show();
        } else {
            if (callback != null) {
                callback.onBottomSendMessage(editText, msg);
            }
            editText.getText().clear();
        }
    }

    /**
     * In FOCUSED both gift views stay hidden and only the flag is recorded; setState(NORMAL)
     * applies it later through updateGiftButtonVisibility.
     */
    public void setGiftIcon(boolean giftIcon) {
        if (state == LayoutState.NORMAL) {
            if (giftIcon) {
                bigGiftIcon.setVisibility(VISIBLE);
                giftContainer.setVisibility(GONE);
            } else {
                bigGiftIcon.setVisibility(GONE);
                giftContainer.setVisibility(VISIBLE);
            }
        }
        giftIconVisible = giftIcon;
    }

    /**
     * Returns whichever gift view is showing. In FOCUSED both are GONE, so giftContainer is
     * returned.
     */
    public View getShowGiftButton() {
        if (bigGiftIcon.getVisibility() == VISIBLE) {
            return bigGiftIcon;
        } else {
            return giftContainer;
        }
    }

    /**
     * Scales the visible gift view from 10% to full size around its centre over 300 ms. With a
     * repeat count of 0 it plays once.
     */
    public void playGiftAnimation() {
        final View btn = getShowGiftButton();
        Animation animation = new ScaleAnimation(0.1f, 1.0f, 0.1f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(300);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(0);
        btn.startAnimation(animation);
    }

    /**
     * Hiding takes effect in any state, but showing only in NORMAL. The flag is stored in both
     * cases so that a later setState(NORMAL) shows the container.
     */
    public void setMaterialButtonVisible(boolean visible) {
        if (visible) {
            if (state == LayoutState.NORMAL) {
                changeMaterialContainer.setVisibility(VISIBLE);
            }
        } else {
            changeMaterialContainer.setVisibility(GONE);
        }
        materialButtonVisible = visible;
    }

    public void clearInput() {
        editText.hideKeyboard();
        editText.getText().clear();
    }

    /**
     * NORMAL restores close, share and gift views, and the effect button only if
     * materialButtonVisible, then applies the dark input colours. FOCUSED hides every action view,
     * shows send with a state matching the current text, and applies the white input colours.
     */
    public void setState(LayoutState state) {
        this.state = state;
        if (state == LayoutState.NORMAL) {
            closeContainer.setVisibility(VISIBLE);
            updateGiftButtonVisibility();
            shareContainer.setVisibility(VISIBLE);
            sendButton.setVisibility(GONE);
            if (materialButtonVisible) {
                changeMaterialContainer.setVisibility(VISIBLE);
            }
            editText.requestLayout();
            editText.setBackgroundColor(getResources().getColor(R.color.btn_bg));
            editText.setTextColor(getResources().getColor(R.color.cfg_common_tc5));
            editText.setHintTextColor(getResources().getColor(R.color.cfg_common_tc5));
            container.setBackground(getResources().getDrawable(R.drawable.room_bottom_bkg));
        } else {
            closeContainer.setVisibility(GONE);
            giftContainer.setVisibility(GONE);
            bigGiftIcon.setVisibility(GONE);
            shareContainer.setVisibility(GONE);
            changeMaterialContainer.setVisibility(GONE);
            sendButton.setVisibility(VISIBLE);
            updateSendButton();
            editText.requestLayout();
            editText.setBackgroundColor(Color.WHITE);
            editText.setTextColor(getResources().getColor(R.color.cfg_common_tc1));
            editText.setHintTextColor(getResources().getColor(R.color.cfg_common_tc2));
            container.setBackground(getResources().getDrawable(R.drawable.room_bottom_bkg_white));
        }

    }

    private void updateGiftButtonVisibility() {
        if (giftIconVisible) {
            bigGiftIcon.setVisibility(VISIBLE);
            giftContainer.setVisibility(GONE);
        } else {
            giftContainer.setVisibility(VISIBLE);
            bigGiftIcon.setVisibility(GONE);
        }
    }

    public void setCallback(BottomAreaListener callback) {
        this.callback = callback;
    }

    public void insertMention(UserInfo info) {
        if (info != null) {
            editText.setTextAndShowKeyboard("@" + info.nickName + " ");
            editText.setSelection(editText.getText().length());
        }
    }

}
