/*
 * Robolectric tests of a live room: a seated guest's video, the owner leaving and closing her
 * room, chat in both directions, IM group events, and notes meant for a single member. setUp
 * grants camera and audio permission and signs up the owner before any room is entered. Each test
 * builds its room through RoomTestSupport and then polls with await for effects that come back
 * through RPC or the IM SDK. line and note build the text and custom elements that the tests
 * inject with ImTestHooks.sendToGroup.
 */
package com.ralrotia.eggplant.room;

import static com.ralrotia.eggplant.room.RoomTestSupport.await;
import static com.ralrotia.eggplant.room.RoomTestSupport.member;
import static com.ralrotia.eggplant.room.RoomTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.relation.RelationManager;
import com.ralrotia.eggplant.room.core.RoomHelper;
import com.ralrotia.ui.edittext.UIEditText;
import com.tencent.imsdk.ImTestHooks;
import com.tencent.imsdk.TIMTextElem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import bellenor.QzRoom;
import bellenor.QzRoomComm;

// In the room: audio and video, leaving, chat and the room's IM events.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // UIButton decodes its missing background ids, which only the real BitmapFactory answers
public class RoomLiveTest {
    private UserInfo owner;

    @Before
    public void setUp() throws Exception {
        RoomTestSupport.startBackend();
        RoomHelper.getInstance().setInRoom(false);
        // Granted up front so the owner's camera and microphone can start without a permission
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        owner = RoomTestSupport.signUp("红娘小美", 1);
    }

    @After
    public void tearDown() {
        RoomTestSupport.cleanUp();
    }

    /**
     * Wraps a string in a text element, the form of a plain group chat line.
     */
    private static TIMTextElem line(String s) {
        TIMTextElem elem = new TIMTextElem();
        elem.setText(s);
        return elem;
    }

    // ROOM-05
    @Test
    public void ownerPublishesAndSeatedGuestsVideoIsShownAndMixed() throws Exception {
        UserInfo guest = RoomTestSupport.signUp("嘉宾小红", 1);
        RoomActivity room = RoomTestSupport.enterAsOwner(owner);
        RoomButler butler = room.getRoomButler();
        // On entering, the owner publishes her own camera, whose view is found under her userId.
        await("the owner's own camera", () -> room.getVideoAreaLayout().getVideoView(owner.userId) != null);

        RoomTestSupport.joinRoom(guest, butler.roomInfo.roomId);
        await("the guest", () -> butler.userList.get(guest.userId) != null);
        butler.requestPushUpLive(butler.userList.get(guest.userId), 0);
        // The guest asked for seat index 0 and is expected on the right seat.
        await("the guest seated", () -> butler.roomInfo.hasRight());

        RoomTrtcListener sdk = new RoomTrtcListener(room);
        sdk.onUserVideoAvailable(String.valueOf(guest.userId), true);
        assertNotNull(room.getVideoAreaLayout().getVideoView(guest.userId));
        // The stream count follows only the guest's video: 1 with it on and 0 once it is off,
        // although the owner's own camera is still showing.
        assertEquals(1, room.getVideoStreamCount());
        sdk.onUserVideoAvailable(String.valueOf(guest.userId), false);
        assertEquals(0, room.getVideoStreamCount());
    }

