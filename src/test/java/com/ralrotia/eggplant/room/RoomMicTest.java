/*
 * Drives the room screen under Robolectric against the loopback backend to check each way onto and
 * off the mic. Each test first gets a new owner and her open room from setUp. It then enters as a
 * viewer or the owner through RoomTestSupport and starts a step by tapping a view, calling the
 * backend directly or calling the room butler. It idles the main looper until the expected dialog,
 * local role or toast appears. Most tests also read the role the backend keeps through roles(), so
 * the screen and the server are both checked. tearDown dismisses leftover dialogs and clears the
 * in-room flag.
 */
package com.ralrotia.eggplant.room;

import static com.ralrotia.eggplant.room.RoomTestSupport.await;
import static com.ralrotia.eggplant.room.RoomTestSupport.member;
import static com.ralrotia.eggplant.room.RoomTestSupport.tap;
import static com.ralrotia.eggplant.room.RoomTestSupport.toasts;
import static com.ralrotia.eggplant.room.RoomTestSupport.topDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.room.core.RoomHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import backend.Backend;
import bellenor.QzRoom;

// Going on and off the mic: applying, invitations, being put up, leaving and the free seat.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // UIButton decodes its missing background ids, which only the real BitmapFactory answers
public class RoomMicTest {
    private UserInfo owner;
    private long roomId;

    @Before
    public void setUp() throws Exception {
        // The backend is started for every test and its URL is put into the server.url property
        // before any call goes out, so signUp and openRoom below already reach it.
        RoomTestSupport.startBackend();
        // Cleared before any screen opens; enterAsViewer and enterAsOwner set it to true again,
        // and cleanUp clears it after the test.
        RoomHelper.getInstance().setInRoom(false);
        // Both permissions are granted up front, so the going-live tests that wait for the preview
        // and the camera view get no permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Gender 1 is the one these tests use for women and 0 for men, as the test names show.
        owner = RoomTestSupport.signUp("红娘小美", 1);
        roomId = RoomTestSupport.openRoom(owner);
    }

    @After
    public void tearDown() {
        RoomTestSupport.cleanUp();
    }

    /** A guest with the profile the mic asks for (avatar, height, income, home town). */
    private static UserInfo guest(String nick, int gender) throws Exception {
        // On top of the avatar, height and city that signUp already sent to the backend, income
        // and homeCity are set on the returned object only.
        UserInfo user = RoomTestSupport.signUp(nick, gender);
        user.income = "10000";
        user.homeCity = "杭州";
        return user;
    }

    private static void tapLiveButton(RoomActivity room) {
        // The same button applies, leaves the mic or grabs the free seat; which of these it does
        // depends on the user's gender, role and free-seat state, as the tests below show.
        room.findViewById(R.id.room_component_live_btn_btn).performClick();
    }

    // ROOM-09
    @Test
    public void manAppliesAfterTheChecksAndWaits() throws Exception {
        // A woman is put on the mic at the backend before the man enters. The low-balance test
        // uses the same setup, so only the deposit differs between the two.
        RoomTestSupport.seat(owner, guest("小美", 1), roomId);
        UserInfo me = guest("小明", 0);
        // 100 coins covers the 20-coin price that the prompt quotes. The next test makes no
        // deposit and gets the low-balance prompt instead.
        Backend.get().rooms.deposit(me.userId, 100);
        RoomActivity room = RoomTestSupport.enterAsViewer(me, roomId, owner);
        tapLiveButton(room);
        await("the price prompt", () -> RoomTestSupport.dialogHas(R.id.room_dialog_confirm_with_check_ok_btn));
        assertTrue(RoomTestSupport.dialogText(R.id.room_dialog_confirm_with_check_title).contains("20金币"));
        tap(R.id.room_dialog_confirm_with_check_ok_btn);
        await("the waiting list", () -> room.getRoomButler().roomUser.role == 4);
        assertTrue(toasts().contains("申请上麦成功"));
        assertEquals(Integer.valueOf(4), RoomTestSupport.roles(owner, roomId).get(me.userId));
    }

