/*
 * Robolectric tests of MainActivity's tab bar: showing Live, Chat and Me fragments in turn, a red
 * dot on Chat for unread messages, and an SMS sign-in that reaches IM with messages injected
 * through ImTestHooks. Helpers check fragment visibility and read the first row of the chat list.
 */
package com.ralrotia.eggplant;

import static com.ralrotia.eggplant.im.ImTestSupport.openChat;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.newAccount;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.enterPhoneAndCode;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.pointAtBackend;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ralrotia.eggplant.im.ChatActivity;
import com.ralrotia.eggplant.im.DMChatLayout;
import com.ralrotia.eggplant.im.IMManager;
import com.ralrotia.eggplant.im.ImTestSupport;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.eggplant.uibase.QueryDialog;
import com.ralrotia.eggplant.userRegister.UserRegistActivity;
import com.ralrotia.ui.tabbar.UITabBarItem;
import com.tencent.imsdk.ImTestHooks;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMTextElem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode, as in AppShellTest, so bitmap decoding behaves as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    // APP-05: the home screen opens on the Live tab and switches between Live, Chat and Me
    @Test
    public void switchesBetweenTheThreeTabs() {
        // The user id is set and saved before the activity is built.
        UserManager.getInstance().userInfo.userId = 1001;
        UserManager.getInstance().saveUserInfo();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idles the main looper so posted fragment work runs before the fragment is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.fragment) instanceof LiveFragment);

        main.findViewById(R.id.tabbar_item_chat).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(visible(main, ChatFragment.class));
        assertFalse(visible(main, LiveFragment.class));

        // Static switch, reaching the shown activity without using the main reference.
        MainActivity.switchToTabView(MainActivity.Tab.USER);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(visible(main, MineFragment.class));
        assertFalse(visible(main, ChatFragment.class));

        // MINE-20: the matchmaker flag set on another screen shows once the user leaves the Me tab and comes back
        UserManager.getInstance().userInfo.makeMatcher = 1;
        // Leaving for Chat and coming back to Me, with no idle in between, must still bring up the
        // task table once the looper runs.
        main.findViewById(R.id.tabbar_item_chat).performClick();
        MainActivity.switchToTabView(MainActivity.Tab.USER);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.my_tab_table_task).getVisibility());
    }

    // A message that arrives while another tab is shown puts a red dot on the Chat tab
    @Test
    public void unreadChatGetsARedDotOffTheChatTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        UITabBarItem chat = main.findViewById(R.id.tabbar_item_chat);
        // Reported while Live is shown; opening Chat and idling clears the dot.
        main.updateUnread(1);
        assertTrue(chat.isShowRedDot());
        chat.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(chat.isShowRedDot());
    }

    // APP-05, APP-14, IMPAY-01, IMPAY-05: a user signed in by SMS is in IM at once: a chat sends to
    // the peer, whose answer marks the Chat tab and shows in its list, also while the tab is open.
    @Test
    public void smsSignInReachesImAndTheChatTab() throws Exception {
        pointAtBackend();
        UserInfo peer = newAccount("小红", 1, "广东", "广州");
        UserRegistActivity entry = Robolectric.buildActivity(UserRegistActivity.class).setup().get();
        // The static QueryDialog.mDialog shown by the registration screen is confirmed before the
        // phone and code are entered.
        QueryDialog.mDialog.findViewById(R.id.query_dialog_confirm).performClick();
        enterPhoneAndCode(entry, "137");
        waitFor(entry::isFinishing);
        waitFor(IMManager::isLoggedIn);
        // The empty loop drains queued started intents one per call until none remain.
        while (shadowOf(entry).getNextStartedActivity() != null) {
            // drops the profile page and permission request that the sign-in went on to
        }
        String me = String.valueOf(UserManager.getInstance().userId);
        // The IM session belongs to the signed-in user id, as a string.
        assertEquals(me, TIMManager.getInstance().getLoginUser());

        ChatActivity chat = openChat(peer).get();
        waitFor(() -> chat.findViewById(R.id.chat_layout) != null);
        DMChatLayout layout = chat.findViewById(R.id.chat_layout);
        layout.getInputLayout().getInputText().setText("你好");
        ((ViewGroup) layout.getInputLayout()).getChildAt(1).performClick();
        // Built after the message was sent; incoming messages are then injected as coming from the
        // peer.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImTestHooks.send(String.valueOf(peer.userId), TIMConversationType.C2C, me, text("在吗"));
        UITabBarItem chatTab = main.findViewById(R.id.tabbar_item_chat);
        // Polled, since the message arrives asynchronously.
        waitFor(chatTab::isShowRedDot);
        chatTab.performClick();
        // Checked again after the Chat tab opens, and again for a second message, so updates also
        // show while the tab is shown.
        waitFor(() -> "在吗".equals(lastText(main)));
        ImTestHooks.send(String.valueOf(peer.userId), TIMConversationType.C2C, me, text("周末见"));
        waitFor(() -> "周末见".equals(lastText(main)));

        // Logs in as the peer and reads the conversation with me, showing the "你好" sent earlier
        // reached the other side.
        ImTestSupport.login(peer.userId);
        assertEquals("你好", ((TIMTextElem) TIMManager.getInstance().getConversation(TIMConversationType.C2C, me)
                .getLastMsg().getElement(0)).getText());
    }

    // Page reporting can reach the Live tab before its list view exists
    @Test
    public void liveTabReportsBeforeItsViewExists() {
        // Never attached to an activity, so it has no view; the test passes if reporting throws
        // nothing.
        LiveFragment live = new LiveFragment();
        live.reportShown();
        live.reportHidden();
    }

    private static TIMTextElem text(String text) {
        TIMTextElem elem = new TIMTextElem();
        elem.setText(text);
        return elem;
    }

    private static String lastText(MainActivity main) {
        ListView list = main.findViewById(R.id.im_chat_talk_list);
        // Null when the list is absent or has no rows; otherwise the message text of row 0.
        return list == null || list.getChildCount() == 0 ? null
                : ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.talk_list_item_message)).getText().toString();
    }

    /**
     * Decides on the first fragment of the type found, which must be both added and not hidden.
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