    // ROOM-06
    @Test
    public void ownerLeavesHerRoomAndItCloses() throws Exception {
        RoomActivity room = RoomTestSupport.enterAsOwner(owner);
        long roomId = room.getRoomButler().roomInfo.roomId;
        room.onBackPressed();
        assertEquals("你确定要离开房间吗？", RoomTestSupport.dialogText(R.id.room_dialog_confirm_title));
        RoomTestSupport.tap(R.id.room_dialog_confirm_cancel_btn);

        assertTrue(room.isFinishing());
        // The room finishes with RESULT_OK and returns its roomId to the caller.
        assertEquals(Activity.RESULT_OK, shadowOf(room).getResultCode());
        assertEquals(roomId, shadowOf(room).getResultIntent().getLongExtra("roomId", 0));
        assertFalse(RoomHelper.getInstance().isInRoom());
        UserInfo late = RoomTestSupport.signUp("晚到的人", 0);
        // The close reaches the backend asynchronously, so the check polls until enterroom for a
        // new user returns retCode 3; a checked exception is rethrown as AssertionError because
        // the lambda cannot throw it.
        await("the room closed", () -> {
            try {
                return RoomTestSupport.call("fcgi/qzroom/enterroom", QzRoom.QZEnterRoomReq.newBuilder().setRoomID(roomId)
                        .setUser(QzRoomComm.QZRoomUserInfo.newBuilder().setUserInfo(late.toQZUserInfo())).build(),
                        QzRoom.QZEnterRoomRsp.getDefaultInstance()).getRetCode() == 3;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    // ROOM-07
    @Test
    public void viewerChatsAndSeesTheOthersLines() throws Exception {
        long roomId = RoomTestSupport.openRoom(owner);
        UserInfo me = RoomTestSupport.signUp("小明", 0);
        RoomActivity room = RoomTestSupport.enterAsViewer(me, roomId, owner);
        UIEditText input = room.findViewById(R.id.room_bottom_edittext);
        input.setText("大家好");
        // The editor action sends the line, and the input is expected to be empty afterwards.
        input.onEditorAction(0);
        await("my line", () -> RoomTestSupport.shownComments(room).contains("大家好"));
        assertEquals("", input.getText().toString());

        // The owner's line arrives as a group message sent in her name, not through the viewer's
        // screen.
        ImTestHooks.sendToGroup(String.valueOf(owner.userId), room.getRoomButler().roomInfo.groupId, line("欢迎小明"));
        await("her line", () -> RoomTestSupport.shownComments(room).contains("欢迎小明"));
        // Chatting in the room does not make the viewer follow the owner.
        assertFalse(RelationManager.getInstance().isFollowing(owner.userId));
    }

    // ROOM-08
    @Test
    public void groupEventsUpdateTheRoom() throws Exception {
        UserInfo viewer = RoomTestSupport.signUp("小王", 0);
        RoomActivity room = RoomTestSupport.enterAsOwner(owner);
        RoomButler butler = room.getRoomButler();
        String gid = butler.roomInfo.groupId;

        RoomTestSupport.roomEvent(gid, "enter", member(viewer, 0), null);
        await("the newcomer", () -> butler.userList.get(viewer.userId) != null);
        assertTrue(RoomTestSupport.shownComments(room).contains("小王 进入房间"));

        // another room's events and repeated entries change nothing
        RoomTestSupport.roomEvent("@TGS#other", "exit", member(viewer, 0), null);
        RoomTestSupport.roomEvent(gid, "enter", member(viewer, 0), null);
        RoomTestSupport.settle();
        assertEquals(2, butler.userList.size());

        RoomTestSupport.roomEvent(gid, "exit", member(viewer, 0), null);
        await("the leaver gone", () -> butler.userList.get(viewer.userId) == null);

        // A destroy event from the owner raises an exit dialog, and its OK button finishes the
        // room.
        RoomTestSupport.roomEvent(gid, "destroy", member(owner, 1), null);
        await("the exit dialog", () -> "房间异常（4），请离开房间！".equals(RoomTestSupport.dialogText(R.id.room_dialog_confirm_title)));
        RoomTestSupport.tap(R.id.room_dialog_confirm_ok_btn);
        assertTrue(room.isFinishing());
    }

    // ROOM-08: "@@uid@@text" notes reach only the member they are for
    @Test
    public void notesForOneMemberShowOnlyForHer() throws Exception {
        UserInfo viewer = RoomTestSupport.signUp("小刚", 0);
        RoomActivity room = RoomTestSupport.enterAsOwner(owner, viewer);
        String gid = room.getRoomButler().roomInfo.groupId;
        RoomTestSupport.joinRoom(viewer, room.getRoomButler().roomInfo.roomId);
        await("the viewer", () -> room.getRoomButler().userList.get(viewer.userId) != null);

        // A note addressed to another uid must not show, while the one addressed to the owner
        // does.
        ImTestHooks.sendToGroup(String.valueOf(viewer.userId), gid, note("@@12345@@不是给你的"));
        ImTestHooks.sendToGroup(String.valueOf(viewer.userId), gid, note("@@" + owner.userId + "@@申请上麦，余额不足"));
        await("the note", () -> RoomTestSupport.shownComments(room).contains("申请上麦，余额不足"));
        // Checked only after the owner's note has shown; the other note was sent first, so it has
        // had its chance to appear.
        assertFalse(RoomTestSupport.shownComments(room).contains("不是给你的"));
    }

    private static com.tencent.imsdk.TIMCustomElem note(String s) {
        com.tencent.imsdk.TIMCustomElem elem = new com.tencent.imsdk.TIMCustomElem();
        elem.setData(s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return elem;
    }
}
