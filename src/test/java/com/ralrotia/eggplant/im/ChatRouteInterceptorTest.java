/*
 * Checks how the "chat" route turns its parameters into the DMChatInfo passed to ChatActivity. The
 * user can be given either by id, which fetches the user from the backend, or by a UserInfo
 * object. openedChat waits until the host is asked to start a screen, checks that it is
 * ChatActivity and returns the chatInfo extra. The chat type is COMMON for a plain fetched user,
 * GREET with FOLLOWING after following her, and OFFICIAL for user id 10000. A UserInfo without a
 * nickname, or a route with no user, opens nothing.
 */
package com.ralrotia.eggplant.im;

import static com.ralrotia.eggplant.mineTab.MineTestSupport.newAccount;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.pointAtBackend;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.settle;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.signIn;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.relation.FollowApi;
import com.ralrotia.eggplant.relation.RelationManager;
import com.ralrotia.route.DMRouter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ChatRouteInterceptorTest {
    private UserInfo me;
    private UserInfo her;
    private Activity caller;

    @Before
    public void setUp() throws Exception {
        pointAtBackend();
        me = newAccount("我", 0, "广东", "深圳");
        her = newAccount("小红", 1, "广东", "广州");
        signIn(me);
        caller = Robolectric.buildActivity(Activity.class).setup().get();
        AppContextHolder.setCurrentActivity(caller);
    }

    /**
     * Waits with peek, which leaves the intent in place, because the route may fetch the user
     * before starting the screen. getNextStartedActivity then takes the intent.
     */
    private DMChatInfo openedChat() {
        waitFor(() -> shadowOf(caller).peekNextStartedActivity() != null);
        Intent started = shadowOf(caller).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), started.getComponent().getClassName());
        return (DMChatInfo) started.getSerializableExtra("chatInfo");
    }

    // IMPAY-04: the "chat" route with a user id fetches the user and opens the chat with both sides.
    @Test
    public void chatRouteWithUserIdOpensChatWithFetchedUser() {
        // The user id is passed as a string. fromType 5 must come back as enterFrom.
        DMRouter.getInstance().build("chat").withValue("userId", String.valueOf(her.userId)).withValue("fromType", 5).jump();
        DMChatInfo chat = openedChat();
        assertEquals(her.userId, chat.targetId);
        assertEquals("小红", chat.targetName);
        // The chat's id is the peer's user id as a string.
        assertEquals(String.valueOf(her.userId), chat.getId());
        assertEquals(me.userId, chat.selfId);
        assertEquals(5, chat.enterFrom);
        assertEquals(DMChatInfo.ChatType.COMMON, chat.chatType);
    }

    @Test
    public void followedUserIsAGreetChatAndOfficialSkipsTheRelation() {
        AtomicReference<Boolean> followed = new AtomicReference<>();
        // Follows her first and waits for either callback. Only the resulting chat fields are
        // checked, not whether the follow succeeded.
        RelationManager.getInstance().follow(her.userId, new FollowApi.FollowCallback() {
            @Override
            public void onSuccess() {
                followed.set(true);
            }

            @Override
            public void onFailure(int code, String msg) {
                followed.set(false);
            }
        });
        waitFor(() -> followed.get() != null);
        // The user goes in as a Parcelable object instead of an id, so no fetch is needed before
        // the chat opens.
        DMRouter.getInstance().build("chat").withObject("userInfo", (android.os.Parcelable) her).jump();
        DMChatInfo chat = openedChat();
        assertEquals(DMChatInfo.ChatType.GREET, chat.chatType);
        assertEquals(RelationManager.RelationType.FOLLOWING, chat.relationType);

        UserInfo official = new UserInfo();
        // Id 10000 with a nickname gives the OFFICIAL type. Only chatType is checked for it.
        official.userId = 10000;
        official.nickName = "官方";
        DMRouter.getInstance().build("chat").withObject("userInfo", (android.os.Parcelable) official).jump();
        assertEquals(DMChatInfo.ChatType.OFFICIAL, openedChat().chatType);
    }

    @Test
    public void userWithoutIdOrNameOpensNothing() {
        UserInfo nameless = new UserInfo();
        // This user has an id but no nickname.
        nameless.userId = her.userId;
        DMRouter.getInstance().build("chat").withObject("userInfo", (android.os.Parcelable) nameless).jump();
        // A route with no user at all.
        DMRouter.getInstance().build("chat").jump();
        // Lets pending work finish, so a start that happened late would still be caught by the
        // null check.
        settle();
        assertNull(shadowOf(caller).getNextStartedActivity());
    }
}
