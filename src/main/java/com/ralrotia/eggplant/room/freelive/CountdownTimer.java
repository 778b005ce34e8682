/*
 * Counts down whole seconds on a daemon timer and reports each remaining value to a listener from
 * the timer thread. Started with 3, it reports 2, 1 and 0, then cancels itself on the next tick
 * when the count goes negative.
 */
package com.ralrotia.eggplant.room.freelive;

import java.util.Timer;
import java.util.TimerTask;

public class CountdownTimer extends TimerTask {

    private int totalSeconds;

    private int remainingSeconds;

    public boolean cancelled;

    private Timer timer;

    private TickListener tickListener;

    public CountdownTimer(int total) {
        this.totalSeconds = total;
        this.remainingSeconds = total;
    }

    @Override
    public void run() {
        remainingSeconds--;

        int remaining = remainingSeconds;

        if (remaining < 0) {
            cancel();

            return;
        }

        if (tickListener != null) {
            tickListener.onTick(remaining);
        }
    }

    public void start(TickListener tickListener) {
        // A total of zero or less, or a timer that is already running, makes start a no-op.
        if (remainingSeconds <= 0 || timer != null) {
            return;
        }

        cancelled = false;

        this.tickListener = tickListener;

        // ticks once per second on a daemon timer thread
        timer = new Timer(true);
        timer.schedule(this, 0, 1000);
    }

    @Override
    public boolean cancel() {
        if (timer != null) {
            timer.cancel();
            timer = null;

            cancelled = true;
        }
        // cancelled is set only when a timer was running.
        return super.cancel();
    }

    public interface TickListener {
        void onTick(int remaining);
    }
}
