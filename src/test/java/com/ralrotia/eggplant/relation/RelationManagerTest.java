package com.ralrotia.eggplant.relation;

import static com.ralrotia.eggplant.mineTab.MineTestSupport.newAccount;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.pointAtBackend;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.signIn;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.settle;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrotia.eggplant.mineTab.MineTestSupport;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.session.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

// MINE-17: the follow-relation service against the backend stand-in, and its local limits.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RelationManagerTest {
    /**
     * One shared instance for the whole process, which is why setUp resets it.
     */
    private final RelationManager relations = RelationManager.getInstance();
    private UserInfo me;
    private UserInfo other;

    /**
     * ok stays null until a callback fires; on failure it becomes false and the code and message
     * are kept for the assertions.
     */
    static class Result implements FollowApi.FollowCallback {
        /**
         * Volatile so that waitFor's polling sees the write from the callback.
         */
        volatile Boolean ok;
        int code;
        String message;

        @Override
        public void onSuccess() {
            ok = true;
        }

        @Override
        public void onFailure(int code, String message) {
            this.code = code;
            this.message = message;
            ok = false;
        }
    }

    @Before
    public void setUp() throws Exception {
        // The app has to point at the backend before newAccount makes its sign-in calls there.
        pointAtBackend();
        MineTestSupport.resetRelations();
        me = newAccount("me", 0, "广东", "深圳");
        other = newAccount("other", 1, "广东", "深圳");
        // Follows and fetches from here on act as this account.
        signIn(me);
    }

    /**
     * Blocks, pumping the looper, until the follow reports either way.
     */
    private Result follow(long uid) {
        Result result = new Result();
        relations.follow(uid, result);
        waitFor(() -> result.ok != null);
        return result;
    }

    private RelationManager.RelationType relationWith(long uid) {
        AtomicReference<RelationManager.RelationType> type = new AtomicReference<>();
        // Any error from the relation fetch fails the test, so a returned value always comes from
        // onRelation.
        relations.fetchRelation(uid, new FollowApi.RelationCallback() {
            @Override
            public void onRelation(RelationManager.RelationType relation) {
                type.set(relation);
            }

            @Override
            public void onError(int code, String message) {
                throw new AssertionError(message);
            }
        });
        waitFor(() -> type.get() != null);
        return type.get();
    }

    @Test
    public void followShowsInListsAndListenersHear() {
        List<String> heard = new ArrayList<>();
        // Records each list-refresh completion as a string, so the test can wait for all three and
        // check their outcomes.
        relations.addListener(new RelationManager.RelationListener() {
            @Override
            public void onRequestFollowingComplete(boolean success) {
                heard.add("following " + success);
            }

            @Override
            public void onRequestFollowerComplete(boolean success) {
                heard.add("follower " + success);
            }

            @Override
            public void onRequestFriendsComplete(boolean success) {
                heard.add("friends " + success);
            }
        });

        assertTrue(follow(other.userId).ok);
        // One successful follow is expected to refresh all three lists, each reported once.
        waitFor(() -> heard.size() == 3);
        assertTrue(heard.contains("following true"));
        waitFor(() -> relations.hasFollowing(other.userId));
        assertEquals(RelationManager.RelationType.FOLLOWING, relationWith(other.userId));

        // the other side sees a follower, and a follow back makes friends
        signIn(other);
        // signIn swaps the user but not the cache, so the first account's followings are dropped
        // before acting as the other account.
        relations.clearFollowings();
        assertTrue(follow(me.userId).ok);
        // Following back makes the follow mutual, so the first account shows up as a friend and as
        // a follower.
        waitFor(() -> relations.hasFriend(me.userId));
        waitFor(() -> relations.hasFollower(me.userId));
        assertEquals(RelationManager.RelationType.FRIEND, relationWith(me.userId));
        // The local cache gives the same answer as the server.
        assertEquals(RelationManager.RelationType.FRIEND, relations.getRelationType(me.userId));
    }

    @Test
    public void unfollowRemovesTheUserHereAndOnTheServer() {
        assertTrue(follow(other.userId).ok);
        waitFor(() -> relations.hasFollowing(other.userId));
        // Lets the list refreshes started by the follow arrive first, so the check after the
        // unfollow sees only the unfollow's effect.
        settle();
        Result result = new Result();
        // Takes the acting uid and an array of targets; the target is expected to be gone both
        // from the local list and on the server.
        FollowApi.unfollowUsers(me.userId, new long[]{other.userId}, result);
        waitFor(() -> result.ok != null);
        assertTrue(result.ok);
        assertFalse(relations.hasFollowing(other.userId));
        assertEquals(RelationManager.RelationType.NONE, relationWith(other.userId));
    }

    @Test
    public void followTheServerRefusesIsNotShownAsDone() {
        // A uid with no account, which the server refuses.
        long unknown = 987654321L;
        Result result = follow(unknown);
        assertFalse(result.ok);
        settle();
        // After the refusal has settled, the uid still has not been added to the local followings.
        assertFalse(relations.hasFollowing(unknown));
    }

    @Test
    public void sixthFollowWithinAMinuteIsRefusedLocally() {
        long now = System.currentTimeMillis();
        // Five follows stamped in the current minute fill the limit for a non-VIP, so the next
        // follow fails locally with code -1 and nothing reaches the server (the relation stays
        // NONE).
        for (int i = 0; i < 5; i++) {
            relations.followTimestamps.add(now);
        }
        Result result = follow(other.userId);
        assertFalse(result.ok);
        assertEquals(-1, result.code);
        assertEquals("关注失败，操作太快啦，请稍后再试", result.message);
        assertEquals(RelationManager.RelationType.NONE, relationWith(other.userId));

        // a minute-old follow no longer counts, and VIPs have 10 a minute
        relations.followTimestamps.set(0, now - 61000);
        UserManager.getInstance().userInfo.vip = true;
        relations.followTimestamps.add(now);
        assertTrue(follow(other.userId).ok);
    }

    @Test
    public void followCapCountsTheLocalFollowings() {
        // 500 local followings reach the cap for a non-VIP; with VIP status set, the cap no longer
        // counts as reached.
        for (int i = 0; i < 500; i++) {
            relations.addFollowingId(1_000_000 + i);
        }
        Result result = follow(other.userId);
        assertFalse(result.ok);
        assertEquals("关注失败，达到关注上限", result.message);
        UserManager.getInstance().userInfo.vip = true;
        assertFalse(relations.isFollowLimitReached());
    }

    @Test
    public void relationRules() {
        // asking about oneself needs no request
        assertEquals(RelationManager.RelationType.NONE, relationWith(me.userId));
        // Relation number 2 maps to FOLLOWER and 0 maps to NONE.
        assertEquals(RelationManager.RelationType.FOLLOWER, RelationManager.RelationType.fromRelation(2));
        assertEquals(RelationManager.RelationType.NONE, RelationManager.RelationType.fromRelation(0));
        // an unknown relation number falls back to FRIEND, as toRelationState does
        assertEquals(RelationManager.RelationType.FRIEND, RelationManager.RelationType.fromRelation(9));
        // A user who is only in the local follower list reads as FOLLOWER.
        relations.addFollower(new RelationUser(42));
        assertEquals(RelationManager.RelationType.FOLLOWER, relations.getRelationType(42));
        // the signed-in user counts as followed by himself only in isFollowing
        assertTrue(relations.isFollowing(me.userId));
        assertFalse(relations.hasFollowing(me.userId));
    }
}
