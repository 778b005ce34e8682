/*
 * Checks how the chat screen renders custom messages between two backend accounts: a room share
 * sent through ShareMessageSender, an official message with a link, and an invitation carrying a
 * master id. The messages are sent first and the chat with her is opened afterwards. Cards are
 * then read by their position in the message list, the first message sent at 0. card() forces a
 * layout so the RecyclerView has bound the holder at a position before its views are inspected.
 */
package com.ralrotia.eggplant.im.custome;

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

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.commonUI.WebViewActivity;
import com.ralrotia.eggplant.im.ChatActivity;
import com.ralrotia.eggplant.im.DMChatLayout;
import com.ralrotia.eggplant.im.ShareMessageSender;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.ui.loading.StandardDialog;
import com.tencent.imsdk.TIMCustomElem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.atomic.AtomicReference;

// Runs under the app's own Application (ThisApplication), which the chat screen reads.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // UIButton decodes its missing background ids, which only the real BitmapFactory answers
public class CustomeContentHolderTest {
    /**
     * The local account, which receives every message here.
     */
    private UserInfo me;
    /**
     * The other account, which sends the share, the link and the invitation.
     */
    private UserInfo her;

    @Before
    public void setUp() throws Exception {
        // Both accounts are created on the backend, so it must be set first.
        pointAtBackend();
        me = newAccount("我", 0, "广东", "深圳");
        her = newAccount("小红", 1, "广东", "广州");
        signIn(me);
        StandardDialog.hideDialog(); // one left by an earlier test
    }

    /**
     * Returns the bound item view for a message position in the chat's list.
     */
    private static View card(ChatActivity chat, int position) {
        DMChatLayout layout = chat.findViewById(R.id.chat_layout);
        RecyclerView list = layout.getMessageLayout();
        // Waits until the list holds more than position items; position 1 needs two messages.
        waitFor(() -> list.getAdapter().getItemCount() > position);
        // RecyclerView binds view holders only during layout, so without measuring and laying out
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Sends the JSON as a custom element from her to me; receive() leaves me logged in for the
     * chat opened next.
     */
    private void receiveJson(String json) {
        TIMCustomElem elem = new TIMCustomElem();
        elem.setData(json.getBytes());
        receive(her.userId, me.userId, elem);
    }

    // IMPAY-06: a room shared by a friend shows as a card whose button enters the room.
    @Test
    public void sharedRoomShowsAsACardThatEntersTheRoom() {
        // Her login makes her the sender; share.userId names me as the receiver.
        login(her.userId);
        ShareMessageSender.ShareInfo share = new ShareMessageSender.ShareInfo();
        share.userId = me.userId;
        share.roomId = 100777;
        share.message = "给你分享了一个直播间：小红的直播间";
        share.iconUrl1 = "http://127.0.0.1:9/owner.png";
        AtomicReference<String> sent = new AtomicReference<>();
        // sent holds ok on success or the failure message, so a failure shows its reason in the
        // assertion below.
        ShareMessageSender.getInstance().sendShare(share, new ShareMessageSender.SendCallback() {
            @Override
            public void onSuccess() {
                sent.set("ok");
            }

            @Override
            public void onFailure(String msg) {
                sent.set(msg);
            }
        });
        waitFor(() -> sent.get() != null);
        assertEquals("ok", sent.get());
        // Switching to me before the chat opens makes the share an incoming message.
        login(me.userId);

        ChatActivity chat = openChat(her).get();
        View card = card(chat, 0);
        assertEquals("给你分享了一个直播间：小红的直播间", ((TextView) card.findViewById(R.id.share_contentt)).getText().toString());
        // Only iconUrl1 is set: the first icon shows, the second keeps its space while hidden, and
        // the invitation cover is gone.
        assertEquals(View.VISIBLE, card.findViewById(R.id.share_icon_1).getVisibility());
        assertEquals(View.INVISIBLE, card.findViewById(R.id.share_icon_2).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.cover).getVisibility());
        // The look button enters the room, which finishes the chat screen.
        card.findViewById(R.id.chat_share_look).performClick();
        assertTrue(chat.isFinishing());
    }

    @Test
    public void officialLinkOpensTheWebPageAndInviteShowsTheCover() {
        // The type 2 message with linkUrl is the official one and lands at position 0; the type 1
        // invitation with masterId lands at position 1.
        receiveJson("{\"type\":2,\"message\":\"活动详情 https://example.org/a 欢迎参加\",\"linkUrl\":\"https://example.org/a\"}");
        receiveJson("{\"type\":1,\"message\":\"邀请你拜师\",\"masterId\":" + her.userId + "}");
        ChatActivity chat = openChat(her).get();

        TextView link = card(chat, 0).findViewById(R.id.share_contentt);
        Spanned text = (Spanned) link.getText();
        // The link text gets a ClickableSpan that covers exactly the URL inside the message.
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals("https://example.org/a", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
        // Clicking the span starts WebViewActivity from the chat with the fixed title 官方网站.
        spans[0].onClick(link);
        Intent web = shadowOf(chat).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("官方网站", web.getStringExtra("title"));

        View invite = card(chat, 1);
        // The invitation shows the cover and drops the icon container, the reverse of the room
        // share.
        assertEquals(View.VISIBLE, invite.findViewById(R.id.cover).getVisibility());
        assertEquals(View.GONE, invite.findViewById(R.id.share_icon_container).getVisibility());
        assertEquals("邀请你拜师", ((TextView) invite.findViewById(R.id.share_contentt)).getText().toString());
        // a tap on the invitation asks for the master's ID (IMPAY-07)
        invite.findViewById(R.id.cover).performClick();
        // The master-id dialog is held in StandardDialog's static mDialog; its input_id field
        // shows that the right dialog is up, and it shows her id as ID:<userId>.
        waitFor(() -> StandardDialog.mDialog != null && StandardDialog.mDialog.findViewById(R.id.input_id) != null);
        assertEquals("ID:" + her.userId, ((TextView) StandardDialog.mDialog.findViewById(R.id.user_id)).getText().toString());
    }
}
