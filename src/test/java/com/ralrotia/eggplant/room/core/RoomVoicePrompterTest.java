/*
 * Checks the owner's new-viewer prompt against the shadow vibrator. With no current activity a
 * prompt does nothing, and with one it vibrates for 500 ms. A second prompt straight after stays
 * silent because of the cooldown.
 */
package com.ralrotia.eggplant.room.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Vibrator;

import com.ralrotia.commonutils.AppContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// ROOM-27: the owner's sound and vibration for a new viewer come at most once in five minutes.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RoomVoicePrompterTest {

    @Test
    public void vibratesOnceWithinTheCooldown() {
        RoomVoicePrompter prompter = new RoomVoicePrompter();
        // The prompt reads AppContextHolder's current activity. With none set this first call does
        // nothing, and it does not start the cooldown, since the next call still vibrates.
        AppContextHolder.setCurrentActivity(null);
        prompter.prompt();
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(false, shadowOf(vibrator).isVibrating());

        Activity top = Robolectric.buildActivity(Activity.class).setup().get();
        AppContextHolder.setCurrentActivity(top);
        prompter.prompt();
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
        // Cancelling clears the shadow's vibrating state, so the next check sees only what the
        // third prompt does.
        vibrator.cancel();
        prompter.prompt();
        assertEquals(false, shadowOf(vibrator).isVibrating());
        // Stops the prompter's sound before the test ends.
        prompter.stopSound();
    }
}
