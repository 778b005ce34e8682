/*
 * Tests the chat screen against the backend with two new accounts: the signed-in user and a peer.
 * Helpers from ImTestSupport put messages into the conversation (receive), open the screen
 * (openChat) and log into IM (login). messages reaches the screen's message adapter so tests can
 * wait on its item count and statuses. The tests cover showing history and sending text, opening
 * the peer's home page from her avatar, the exit event on destroy, history with no network, and
 * resending a failed message after confirming.
 */
package com.ralrotia.eggplant.im;

import static com.ralrotia.eggplant.im.ImTestSupport.advanceUntil;
import static com.ralrotia.eggplant.im.ImTestSupport.login;
import static com.ralrotia.eggplant.im.ImTestSupport.openChat;
import static com.ralrotia.eggplant.im.ImTestSupport.receive;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.newAccount;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.pointAtBackend;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.signIn;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.arch.lifecycle.LiveData;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jeremyliao.liveeventbus.LiveEventBus;
import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.mineTab.MyHomePageActivity;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.uibase.QueryDialog;
import com.ralrotia.route.DMRouter;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.qcloud.tim.uikit.modules.chat.layout.message.MessageListAdapter;
import com.tencent.qcloud.tim.uikit.modules.message.MessageInfo;
import com.tencent.qcloud.tim.uikit.modules.message.MessageInfoUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

// Runs under the app's own Application (ThisApplication), which the chat screen reads.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // UIButton decodes its missing background ids, which only the real BitmapFactory answers
public class ChatActivityTest {
    /**
     * The signed-in user and the peer whose conversation each test opens.
     */
    private UserInfo me;
    private UserInfo her;

    @Before
    public void setUp() throws Exception {
        pointAtBackend();
        me = newAccount("我", 0, "广东", "深圳");
        her = newAccount("小红", 1, "广东", "广州");
        // Only me signs in. The peer account exists just to be chatted with.
        signIn(me);
    }

    /**
     * Reaches the adapter through DMChatLayout's message layout, which the tests read for both
     * counts and statuses.
     */
    static MessageListAdapter messages(ChatActivity chat) {
        DMChatLayout layout = chat.findViewById(R.id.chat_layout);
        return (MessageListAdapter) layout.getMessageLayout().getAdapter();
    }

    /**
     * Reads the last message of the one-to-one conversation keyed by the peer's id as a string,
     * which is where sent messages are recorded.
     */
    private TIMMessage lastSentToHer() {
        return TIMManager.getInstance().getConversation(TIMConversationType.C2C, String.valueOf(her.userId)).getLastMsg();
    }

    // IMPAY-05: the chat shows the history and the peer's name, and a typed text is sent to the peer.
    @Test
    public void chatShowsHistoryAndSendsTypedText() {
        // Received before the screen opens, so it has to come in as history.
        receive(her.userId, me.userId, "早上好");
        ActivityController<ChatActivity> controller = openChat(her);
        ChatActivity chat = controller.get();
        assertEquals("小红", ((TextView) chat.findViewById(R.id.nav_bar_title)).getText().toString());
        waitFor(() -> messages(chat).getItemCount() == 1);
        // For a text message the adapter item's extra is compared with the text itself.
        assertEquals("早上好", messages(chat).getItem(0).getExtra());

        DMChatLayout layout = chat.findViewById(R.id.chat_layout);
        layout.getInputLayout().getInputText().setText("你好");
        ((ViewGroup) layout.getInputLayout()).getChildAt(1).performClick();
        // Waits for both a second item and a success status on it, so the check on the last sent
        // message below sees the finished send.
        waitFor(() -> messages(chat).getItemCount() == 2 && messages(chat).getItem(1).getStatus() == MessageInfo.MSG_STATUS_SEND_SUCCESS);
        assertEquals("你好", ((TIMTextElem) lastSentToHer().getElement(0)).getText());

        // her avatar opens her home page
        MessageInfo hers = messages(chat).getItem(0);
        // Calls the adapter's avatar handler directly with a null view and position 0.
        messages(chat).getOnItemClickListener().onUserIconClick(null, 0, hers);
        Intent home = shadowOf(chat).getNextStartedActivity();
        assertEquals(MyHomePageActivity.class.getName(), home.getComponent().getClassName());
        // The home page gets the peer's id under the extra "userID".
        assertEquals(her.userId, home.getLongExtra("userID", 0));

        List<Object> exits = new ArrayList<>();
        ((LiveData<Object>) LiveEventBus.get(ChatActivity.EVENT_CHAT_ACTIVITY_EXIST)).observeForever(exits::add);
        int before = exits.size();
        controller.pause().stop().destroy();
        assertEquals(before + 1, exits.size());
        // Destroying the screen posts 0 on the exit event.
        assertEquals(0, exits.get(before));
    }

    @Test
    public void offlineChatShowsTheKeptHistory() {
        receive(her.userId, me.userId, "晚安");
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline, and the history received earlier
        // must still show.
        shadowOf(cm).setActiveNetworkInfo(null);
        ChatActivity chat = openChat(her).get();
        waitFor(() -> messages(chat).getItemCount() == 1);
        assertEquals("晚安", messages(chat).getItem(0).getExtra());
    }

    @Test
    public void failedMessageIsResentAfterConfirming() {
        // Logs into IM first so the resend can actually reach the peer's conversation.
        login(me.userId);
        ChatActivity chat = openChat(her).get();
        // Built locally and marked as failed, so clicking it takes the failed-message path that
        // asks before resending.
        MessageInfo failed = MessageInfoUtil.buildTextMessage("再发一次");
        failed.setStatus(MessageInfo.MSG_STATUS_SEND_FAIL);
        messages(chat).getOnItemClickListener().onMessageClick(null, 0, failed);
        assertTrue(QueryDialog.mDialog.isShowing());
        assertEquals("消息发送失败，是否重新发送？", ((TextView) QueryDialog.mDialog.findViewById(R.id.query_dialog_message)).getText().toString());
        QueryDialog.mDialog.findViewById(R.id.query_dialog_confirm).performClick();
        // The resend is done once the same MessageInfo object reaches success status.
        advanceUntil(() -> failed.getStatus() == MessageInfo.MSG_STATUS_SEND_SUCCESS);
        assertEquals("再发一次", ((TIMTextElem) lastSentToHer().getElement(0)).getText());
    }
}
