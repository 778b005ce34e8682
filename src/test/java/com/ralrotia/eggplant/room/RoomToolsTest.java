/*
 * Checks the room's side tools from the room screen: the profile card and its report, the member
 * list and kicking a member out, following the owner, the share sheet, the owner's home broadcast
 * and the hidden debug panel. setUp signs up an owner and opens her room at the loopback backend;
 * each test then enters as a viewer or as the owner. Actions are clicks on the activity's views,
 * direct calls on it, or backend calls made as the owner. Results are waited for on the main
 * looper as dialogs, toasts or comment rows. Where the server's side matters, the test also
 * queries the backend for roles or the broadcast feed.
 */
package com.ralrotia.eggplant.room;

import static com.ralrotia.eggplant.room.RoomTestSupport.await;
import static com.ralrotia.eggplant.room.RoomTestSupport.dialogHas;
import static com.ralrotia.eggplant.room.RoomTestSupport.dialogText;
import static com.ralrotia.eggplant.room.RoomTestSupport.member;
import static com.ralrotia.eggplant.room.RoomTestSupport.tap;
import static com.ralrotia.eggplant.room.RoomTestSupport.toasts;
import static com.ralrotia.eggplant.room.RoomTestSupport.topDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.relation.RelationManager;
import com.ralrotia.eggplant.room.core.RoomHelper;
import com.ralrotia.eggplant.room.dialog.RoomDebugDialog;
import com.ralrotia.eggplant.share.ShareChannelDialog;
import com.ralrotia.ui.button.UIButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import bellenor.QzFeedsRecommend;
import bellenor.QzRoom;

// The profile card, the member list, following, sharing, the broadcast and the debug panel.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // UIButton decodes its missing background ids, which only the real BitmapFactory answers
public class RoomToolsTest {
    private UserInfo owner;
    private long roomId;

    @Before
    public void setUp() throws Exception {
        RoomTestSupport.startBackend();
        // Unlike the mic tests, no camera or audio permission is granted here, since none of these
        // tools goes live.
        RoomHelper.getInstance().setInRoom(false);
        owner = RoomTestSupport.signUp("红娘小美", 1);
        roomId = RoomTestSupport.openRoom(owner);
    }

    @After
    public void tearDown() {
        RoomTestSupport.cleanUp();
    }

    /** Picks the first reason of the complaint box on top and confirms it. */
    private static void complainWithFirstReason() {
        // The kick box uses the same complaint layout ids, so this helper also serves the kick
        // test.
        ViewGroup reasons = RoomTestSupport.topDialog().findViewById(R.id.room_dialog_complaint_reasons);
        // a reason is a tap button: it toggles on touch
        reasons.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        tap(R.id.room_dialog_complaint_ok_btn);
    }

    // ROOM-18
    @Test
    public void profileCardShowsTheMemberAndReportsHer() throws Exception {
        UserInfo me = RoomTestSupport.signUp("小明", 0);
        RoomActivity room = RoomTestSupport.enterAsViewer(me, roomId, owner);
        // The profile card is opened through the activity's nav handler with the owner's member
        // entry, not by tapping her avatar.
        room.onNavClickProfile(room.getRoomButler().roomInfo.owner);
        assertEquals("红娘小美", dialogText(R.id.room_dialog_profile_name));
        tap(R.id.room_dialog_profile_report);
        await("the complaint box", () -> dialogHas(R.id.room_dialog_complaint_reasons));
        complainWithFirstReason();
        await("the report sent", () -> toasts().contains("举报成功"));
    }

    // ROOM-19
    @Test
    public void ownerKicksAViewerOut() throws Exception {
        UserInfo viewer = RoomTestSupport.signUp("小李", 0);
        RoomActivity room = RoomTestSupport.enterAsOwner(owner);
        // enterAsOwner gives the activity no room, yet it reopens the room made in setUp, as the
        // matching id shows.
        assertEquals(roomId, room.getRoomButler().roomInfo.roomId);
        RoomTestSupport.joinRoom(viewer, roomId);
        await("the viewer", () -> room.getRoomButler().userList.get(viewer.userId) != null);

        room.findViewById(R.id.room_nav_num_btn).performClick();
        // Called only for its layout pass, so the list rows and their remove buttons exist before
        // the search below.
        RoomTestSupport.dialogTexts(topDialog());
        // Only visible remove buttons are clicked; hidden ones in other rows are skipped.
        for (View remove : RoomTestSupport.viewsWithId(topDialog().getWindow().getDecorView(), R.id.room_dialog_user_remove_btn)) {
            if (remove.getVisibility() == View.VISIBLE) {
                remove.performClick();
            }
        }
        // The kick box is the complaint dialog with its own title. Waiting on that title tells it
        // apart from a report box.
        await("the kick box", () -> "踢Ta出房间".equals(dialogText(R.id.room_dialog_complaint_title)));
        complainWithFirstReason();
        // the owner's own screen drops him when the room's notice comes
        await("the viewer out", () -> RoomTestSupport.shownComments(room).contains("小李被踢出房间"));
        assertNull(room.getRoomButler().userList.get(viewer.userId));
        assertFalse(RoomTestSupport.roles(owner, roomId).containsKey(viewer.userId));
    }

