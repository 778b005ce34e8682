/*
 * Checks the home screen's tab switching and the Chat tab's red dot. Each test builds MainActivity
 * under Robolectric and drains the main looper after each switch so the fragment transactions are
 * applied. Tab visibility is read from the fragment manager, since a tab left behind stays added
 * but hidden.
 */
package com.ralrotia.eggplant;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.ui.tabbar.UITabBarItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    // APP-05: the home screen opens on the Live tab and switches between Live, Chat and Me
    @Test
    public void switchesBetweenTheThreeTabs() {
        UserManager.getInstance().userInfo.userId = 1001;
        UserManager.getInstance().saveUserInfo();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.fragment) instanceof LiveFragment);

        main.findViewById(R.id.tabbar_item_chat).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(visible(main, ChatFragment.class));
        assertFalse(visible(main, LiveFragment.class));

        // Switches through the static entry point instead of a click, so both routes to a tab are
        // exercised.
        MainActivity.switchToTabView(MainActivity.Tab.USER);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(visible(main, MineFragment.class));
        assertFalse(visible(main, ChatFragment.class));
    }

    // A message that arrives while another tab is shown puts a red dot on the Chat tab
    @Test
    public void unreadChatGetsARedDotOffTheChatTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        UITabBarItem chat = main.findViewById(R.id.tabbar_item_chat);
        // Called while the Live tab is in front, so the unread count marks the Chat tab; opening
        // that tab must clear the mark.
        main.updateUnread(1);
        assertTrue(chat.isShowRedDot());
        chat.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(chat.isShowRedDot());
    }

    /**
     * Answers for the first fragment of the given type only: true when it is added and not hidden,
     * false when the manager holds no such fragment.
     */
    private static boolean visible(MainActivity main, Class<?> type) {
        for (android.app.Fragment f : main.getFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.isAdded() && !f.isHidden();
            }
        }
        return false;
    }
}