    // ROOM-09: a man who cannot pay the mic is told so and the owner hears why
    @Test
    public void lowBalanceStopsTheApplication() throws Exception {
        RoomTestSupport.seat(owner, guest("小美", 1), roomId);
        UserInfo me = guest("小刚", 0);
        RoomActivity room = RoomTestSupport.enterAsViewer(me, roomId, owner);
        tapLiveButton(room);
        await("the low-balance prompt", () -> RoomTestSupport.dialogText(R.id.room_dialog_confirm_title).startsWith("申请上麦需保证账户余额至少20金币"));
        // The test checks that something did not happen, so settle gives queued answers time to
        // arrive before it asserts. Without it, role 0 could simply mean the application had not
        // come back yet.
        RoomTestSupport.settle();
        assertEquals(0, room.getRoomButler().roomUser.role);
    }

    // ROOM-10
    @Test
    public void ownerInvitesAViewer() throws Exception {
        UserInfo viewer = RoomTestSupport.signUp("小李", 0);
        RoomActivity room = RoomTestSupport.enterAsOwner(owner);
        RoomTestSupport.joinRoom(viewer, roomId);
        // The viewer joins at the backend, not through a screen. The owner's butler learns of him
        // only from the room's notice, so the test waits for him to appear in userList.
        await("the viewer", () -> room.getRoomButler().userList.get(viewer.userId) != null);

        room.findViewById(R.id.room_role_invite_btn).performClick();
        // The invite dialog lists the room's viewers; dialogTexts lays it out so its list rows
        // exist before tap looks for the invite button.
        assertTrue(RoomTestSupport.dialogTexts(topDialog()).contains("小李"));
        tap(R.id.room_stage_list_invite_button);
        await("the invitation sent", () -> toasts().contains("已经发出上麦邀请"));
    }

    // ROOM-11
    @Test
    public void invitedWomanAgreesAndJoinsTheWaitingList() throws Exception {
        UserInfo me = guest("小红", 1);
        RoomActivity room = RoomTestSupport.enterAsViewer(me, roomId, owner);
        // The invitation is sent straight to the backend as the owner (member role 1) naming this
        // viewer (role 0); only the notice that follows reaches the screen.
        RoomTestSupport.call("fcgi/qzroom/invitemembers", QzRoom.QZInviteLiveReq.newBuilder().setRoomID(roomId)
                .setUser(member(owner, 1).toProto()).addUsers(member(me, 0).toProto()).build(),
                QzRoom.QZInviteLiveRsp.getDefaultInstance());
        await("the invitation", () -> "红娘邀请你上麦，是否同意？".equals(RoomTestSupport.dialogText(R.id.room_dialog_confirm_title)));
        tap(R.id.room_dialog_confirm_ok_btn);
        await("the waiting list", () -> room.getRoomButler().roomUser.role == 4);
        assertTrue(toasts().contains("已进入上麦列表"));
    }

    // ROOM-12
    @Test
    public void pushedUpWomanGoesLive() throws Exception {
        UserInfo me = guest("小芳", 1);
        RoomActivity room = RoomTestSupport.enterAsViewer(me, roomId, owner);
        RoomTestSupport.pushUp(owner, me, roomId);
        await("the ask", () -> "红娘要抱你上麦，去准备一下吗？".equals(RoomTestSupport.dialogText(R.id.room_dialog_confirm_title)));
        tap(R.id.room_dialog_confirm_ok_btn);
        await("the preview", () -> RoomTestSupport.dialogHas(R.id.room_dialog_live_preview_ok));
        tap(R.id.room_dialog_live_preview_ok);
        // A video view keyed by her uid means her camera is on; she then holds role 3 and the
        // right seat.
        await("her camera on", () -> room.getVideoAreaLayout().getVideoView(me.userId) != null);
        assertEquals(3, room.getRoomButler().roomUser.role);
        assertEquals(me.userId, room.getRoomButler().roomInfo.right.uid);
        assertEquals(Integer.valueOf(3), RoomTestSupport.roles(owner, roomId).get(me.userId));
    }

