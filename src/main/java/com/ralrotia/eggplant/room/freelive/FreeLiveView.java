/*
 * Shows the remaining free-live time as mm:ss, driven by a CountdownTimer whose ticks are moved to
 * the UI thread. The countdown field serves as the running flag: startCountdown does nothing while
 * it is set, and hide clears it so that ticks already posted to the UI thread are dropped. When
 * the count reaches 0, the view hides itself and calls the finish listener.
 */
package com.ralrotia.eggplant.room.freelive;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrotia.commonutils.ThreadUtils;
import com.ralrotia.eggplant.R;

public class FreeLiveView extends LinearLayout {

    private TextView tipView;

    private CountdownTimer countdown;

    public FreeLiveView(Context context) {
        this(context, null);
    }

    public FreeLiveView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FreeLiveView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater.from(context).inflate(R.layout.layout_room_free_live, this);
        tipView = findViewById(R.id.room_free_live_tip);
    }

    public void startCountdown(final int total, final FinishListener listener) {
        if (countdown == null) {
            countdown = new CountdownTimer(total);
            countdown.start(new CountdownTimer.TickListener() {
                @Override
                public void onTick(final int remaining) {
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (countdown == null) {
                                return;
                            }

                            // 0 is the last value the timer delivers, so the countdown ends here
                            // rather than showing 00:00.
                            if (remaining <= 0) {
                                hide();

                                if (listener != null) {
                                    listener.onFinish();
                                }

                                return;
                            }

                            setVisibility(VISIBLE);

                            // For 125 seconds remaining, min is 2 and sec is 5, shown as 02:05;
                            // minutes above 99 are printed in full.
                            int min = remaining / 60;
                            int sec = remaining % 60;

                            tipView.setText("剩余" + (min < 10 ? "0" + min : min) + ":" + (sec < 10 ? "0" + sec : sec));
                        }
                    });
                }
            });
        }
    }

    public void hide() {
        if (countdown != null) {
            countdown.cancel();
            countdown = null;
        }
        setVisibility(GONE);
    }

    public interface FinishListener {
        void onFinish();
    }
}
