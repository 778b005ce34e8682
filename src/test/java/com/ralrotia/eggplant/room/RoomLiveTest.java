package com.ralrotia.eggplant.room;

import static com.ralrotia.eggplant.room.RoomTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.model.RoomItem;
import com.ralrotia.eggplant.model.RoomMember;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.relation.RelationManager;
import com.ralrotia.eggplant.room.core.RoomHelper;
import com.ralrotia.eggplant.room.dialog.UIDialog;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.ui.edittext.UIEditText;
import com.tencent.imsdk.ImTestHooks;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMTextElem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import bellenor.QzRoom;
import bellenor.QzRoomComm;

// In the room: media, leaving, chat, the mic, gifts and the owner's tools.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // UIButton decodes its missing background ids, which only the real BitmapFactory answers
public class RoomLiveTest {
    private UserInfo owner;

    @Before
    public void setUp() throws Exception {
        RoomTestSupport.startBackend();
        RoomHelper.getInstance().setInRoom(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        owner = RoomTestSupport.signUp("红娘小美", 1);
    }

    @After
    public void tearDown() {
        for (Dialog dialog : new ArrayList<>(ShadowDialog.getShownDialogs())) {
            dialog.dismiss();
        }
        RoomHelper.getInstance().setInRoom(false);
    }

    private static void signIn(UserInfo user) {
        UserManager.getInstance().userInfo = user;
        UserManager.getInstance().userId = user.userId;
    }

    /** The owner opens her room, as the room screen does when it gets no room. */
    private RoomActivity enterAsOwner(UserInfo... others) throws Exception {
        signIn(owner);
        RoomTestSupport.imSignIn(owner, others);
        RoomHelper.getInstance().setInRoom(true);
        RoomActivity room = Robolectric.buildActivity(RoomActivity.class, new Intent()).setup().get();
        await("the room", () -> room.getRoomButler().roomInfo != null && room.getRoomButler().roomInfo.roomId > 0);
        TIMManager.getInstance().getConversation(TIMConversationType.Group, room.getRoomButler().roomInfo.groupId);
        return room;
    }

    /** user joins the owner's open room through the room screen. */
    private RoomActivity enterAsViewer(UserInfo user, long roomId, UserInfo... others) throws Exception {
        signIn(user);
        RoomTestSupport.imSignIn(user, others);
        RoomHelper.getInstance().setInRoom(true);
        Intent intent = new Intent().putExtra("roomItem", (android.os.Parcelable) new RoomItem(roomId)).putExtra("source", 1);
        RoomActivity room = Robolectric.buildActivity(RoomActivity.class, intent).setup().get();
        await("the members", () -> room.getRoomButler().roomInfo.owner != null && room.getRoomButler().userList.size() >= 2);
        TIMManager.getInstance().getConversation(TIMConversationType.Group, room.getRoomButler().roomInfo.groupId);
        return room;
    }

    private static RoomMember member(UserInfo user, int role) {
        return new RoomMember(role, user);
    }

    private static UIDialog topDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return (UIDialog) dialog;
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (android.widget.Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            if (toast.getView() != null) {
                TextView text = toast.getView().findViewById(R.id.toast_content_text);
                texts.add(text != null ? text.getText().toString() : "");
            } else {
                texts.add(ShadowToast.getTextOfLatestToast());
            }
        }
        return texts;
    }

    // ROOM-05
    @Test
    public void ownerPublishesAndSeatedGuestsVideoIsShownAndMixed() throws Exception {
        UserInfo guest = RoomTestSupport.signUp("嘉宾小红", 1);
        RoomActivity room = enterAsOwner();
        String gid = room.getRoomButler().roomInfo.groupId;
        await("the owner's own camera", () -> room.getVideoAreaLayout().getVideoView(owner.userId) != null);

        RoomTestSupport.roomEvent(gid, "enter", member(guest, 0), null);
        RoomTestSupport.roomEvent(gid, "push up", member(guest, 0), null);
        await("the guest seated", () -> room.getRoomButler().roomInfo.hasRight());

        RoomTrtcListener sdk = new RoomTrtcListener(room);
        sdk.onUserVideoAvailable(String.valueOf(guest.userId), true);
        assertNotNull(room.getVideoAreaLayout().getVideoView(guest.userId));
        assertEquals(1, room.getVideoStreamCount());
        sdk.onUserVideoAvailable(String.valueOf(guest.userId), false);
        assertEquals(0, room.getVideoStreamCount());
    }

    // ROOM-06
    @Test
    public void ownerLeavesHerRoomAndItCloses() throws Exception {
        RoomActivity room = enterAsOwner();
        long roomId = room.getRoomButler().roomInfo.roomId;
        room.onBackPressed();
        UIDialog ask = topDialog();
        assertEquals("你确定要离开房间吗？", dialogText(ask, R.id.room_dialog_confirm_title));
        ask.findViewById(R.id.room_dialog_confirm_cancel_btn).performClick();

        assertTrue(room.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(room).getResultCode());
        assertEquals(roomId, shadowOf(room).getResultIntent().getLongExtra("roomId", 0));
        assertFalse(RoomHelper.getInstance().isInRoom());
        UserInfo late = RoomTestSupport.signUp("晚到的人", 0);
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
        RoomActivity room = enterAsViewer(me, roomId, owner);
        UIEditText input = room.findViewById(R.id.room_bottom_edittext);
        input.setText("大家好");
        input.onEditorAction(0);
        await("my line", () -> RoomTestSupport.shownComments(room).contains("大家好"));
        assertEquals("", input.getText().toString());

        ImTestHooks.sendToGroup(String.valueOf(owner.userId), room.getRoomButler().roomInfo.groupId, text("欢迎小明"));
        await("her line", () -> RoomTestSupport.shownComments(room).contains("欢迎小明"));
        assertFalse(RelationManager.getInstance().isFollowing(owner.userId));
    }

    private static TIMTextElem text(String s) {
        TIMTextElem elem = new TIMTextElem();
        elem.setText(s);
        return elem;
    }
}
