/*
 * Checks that the greeting screen lists the conversation items handed to it in its intent, shows
 * each row's sender line, time and unread marker, fills in a user for an item that has none, and
 * opens a chat when a row is tapped. The test points at the backend, creates two accounts and
 * signs one in before building the activity. It then lays out the RecyclerView by hand so that
 * rows exist, and polls until the tap has recorded a started activity.
 */
package com.ralrotia.eggplant.im.custome.greet;

import static com.ralrotia.eggplant.mineTab.MineTestSupport.newAccount;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.pointAtBackend;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.signIn;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.im.ChatActivity;
import com.ralrotia.eggplant.im.ConversationItem;
import com.ralrotia.eggplant.im.DMChatInfo;
import com.ralrotia.eggplant.model.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // UIButton decodes its missing background ids, which only the real BitmapFactory answers
public class GreetActivityTest {

    // IMPAY-08: the greeting list shows each greeting, and a tap opens the chat as a greeting chat.
    @Test
    public void greetingsListedAndTapOpensTheChat() throws Exception {
        pointAtBackend();
        UserInfo me = newAccount("我", 0, "广东", "深圳");
        UserInfo her = newAccount("小红", 1, "广东", "广州");
        signIn(me);
        ConversationItem withUser = new ConversationItem();
        withUser.identifier = String.valueOf(her.userId);
        withUser.title = "小红向你打了招呼";
        withUser.userInfo = her;
        // Stamped with the current time so that the row's time label is expected to read 刚刚.
        withUser.timestamp = System.currentTimeMillis();
        // A non-zero unread count is what the first row's visible indicator is checked against;
        // the second item leaves it unset and its indicator is expected to be gone.
        withUser.unreadCount = 2;
        // This item has no userInfo and no timestamp, only a numeric identifier, from which the
        // activity is expected to build a user with id 424242.
        ConversationItem bare = new ConversationItem();
        bare.identifier = "424242";
        bare.title = "有人向你打了招呼";
        ArrayList<ConversationItem> items = new ArrayList<>();
        items.add(withUser);
        items.add(bare);

        // ArrayList is Serializable, so the whole list travels as one extra under the key the
        // activity reads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GreetActivity.class).putExtra("INTENT_DATA_KEY", items);
        GreetActivity greet = Robolectric.buildActivity(GreetActivity.class, intent).setup().get();
        // Registered as the current activity for code that looks it up through AppContextHolder
        // rather than taking a context.
        AppContextHolder.setCurrentActivity(greet);
        RecyclerView list = greet.findViewById(R.id.activity_greet_recycler_view);
        // RecyclerView adds its row views only during layout, so the list is measured and laid out
        // at a fixed 1080 by 1920 before its children are counted.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        assertEquals(2, list.getChildCount());
        View first = list.getChildAt(0);
        assertEquals("小红向你打了招呼", ((TextView) first.findViewById(R.id.talk_greet_from)).getText().toString());
        assertEquals("刚刚", ((TextView) first.findViewById(R.id.talk_greet_time)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.talk_greet_indicator).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.talk_greet_indicator).getVisibility());
        // an item without a user gets one from its identifier
        assertEquals(424242L, bare.userInfo.userId);

        first.performClick();
        // The chat may be started later, so the test polls with peek, which leaves the intent in
        // place for getNextStartedActivity to take.
        waitFor(() -> shadowOf(greet).peekNextStartedActivity() != null);
        Intent chat = shadowOf(greet).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        DMChatInfo info = (DMChatInfo) chat.getSerializableExtra("chatInfo");
        assertEquals(her.userId, info.targetId);
        assertEquals(2, info.enterFrom);
    }
}