    // A pushed-up man sends the mic price read on entry, without a balance check of his own
    @Test
    public void pushedUpManGoesLive() throws Exception {
        UserInfo me = guest("小军", 0);
        Backend.get().rooms.deposit(me.userId, 100);
        RoomActivity room = RoomTestSupport.enterAsViewer(me, roomId, owner);
        // Settling before the push lets the entry answers, the mic price among them, arrive first;
        // per the comment above, the man's request uses that price.
        RoomTestSupport.settle();
        RoomTestSupport.pushUp(owner, me, roomId);
        await("the ask", () -> RoomTestSupport.dialogHas(R.id.room_dialog_confirm_ok_btn));
        tap(R.id.room_dialog_confirm_ok_btn);
        await("the preview", () -> RoomTestSupport.dialogHas(R.id.room_dialog_live_preview_ok));
        tap(R.id.room_dialog_live_preview_ok);
        // A man put up ends in role 2, where the woman in the previous test ends in role 3.
        await("seated", () -> room.getRoomButler().roomUser.role == 2);
        assertEquals(Integer.valueOf(2), RoomTestSupport.roles(owner, roomId).get(me.userId));
    }

    // ROOM-13
    @Test
    public void seatedWomanLeavesTheMic() throws Exception {
        UserInfo me = guest("小丽", 1);
        RoomActivity room = RoomTestSupport.enterAsViewer(me, roomId, owner);
        RoomTestSupport.pushUp(owner, me, roomId);
        await("the ask", () -> RoomTestSupport.dialogHas(R.id.room_dialog_confirm_ok_btn));
        tap(R.id.room_dialog_confirm_ok_btn);
        // Unlike the previous test, this one waits for role 3 right after the ask and does not tap
        // the preview.
        await("seated", () -> room.getRoomButler().roomUser.role == 3);

        tapLiveButton(room);
        // Checked without waiting: the leave-mic confirmation is shown by the click itself.
        assertEquals("你确定要下麦吗？", RoomTestSupport.dialogText(R.id.room_dialog_confirm_title));
        tap(R.id.room_dialog_confirm_ok_btn);
        await("off the mic", () -> room.getRoomButler().roomUser.role == 0);
        assertTrue(toasts().contains("已下麦"));
        assertEquals(Integer.valueOf(0), RoomTestSupport.roles(owner, roomId).get(me.userId));
    }

    // ROOM-14
    @Test
    public void manGrabsTheFreeSeatUntilItsTimeIsUp() throws Exception {
        UserInfo me = guest("小伟", 0);
        RoomActivity room = RoomTestSupport.enterAsViewer(me, roomId, owner);
        // A new viewer's live button shows the free-seat label, so the tap below grabs the free
        // seat rather than applying.
        assertEquals(room.getString(R.string.cfg_room_live_btn_title_free),
                ((com.ralrotia.ui.button.UIButton) room.findViewById(R.id.room_component_live_btn_btn)).getText());
        tapLiveButton(room);
        // The free seat puts the man on the left seat, so hasLeft turns true and his role becomes
        // 2.
        await("seated for free", () -> room.getRoomButler().roomInfo.hasLeft());
        assertEquals(2, room.getRoomButler().roomUser.role);
        assertTrue(toasts().contains("小伟成功抢到免费上麦机会，有效时间15分钟。"));

        // The butler's time-up handler is called directly instead of waiting out the 15 minutes
        // the toast announces.
        room.getRoomButler().autoApplyFreeDown();
        await("time up", () -> RoomTestSupport.dialogText(R.id.room_dialog_confirm_title).startsWith("免费上麦时间已用尽，您已自动下麦"));
        assertEquals(0, room.getRoomButler().roomUser.role);
        assertEquals(Integer.valueOf(0), RoomTestSupport.roles(owner, roomId).get(me.userId));
    }
}
