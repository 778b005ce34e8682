/*
 * Checks that RTMPPlayerImpl adds a PlayerView to the container passed to play and removes it on
 * stop, inside a Robolectric activity.
 */
package com.tencent.falco.rtmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RTMPPlayerImplTest {

    // FALCO-31: playing a stream puts its player view into the container; stop takes it out
    @Test
    public void playThenStop() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A bare FrameLayout serves as the container; it is not attached to the activity's window.
        FrameLayout container = new FrameLayout(activity);
        RTMPPlayerImpl player = new RTMPPlayerImpl();
        // A local address; the test checks only the view placed in the container, not playback.
        player.play("rtmp://127.0.0.1/live/1", container);
        assertEquals(1, container.getChildCount());
        assertTrue(container.getChildAt(0) instanceof PlayerView);
        player.stop();
        // stop leaves the container empty again.
        assertEquals(0, container.getChildCount());
    }
}