    // ROOM-19: the one kicked out leaves the room
    @Test
    public void kickedViewerHasToLeave() throws Exception {
        UserInfo me = RoomTestSupport.signUp("小李", 0);
        RoomActivity room = RoomTestSupport.enterAsViewer(me, roomId, owner);
        // The kick is sent straight to the backend as the owner (role 1) against this viewer (role
        // 0), so only the notice reaches his screen.
        RoomTestSupport.call("fcgi/qzroom/kickout", QzRoom.QZKickOutReq.newBuilder().setRoomID(roomId)
                .setUser(member(owner, 1).toProto()).setToUser(member(me, 0).toProto()).setReason("广告").build(),
                QzRoom.QZKickOutRsp.getDefaultInstance());
        await("the notice", () -> "你已被红娘踢出房间".equals(dialogText(R.id.room_dialog_confirm_title)));
        tap(R.id.room_dialog_confirm_ok_btn);
        // Confirming the kick notice finishes the room activity.
        assertTrue(room.isFinishing());
    }

    // ROOM-20
    @Test
    public void viewerFollowsTheOwner() throws Exception {
        UserInfo me = RoomTestSupport.signUp("小明", 0);
        RoomActivity room = RoomTestSupport.enterAsViewer(me, roomId, owner);
        room.findViewById(R.id.room_nav_follow_btn).performClick();
        await("followed", () -> RelationManager.getInstance().isFollowing(owner.userId));
        // The room's comment list shows the follow as a line naming both the follower and the
        // owner.
        await("the follow line", () -> RoomTestSupport.shownComments(room).contains("小明关注了红娘红娘小美"));
        assertTrue(toasts().contains("关注成功"));
    }

    // ROOM-21
    @Test
    public void shareButtonOpensTheShareSheet() throws Exception {
        UserInfo me = RoomTestSupport.signUp("小明", 0);
        RoomActivity room = RoomTestSupport.enterAsViewer(me, roomId, owner);
        room.findViewById(R.id.room_bottom_btn_share).performClick();
        // Checked at once: the share sheet is shown by the click itself.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareChannelDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    // ROOM-22
    @Test
    public void ownerTurnsTheBroadcastOnAndOff() throws Exception {
        RoomActivity room = RoomTestSupport.enterAsOwner(owner);
        UIButton broadcast = room.findViewById(R.id.room_role_broadcast_btn);
        assertEquals(View.VISIBLE, broadcast.getVisibility());
        broadcast.performClick();
        // Once broadcasting, the button shows the close label; the backend's home feed is then
        // checked to contain the room.
        await("on", () -> room.getString(R.string.cfg_room_broadcast_close).equals(broadcast.getText()));
        assertTrue(broadcasting(room.getRoomButler().roomInfo.roomId));
        broadcast.performClick();
        await("off", () -> room.getString(R.string.cfg_room_broadcast_open).equals(broadcast.getText()));
        assertFalse(broadcasting(room.getRoomButler().roomInfo.roomId));
    }

    private boolean broadcasting(long roomId) throws Exception {
        // Reads the broadcast feed through the home-feed query with the QZ_HOME_BROADCAST feed id.
        // It returns true as soon as any item's room id matches, and false for an empty feed.
        QzFeedsRecommend.QZFeedsRsp feeds = RoomTestSupport.call("fcgi/qzrecommend/queryhomefeeds",
                QzFeedsRecommend.QZFeedsReq.newBuilder().setUserID(owner.userId).setFeedID("QZ_HOME_BROADCAST").build(),
                QzFeedsRecommend.QZFeedsRsp.getDefaultInstance());
        for (QzFeedsRecommend.QZRecommendRoomItem item : feeds.getItemListList()) {
            if (item.getRoomDetail().getRoomInfo().getRoomID() == roomId) {
                return true;
            }
        }
        return false;
    }

    // ROOM-28
    @Test
    public void sixQuickTapsOnTheTopBarOpenTheDebugPanel() throws Exception {
        UserInfo me = RoomTestSupport.signUp("小明", 0);
        RoomActivity room = RoomTestSupport.enterAsViewer(me, roomId, owner);
        View bar = room.findViewById(R.id.room_navbar);
        // Under Robolectric this advances the emulated clock by five seconds instead of blocking.
        // The six taps then all fall at one instant, well after the room was entered.
        SystemClock.sleep(5000);
        for (int i = 0; i < 5; i++) {
            bar.performClick();
        }
        // Five taps in a row are not enough to open the panel; the sixth one opens it.
        assertFalse(ShadowDialog.getLatestDialog() instanceof RoomDebugDialog);
        bar.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof RoomDebugDialog);
    }
}
