/*
 * Checks the first-run guide: its pager holds two slides, and the enter button on the last slide
 * calls the listener held in SplashCallbackHolder and finishes the activity.
 */
package com.ralrotia.eggplant.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.eggplant.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UserGuideActivityTest {

    // LOGIN-25: two slides; the enter button of the last one hands back to the splash screen.
    @Test
    public void enterButtonOnLastSlideFinishesTheGuide() {
        AppContextHolder.setAppContext(RuntimeEnvironment.getApplication());
        AtomicBoolean finished = new AtomicBoolean();
        // The listener replaces any listener already set and records that the guide handed control
        // back.
        SplashCallbackHolder.listener = () -> finished.set(true);
        UserGuideActivity guide = Robolectric.buildActivity(UserGuideActivity.class).setup().get();
        ViewPager pager = guide.findViewById(R.id.pager_view);
        assertEquals(2, pager.getAdapter().getCount());
        // Index 1 is the last of the two slides, where the enter button is expected.
        pager.setCurrentItem(1);
        pager.findViewById(R.id.splash_enter_button).performClick();
        assertTrue(finished.get());
        assertTrue(guide.isFinishing());
    }
}
