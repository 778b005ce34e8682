/*
 * Checks where the splash screen sends the user one second after it starts, depending on the
 * stored guide flag and the saved user. The helpers write the preferences and user data before the
 * activity is built. startSplash then advances the main looper in two steps to pin that delay.
 */
package com.ralrotia.eggplant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.eggplant.splash.UserGuideActivity;
import com.ralrotia.eggplant.userRegister.UserInfoEditActivity;
import com.ralrotia.eggplant.userRegister.UserRegistActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Idling 999 ms must start nothing, and one more millisecond must start the next screen, so a
     * shorter delay fails here and a longer one fails the caller's assertion.
     */
    private Activity startSplash(Intent intent) {
        Activity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        return splash;
    }

    /**
     * Marks the guide as already seen in the "curUser" preferences; without this flag the splash
     * opens the guide, as in the first test.
     */
    private static void guideShown() {
        RuntimeEnvironment.getApplication().getSharedPreferences("curUser", Context.MODE_PRIVATE)
                .edit().putBoolean("SPLASH_GUIDE_SHOWED", true).commit();
    }

    /**
     * Saves a user with an id and a key; an empty nickname with gender -1 stands for a profile
     * still to be filled in.
     */
    private static void signIn(String nickName, int gender) {
        UserInfo user = UserManager.getInstance().userInfo;
        user.userId = 1001;
        user.userKey = "key";
        user.nickName = nickName;
        user.gender = gender;
        UserManager.getInstance().saveUserInfo();
    }

    // APP-04: a first start shows the user guide one second after the splash
    @Test
    public void firstStartShowsTheGuide() {
        Activity splash = startSplash(new Intent());
        assertEquals(UserGuideActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // The guide opens on top, so the splash stays open here, unlike the routes below, which
        // finish it.
        assertFalse(splash.isFinishing());
    }

    @Test
    public void loggedOutGoesToRegistration() {
        guideShown();
        Activity splash = startSplash(new Intent());
        assertEquals(UserRegistActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void incompleteProfileGoesToProfileEdit() {
        guideShown();
        signIn("", -1);
        Activity splash = startSplash(new Intent());
        assertEquals(UserInfoEditActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signedInGoesHomeWithTheDeepLink() {
        guideShown();
        signIn("Ann", 1);
        Uri link = Uri.parse("qz://com.qz.thirdcall/notify?action=chat");
        Activity splash = startSplash(new Intent(Intent.ACTION_VIEW, link));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The link from the splash's own intent is passed on unchanged as the home screen's data.
        assertEquals(link, next.getData());
        assertTrue(splash.isFinishing());
    }
}
