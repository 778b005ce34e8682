/*
 * Drives the chat tab's conversation list against conversations built through the IM SDK. It
 * covers rows with names, last texts, a draft and unread badges; a tap that opens the chat; a
 * long-press delete; the empty state; and the offline state. The test runs under a plain
 * Application, so setUp itself creates the backend accounts, signs in, initialises IMManager and
 * makes an activity current. Rows are found by scanning the list's attached children for a peer's
 * user id.
 */
package com.ralrotia.eggplant.im;

import static com.ralrotia.eggplant.im.ImTestSupport.login;
import static com.ralrotia.eggplant.im.ImTestSupport.receive;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.newAccount;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.pointAtBackend;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.signIn;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.mineTab.FriendEmptyView;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.ui.button.UIButton;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.ext.message.TIMMessageDraft;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // UIButton decodes its missing background ids, which only the real BitmapFactory answers
public class MainTalkListViewTest {
    /**
     * Three backend accounts: me is signed in and receives, while hong and ming send.
     */
    private UserInfo me;
    private UserInfo hong;
    private UserInfo ming;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        pointAtBackend();
        me = newAccount("我", 0, "广东", "深圳");
        hong = newAccount("小红", 1, "广东", "广州");
        ming = newAccount("小明", 0, "湖南", "长沙");
        signIn(me);
        IMManager.init(RuntimeEnvironment.getApplication(), 1400000001);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppContextHolder.setCurrentActivity(activity);
    }

    private MainTalkListView showList() {
        // A new view for each test, set as the activity's content so that its list is attached and
        // lays out rows.
        MainTalkListView view = new MainTalkListView(activity);
        activity.setContentView(view);
        return view;
    }

    /**
     * Only the rows currently attached to the ListView are searched, so this returns null both
     * while the list is still loading and after a peer's row is removed. Every child must be a
     * TalkListItem, or the cast throws.
     */
    private TalkListItem row(MainTalkListView view, long uid) {
        ListView list = view.findViewById(R.id.im_chat_talk_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TalkListItem item = (TalkListItem) list.getChildAt(i);
            if (item.getItemData().userId == uid) {
                return item;
            }
        }
        return null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    // IMPAY-03: the chat tab lists each conversation with the peer's name, last text and unread count.
    @Test
    public void conversationsShowPeerLastTextDraftAndUnread() {
        // Each receive ends with me logged in, so the draft below and the list are read as me.
        receive(hong.userId, me.userId, "你好呀");
        receive(ming.userId, me.userId, "周末见");
        // The draft goes on ming's conversation, so ming's row must show it, with a draft prefix,
        // in place of the last message text.
        TIMMessageDraft draft = new TIMMessageDraft();
        TIMTextElem elem = new TIMTextElem();
        elem.setText("明天见");
        draft.addElem(elem);
        draft.setTimestamp(System.currentTimeMillis());
        TIMManager.getInstance().getConversation(TIMConversationType.C2C, String.valueOf(ming.userId)).setDraft(draft);

        MainTalkListView view = showList();
        // Rows arrive asynchronously, so the test waits for both before reading either.
        waitFor(() -> row(view, hong.userId) != null && row(view, ming.userId) != null);
        TalkListItem hongRow = row(view, hong.userId);
        assertEquals("小红", text(hongRow, R.id.talk_list_item_name));
        assertEquals("你好呀", text(hongRow, R.id.talk_list_item_message));
        // One message received from hong gives an unread count of 1.
        assertEquals("1", ((UIButton) hongRow.findViewById(R.id.talk_unread_count)).getText());
        // The message was just sent, so the time label holds the "just now" text.
        assertEquals("刚刚", text(hongRow, R.id.talk_list_item_time));
        assertEquals("[草稿] 明天见", text(row(view, ming.userId), R.id.talk_list_item_message));

        // a tap clears the badge and opens the chat with the peer
        ListView list = view.findViewById(R.id.im_chat_talk_list);
        // The position is the row's child index and the id is hong's user id; the listener must
        // clear the badge synchronously, since it is checked right after.
        list.performItemClick(hongRow, list.indexOfChild(hongRow), hong.userId);
        assertEquals(View.GONE, hongRow.findViewById(R.id.talk_unread_count).getVisibility());
        // The chat intent is read from the Application's shadow, not the activity's, so the list
        // starts the chat from the Application context.
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat info travels as a Serializable extra carrying the peer id, the peer name and
        // the signed-in user's id.
        DMChatInfo info = (DMChatInfo) chat.getSerializableExtra("chatInfo");
        assertEquals(hong.userId, info.targetId);
        assertEquals("小红", info.targetName);
        assertEquals(me.userId, info.selfId);
    }

    @Test
    public void longPressDeletesTheConversation() {
        receive(hong.userId, me.userId, "在吗");
        MainTalkListView view = showList();
        waitFor(() -> row(view, hong.userId) != null);
        ListView list = view.findViewById(R.id.im_chat_talk_list);
        TalkListItem hongRow = row(view, hong.userId);
        // The long-click listener is called directly, with the row's child index and the peer's
        // id, rather than through a touch.
        list.getOnItemLongClickListener().onItemLongClick(list, hongRow, list.indexOfChild(hongRow), hong.userId);
        // The delete menu is a PopupWindow, taken as the latest one the app has shown.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.delete_talk).performClick();
        assertFalse(menu.isShowing());
        // The conversation must be gone from the SDK as well as from the list.
        for (TIMConversation conversation : TIMManager.getInstance().getConversationList()) {
            assertFalse(conversation.getPeer().equals(String.valueOf(hong.userId)));
        }
        assertNull(row(view, hong.userId));
    }

    @Test
    public void noConversationShowsTheEmptyState() {
        // Logs in with no message sent, so there is no conversation at all.
        login(me.userId);
        MainTalkListView view = showList();
        FriendEmptyView empty = view.findViewById(R.id.main_talk_list_empty);
        // The empty state is reached asynchronously, once loading is done.
        waitFor(() -> empty.getStatus() == FriendEmptyView.LoadState.EMPTY);
        assertTrue(empty.isShown());
        assertEquals("去看看", ((UIButton) empty.findViewById(R.id.empty_button)).getText());
    }

    @Test
    public void offlineShowsRetry() {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // The network is removed before the view is built.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainTalkListView view = showList();
        FriendEmptyView empty = view.findViewById(R.id.main_talk_list_empty);
        // Read at once without waiting, so the view must set the error status while it is being
        // built.
        assertEquals(FriendEmptyView.LoadState.NETWORK_ERROR, empty.getStatus());
    }
}
