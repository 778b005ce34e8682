/*
 * Drives the ways into a room under Robolectric. Before every test, setUp starts the test backend,
 * clears the shared in-room flag, grants camera and audio permissions, and builds a plain host
 * Activity that signIn makes the current activity. Entry flows are observed by polling the host's
 * shadow for the next activity started for result. The RoomActivity is then built from that
 * intent, and its RoomButler is polled until the backend's room state arrives. Other tests cover
 * the refusal paths, the invite prompt, the contract gate stored in the ROOM_STORE_KEY
 * preferences, and the member description helper.
 */
package com.ralrotia.eggplant.room;

import static com.ralrotia.eggplant.room.RoomTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.commonUI.EMContractActivity;
import com.ralrotia.eggplant.model.RoomItem;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.room.core.RoomHelper;
import com.ralrotia.eggplant.recruit.RecruitActivity;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.route.DMRouter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

// Getting into a room: one's own (ROOM-01) and someone else's (ROOM-03).
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // UIButton decodes its missing background ids, which only the real BitmapFactory answers
public class RoomEntryTest {
    /**
     * Static because the static signIn helper needs it; setUp replaces it before every test, so no
     * activity carries over between tests.
     */
    private static Activity host;

    @Before
    public void setUp() throws Exception {
        RoomTestSupport.startBackend();
        // RoomHelper is a singleton, so a flag left set by an earlier test would make
        // enterRoomById refuse entry, as secondRoomIsRefusedWhileInOne shows.
        RoomHelper.getInstance().setInRoom(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // setup() takes the activity through create, start and resume, so it can start other
        // screens and host dialogs.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Cleared again afterwards because several tests set the flag directly or by entering a
        // room.
        RoomHelper.getInstance().setInRoom(false);
    }

    /**
     * Signs in on both the app session and the IM side, then makes the host the current activity,
     * so code that reads AppContextHolder, such as a DMRouter jump, starts its screens from the
     * host.
     */
    private static void signIn(UserInfo user) throws InterruptedException {
        RoomTestSupport.signIn(user);
        RoomTestSupport.imSignIn(user);
        AppContextHolder.setCurrentActivity(host);
    }

    /**
     * The one-element array lets the lambda keep the intent it polled. Reading it takes the entry
     * off the shadow's queue, so a later call sees only newer starts. The target must be
     * RoomActivity with request code 4097, and the wrapper is returned so callers can read the
     * intent and its extras.
     */
    private ShadowActivity.IntentForResult awaitRoomScreen() throws InterruptedException {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        await("the room screen", () -> (started[0] = shadowOf(host).getNextStartedActivityForResult()) != null);
        assertEquals(RoomActivity.class.getName(), started[0].intent.getComponent().getClassName());
        assertEquals(4097, started[0].requestCode);
        return started[0];
    }

    // ROOM-01
    @Test
    public void matchmakerOpensHerOwnRoom() throws Exception {
        UserInfo me = RoomTestSupport.signUp("红娘小美", 1);
        signIn(me);
        boolean[] verified = {false};
        // Submits the real-name check, then repeats checkVerification until its callback reports
        // true; the boolean array carries that result out of the callback.
        UserManager.getInstance().updateVerification("王芳", "11010119900101123X");
        await("verified", () -> {
            UserManager.getInstance().checkVerification(v -> verified[0] = v);
            return verified[0];
        });
        // Marks the contract as signed so the flow does not stop at the contract screen; commit
        // writes synchronously, before enterRoomFlow reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("ROOM_STORE_KEY", Context.MODE_PRIVATE)
                .edit().putBoolean("SIGN_CONTRACT", true).commit();

        RoomHelper.getInstance().enterRoomFlow(host);
        Intent intent = awaitRoomScreen().intent;
        // Opening one's own room passes no roomItem extra, unlike joining by id, and the in-room
        // flag is already set once the screen has been started.
        assertNull(intent.getParcelableExtra("roomItem"));
        assertTrue(RoomHelper.getInstance().isInRoom());

        RoomActivity room = Robolectric.buildActivity(RoomActivity.class, intent).setup().get();
        RoomButler butler = room.getRoomButler();
        // roomInfo stays null, or its roomId non-positive, until the butler has stored the room
        // the backend created, so the poll waits for that.
        await("the room", () -> butler.roomInfo != null && butler.roomInfo.roomId > 0);
        assertEquals(me.userId, butler.roomInfo.owner.uid);
        // The owner's roomUser role is 1 here; the viewer test expects 0.
        assertEquals(1, butler.roomUser.role);
        assertNotNull(butler.roomInfo.groupId);
    }

    // ROOM-03
    @Test
    public void viewerJoinsSomeonesRoom() throws Exception {
        UserInfo owner = RoomTestSupport.signUp("红娘小丽", 1);
        // The owner's room is opened before the viewer signs in, so the host acts as the viewer
        // from then on.
        long roomId = RoomTestSupport.openRoom(owner);
        UserInfo me = RoomTestSupport.signUp("小明", 0);
        signIn(me);

        RoomHelper.getInstance().enterRoomById(host, roomId, 1);
        Intent intent = awaitRoomScreen().intent;
        assertEquals(roomId, ((RoomItem) intent.getParcelableExtra("roomItem")).roomId);

        RoomActivity room = Robolectric.buildActivity(RoomActivity.class, intent).setup().get();
        RoomButler butler = room.getRoomButler();
        // Waits for the member list to reach two entries, the owner and this viewer.
        await("the members", () -> butler.userList.size() == 2);
        assertEquals(owner.userId, butler.roomInfo.owner.uid);
        assertEquals(0, butler.roomUser.role);
        // The viewer's own entry notice appears among the room's shown comments.
        assertTrue(RoomTestSupport.shownComments(room).contains("小明 进入房间"));
    }

    // ROOM-01: without a passed face check the room is not opened
    @Test
    public void unverifiedMatchmakerCannotOpenARoom() throws Exception {
        // Verification is never submitted for this user, so even with the contract signed the flow
        // stops at the identity prompt.
        signIn(RoomTestSupport.signUp("红娘小兰", 1));
        RuntimeEnvironment.getApplication().getSharedPreferences("ROOM_STORE_KEY", Context.MODE_PRIVATE)
                .edit().putBoolean("SIGN_CONTRACT", true).commit();
        RoomHelper.getInstance().enterRoomFlow(host);
        await("the face-check prompt", () -> "根据相关法规，请先进行身份验证".equals(RoomTestSupport.dialogText(R.id.room_dialog_confirm_title)));
        RoomTestSupport.tap(R.id.room_dialog_confirm_ok_btn);
        // Runs pending work after the tap, so that the check for no started screen is not made too
        // early.
        RoomTestSupport.settle();
        assertNull(shadowOf(host).getNextStartedActivityForResult());
    }

    // ROOM-02
    @Test
    public void roomRouteJoinsByRoomId() throws Exception {
        UserInfo owner = RoomTestSupport.signUp("红娘小丽", 1);
        long roomId = RoomTestSupport.openRoom(owner);
        signIn(RoomTestSupport.signUp("小明", 0));
        // jump() returns true when the route resolves; roomId and source reach RoomActivity as the
        // roomItem and source extras.
        assertTrue(DMRouter.getInstance().build("room").withValue("roomId", roomId).withValue("source", 3).jump());
        ShadowActivity.IntentForResult started = awaitRoomScreen();
        assertEquals(roomId, ((RoomItem) started.intent.getParcelableExtra("roomItem")).roomId);
        assertEquals(3, started.intent.getIntExtra("source", 0));
    }

    // ROOM-02: only a recruited matchmaker may create a room through the route
    @Test
    public void roomRouteSendsANonMatchmakerToTheRecruitPage() throws Exception {
        signIn(RoomTestSupport.signUp("小芳", 1));
        // Asking the route to create a room as this user starts RecruitActivity with a plain
        // start, not for result, and no await is needed before reading it.
        DMRouter.getInstance().build("room").withValue("action", "create").jump();
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(RecruitActivity.class.getName(), started.getComponent().getClassName());
    }

    // ROOM-03: one room at a time
    @Test
    public void secondRoomIsRefusedWhileInOne() throws Exception {
        long roomId = RoomTestSupport.openRoom(RoomTestSupport.signUp("红娘小丽", 1));
        signIn(RoomTestSupport.signUp("小明", 0));
        // Forcing the flag stands for an open room; enterRoomById must then refuse with a toast
        // instead of starting the screen.
        RoomHelper.getInstance().setInRoom(true);
        RoomHelper.getInstance().enterRoomById(host, roomId, 1);
        RoomTestSupport.settle();
        assertNull(shadowOf(host).getNextStartedActivityForResult());
        assertTrue(RoomTestSupport.toasts().contains("已在房间"));
    }

    // ROOM-03: a room that is gone sends the viewer away
    @Test
    public void missingRoomSaysSoAndLeaves() throws Exception {
        signIn(RoomTestSupport.signUp("小明", 0));
        // The flag is set as the entry flow would set it before the screen starts.
        RoomHelper.getInstance().setInRoom(true);
        // The cast picks the Parcelable putExtra overload; loading this id fails, so the screen
        // shows its notice and the OK button finishes it.
        Intent intent = new Intent().putExtra("roomItem", (android.os.Parcelable) new RoomItem(987654321L));
        RoomActivity room = Robolectric.buildActivity(RoomActivity.class, intent).setup().get();
        await("the notice", () -> "房间不存在，请离开房间！".equals(RoomTestSupport.dialogText(R.id.room_dialog_confirm_title)));
        RoomTestSupport.tap(R.id.room_dialog_confirm_ok_btn);
        assertTrue(room.isFinishing());
    }

    // ROOM-04
    @Test
    public void invitePromptTakesTheViewerIn() throws Exception {
        UserInfo owner = RoomTestSupport.signUp("红娘小丽", 1);
        long roomId = RoomTestSupport.openRoom(owner);
        signIn(RoomTestSupport.signUp("小明", 0));
        // The invite dialog builds its title from the item's ownerInfo; tapping the right button
        // enters the room with source 3.
        RoomItem item = new RoomItem(roomId);
        item.ownerInfo = owner;
        RoomHelper.getInstance().showInvitePrompt(host, item);
        assertEquals("红娘红娘小丽邀请你来相亲", RoomTestSupport.dialogText(R.id.live_invite_title));
        RoomTestSupport.tap(R.id.live_invite_button_right);
        assertEquals(3, awaitRoomScreen().intent.getIntExtra("source", 0));
    }

    // ROOM-31
    @Test
    public void contractIsSignedOnceThenRemembered() throws Exception {
        android.content.SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("ROOM_STORE_KEY", Context.MODE_PRIVATE);
        // Starting from an unsigned contract, checkContract opens EMContractActivity and holds the
        // callback until the screen is confirmed.
        prefs.edit().putBoolean("SIGN_CONTRACT", false).commit();
        int[] signed = {0};
        RoomHelper.getInstance().checkContract(host, on -> signed[0]++);
        Intent contract = shadowOf(host).getNextStartedActivity();
        assertEquals(EMContractActivity.class.getName(), contract.getComponent().getClassName());
        assertEquals(0, signed[0]);

        EMContractActivity screen = Robolectric.buildActivity(EMContractActivity.class, contract).setup().get();
        // Runs pending work so the contract screen is ready before its button is clicked.
        RoomTestSupport.settle();
        screen.findViewById(R.id.contract_confirm_ok_btn).performClick();
        // Confirming calls the callback once and stores SIGN_CONTRACT as true.
        assertEquals(1, signed[0]);
        assertTrue(prefs.getBoolean("SIGN_CONTRACT", false));

        // With the flag stored, the callback runs at once and no screen is started, so the count
        // goes from 1 to 2.
        RoomHelper.getInstance().checkContract(host, on -> signed[0]++);
        assertEquals(2, signed[0]);
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    // ROOM-31
    @Test
    public void memberDescriptionJoinsWhatIsKnown() {
        UserInfo info = new UserInfo();
        info.setAge(25);
        info.height = 170;
        info.city = "杭州";
        // Age 25, height 170 and a city give three parts joined by the separator, the age carrying
        // its suffix.
        assertEquals("25岁|170|杭州", RoomHelper.getInstance().describeUser(info, "|"));
        // A zero height and an empty city are left out, so only the age remains, with no
        // separators.
        info.height = 0;
        info.city = "";
        assertEquals("25岁", RoomHelper.getInstance().describeUser(info, "|"));
    }

    // ROOM-01: the room screen without a signed-in user closes at once and frees the room flag
    @Test
    public void roomScreenWithoutAUserCloses() {
        // With no session user, RoomActivity finishes during create, and destroying it must leave
        // the in-room flag false.
        UserManager.getInstance().userInfo = null;
        try {
            org.robolectric.android.controller.ActivityController<RoomActivity> screen =
                    Robolectric.buildActivity(RoomActivity.class, new Intent()).create();
            assertTrue(screen.get().isFinishing());
            screen.destroy();
            assertTrue(!RoomHelper.getInstance().isInRoom());
        } finally {
            // the user manager outlives the test
            UserManager.getInstance().userInfo = new UserInfo();
        }
    }
}
