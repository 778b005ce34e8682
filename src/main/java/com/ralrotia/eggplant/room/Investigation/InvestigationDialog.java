/*
 * Shows one survey question as a dialog with a user's nickname and avatar, the question's title
 * and description, and one button per choice. show(callback) stores the listener before the dialog
 * is created. onCreate fills the views, adds the buttons, plays the entry animation and starts a
 * countdown of about ten seconds. A button press reports the question and the choice index to the
 * callback, while the countdown expiring or any dismiss() call cancels the timer and reports
 * onDismissed. selfCallDismiss instead plays the exit animation and closes without onDismissed, so
 * the caller can move on to another question.
 */
package com.ralrotia.eggplant.room.Investigation;

import android.content.Context;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.text.TextUtils;
import com.ralrotia.commonutils.ThreadUtils;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.image.SafeImageLoader;
import com.ralrotia.eggplant.room.dialog.UIDialog;
import com.ralrotia.ui.base.DensityUtils;
import com.ralrotia.ui.button.UIButton;
import com.ralrotia.ui.imageview.UIImageView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class InvestigationDialog extends UIDialog {
    private UIImageView headerImage;
    private TextView nickNameTextView;
    private TextView titleTextView;
    private TextView subTitleTextView;
    private LinearLayout choiceLayout;

    /**
     * Set only through show(InvestigationCallback); while it is null, choice clicks and dismissals
     * are not reported to anyone.
     */
    private InvestigationCallback callback;

    private InvestigationItem investigationInfo;
    private String nickName;
    private String avatarUrl;

    public InvestigationDialog(Context context, InvestigationItem dataItem, String nickName, String avatarUrl) {
        super(context);
        this.investigationInfo = dataItem;
        this.nickName = nickName;
        this.avatarUrl = avatarUrl;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        titleTextView = findViewById(R.id.room_dialog_investigation_title);
        subTitleTextView = findViewById(R.id.room_dialog_investigation_subtitle);
        headerImage = findViewById(R.id.room_dialog_investigation_user_icon);
        nickNameTextView = findViewById(R.id.room_dialog_investigation_user_name);
        choiceLayout = findViewById(R.id.room_dialog_investigation_choice_panel);

        //昵称
        nickNameTextView.setText(nickName);
        //标题
        titleTextView.setText(investigationInfo.getTitle());
        //副标题
        subTitleTextView.setText(investigationInfo.getDesc());

        //用户头像
        if(!TextUtils.isEmpty(avatarUrl)){
            SafeImageLoader.loadImage(getContext(), avatarUrl, headerImage);
        }

        addChoiceButton(investigationInfo.getChoices());

        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_investigation_dialog_in);
        findViewById(R.id.dialog_container_view).startAnimation(animation);

        startCountDownTimer();
    }

    private void addChoiceButton(List<String> choices) {
        // getChoices returns an empty list when the choices could not be parsed, so in that case
        // no buttons are added.
        for(int i = 0; i < choices.size(); i ++) {
            String titleData = choices.get(i);
            UIButton button = new UIButton(getContext());
            button.setText(titleData);
            button.setBackgroundColor(this.getContext().getResources().getColor(R.color.c5));
            button.setPressedBackgroundColor(this.getContext().getResources().getColor(R.color.button_main_normal_start_color));
            button.setGradientPressedBackgroundColor(this.getContext().getResources().getColor(R.color.button_main_normal_start_color));
            button.setTextColor(this.getContext().getResources().getColor(R.color.c9));
            // The tag holds the choice's position, so the shared click handler can read it back as
            // the index into getChoices().
            button.setTag(i);
            // The width is 40 with weight 1, so the row's remaining space is split evenly among
            // the buttons; each button is 28dp high with 4dp side margins.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(40,
                    DensityUtils.dp2px(this.getContext(), 28.0F));
            layoutParams.weight = 1;
            layoutParams.setMargins(DensityUtils.dp2px(this.getContext(), 4.0F), 0,
                    DensityUtils.dp2px(this.getContext(), 4.0F), 0);
            button.setLayoutParams(layoutParams);
            choiceLayout.addView(button);

            button.setOnClickListener(v -> {
               if (null != callback) {
                   callback.onChoiceSelected(investigationInfo, (int)v.getTag());
               }
            });
        }
    }

    private Timer countDownTimer;
    private int downCount;
    /**
     * Ticks once a second, starting immediately. downCount goes from 10 to 9 on the first tick and
     * drops below zero on the eleventh, about ten seconds after start, when the dialog dismisses
     * itself.
     */
    public void startCountDownTimer() {
        countDownTimer = new Timer();
        downCount = 10;
        countDownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on a background thread, so the count and the dismiss are moved to
                // the UI thread.
                ThreadUtils.runOnUiThread(() -> {
                    downCount --;
                    if (downCount < 0) {
                        endCountDownTimer();
                        // dismiss() notifies the callback
                        InvestigationDialog.this.dismiss();
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * Cancels and clears the timer; a second call does nothing because the field is already null.
     */
    public void endCountDownTimer() {
        if (null != countDownTimer) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * Any dismiss from outside, including the countdown, tells the callback onDismissed before the
     * window closes.
     */
    @Override
    public void dismiss() {
        endCountDownTimer();
        if (null != callback) {
            callback.onDismissed();
        }
        callSuperDismiss();
    }

    /**
     * Closes without notifying onDismissed. It stops the countdown first so the countdown cannot
     * fire dismiss() during the exit animation, then closes the window when the animation ends.
     */
    public void selfCallDismiss() {
        endCountDownTimer();
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_investigation_dialog_out);
        findViewById(R.id.dialog_container_view).startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                callSuperDismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Skips the overridden dismiss(), so no onDismissed callback is sent.
     */
    private void callSuperDismiss() {
        super.dismiss();
    }

    /**
     * The callback is set before show(), so it is already in place for clicks and timeouts.
     */
    public void show(InvestigationCallback callback) {
        this.callback = callback;

        show();
    }

    @Override
    protected int getResId() {
        return R.layout.layout_room_dialog_investigation;
    }

    @Override
    protected boolean isCancelTouchout() {
        return true;
    }

    /**
     * onChoiceSelected receives the displayed item and the zero-based button index.
     */
    public interface InvestigationCallback {
        void onChoiceSelected(InvestigationItem selectDataItem, int selectIndex);
        void onDismissed();
    }
}
