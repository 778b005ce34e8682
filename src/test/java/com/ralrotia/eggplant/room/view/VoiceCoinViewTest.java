/*
 * Checks that VoiceCoinView's bar animation runs only while the view is visible. A subclass counts
 * invalidate() calls while Robolectric's main looper clock is advanced. The view is laid out 30 px
 * square, then shown for 500 ms, which must produce more than 5 redraws. After it goes GONE and
 * the clock settles for 50 ms, the count must stay the same over the next second.
 */
package com.ralrotia.eggplant.room.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

// ROOM-33: the three speaking bars move while the view is shown and rest while it is hidden.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VoiceCoinViewTest {

    /** Counts the redraws the bars ask for. */
    private static class CountingBars extends VoiceCoinView {
        int redraws;

        CountingBars(Context context) {
            super(context);
        }

        @Override
        public void invalidate() {
            redraws++;
            super.invalidate();
        }
    }

    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void barsMoveOnlyWhileVisible() {
        CountingBars bars = new CountingBars(RuntimeEnvironment.getApplication());
        // Gives the view a real size before it is shown.
        bars.layout(0, 0, 30, 30);
        bars.setVisibility(View.VISIBLE);
        advance(500);
        assertTrue(bars.redraws > 5);
        bars.setVisibility(View.GONE);
        // The 50 ms let any frame that was already posted run before the resting count is taken.
        advance(50);
        int resting = bars.redraws;
        advance(1000);
        assertEquals(resting, bars.redraws);
    }
}
