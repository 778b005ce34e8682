/*
 * A ConfirmDialog whose OK label shows a seconds countdown and that confirms by itself when the
 * count runs out. show starts a java.util.Timer that ticks once a second on its own thread and
 * passes each tick to ThreadUtils.runOnUiThread before the button is touched. dismiss, whether
 * from a button or from the timer, cancels the timer.
 */
package com.ralrotia.eggplant.room.dialog;

import android.content.Context;

import com.ralrotia.commonutils.ThreadUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 带倒计时自动确认的Dialog
 */
public class ConfirmTimedDialog extends ConfirmDialog {

    /**
     * The number shown beside the OK label. Set it with setTimerCount before show, because each
     * tick decrements it.
     */
    private int downCount = 10;
    private Timer countDownTimer;

    public ConfirmTimedDialog(Context context, String title) {
        super(context, title);
    }

    public ConfirmTimedDialog(Context context, String title, String cancelTitle, String okTitle) {
        super(context, title, cancelTitle, okTitle);
    }

    public ConfirmTimedDialog(Context context, String title, String content, String cancelTitle, String okTitle) {
        super(context, title, content, cancelTitle, okTitle);
    }

    @Override
    public void show(ConfirmCallback callback) {
        super.show(callback);
        updateOkButton();
        startCountDownTimer();
    }

    public ConfirmTimedDialog setTimerCount(int count) {
        downCount = count;
        return this;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        endCountDownTimer();
    }

    public void startCountDownTimer() {
        //定时器
        countDownTimer = new Timer();
        // The first tick comes after 1000 ms, then one every 1000 ms. With the default of 10, show
        // displays 10, ticks 1 to 10 display 9 down to 0, and the 11th tick takes the count to -1
        // and confirms.
        countDownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                ThreadUtils.runOnUiThread(() -> tick());
            }

            private void tick() {
                downCount--;
                updateOkButton();

                if (downCount < 0) {
                    endCountDownTimer();
                    timerAutoOK();
                }
            }

        }, 1000, 1000);
    }

    public void endCountDownTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            // Set to null after cancel so the second call, made by dismiss inside timerAutoOK,
            // does nothing. A cancelled Timer cannot be rescheduled, so startCountDownTimer builds
            // a new one.
            countDownTimer = null;
        }
    }

    private void timerAutoOK() {
        dismiss();
        if (null != callback) {
            callback.onConfirm();
        }
    }

    private void updateOkButton() {
        if (okBtn != null && okTitle != null) {
            // For okTitle "OK" and a count of 5, the label reads OK（5）.
            okBtn.setText(okTitle + "（" + downCount + "）");
        }
    }
}
