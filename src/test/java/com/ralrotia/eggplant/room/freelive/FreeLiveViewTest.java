/*
 * Checks the free-seat countdown view under Robolectric. The test starts a two-second countdown
 * and then a sixty-second one on top of it. It pumps the main looper against real time and
 * collects each distinct tip text, then expects the first callback to fire once, the view to be
 * gone and a one-second-left text to have appeared.
 */
package com.ralrotia.eggplant.room.freelive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ralrotia.eggplant.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

// ROOM-14: the free seat's countdown shows the time left and ends, once, when it runs out.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FreeLiveViewTest {

    @Test
    public void countsDownThenHidesAndFinishesOnce() throws Exception {
        FreeLiveView view = new FreeLiveView(RuntimeEnvironment.getApplication());
        TextView tip = view.findViewById(R.id.room_free_live_tip);
        List<String> shown = new ArrayList<>();
        // A one-element array lets the lambdas change the count. The two callbacks add 1 and 10,
        // so the total shows which ones ran: 1 means only the first, 10 only the second, 11 both.
        int[] finished = {0};
        view.startCountdown(2, () -> finished[0]++);
        // Started while the first countdown is running; the test expects it not to replace that
        // countdown.
        view.startCountdown(60, () -> finished[0] += 10);
        // At most 60 rounds of 100 ms, about 6 s of real time, which is far short of the second
        // countdown's 60 s. The loop stops as soon as any callback has run.
        for (int i = 0; i < 60 && finished[0] == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            String text = tip.getText().toString();
            // Keeps each distinct non-empty text once, in the order it first appeared.
            if (!shown.contains(text) && !text.isEmpty()) {
                shown.add(text);
            }
        }
        assertEquals(1, finished[0]);
        assertEquals(View.GONE, view.getVisibility());
        // The message lists every text collected, which helps when the expected text is missing.
        assertTrue(shown.toString(), shown.contains("剩余00:01"));
    }
}
