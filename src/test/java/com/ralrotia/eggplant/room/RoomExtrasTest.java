/*
 * Robolectric tests that drive a real RoomActivity against the in-process Backend and the IM SDK.
 * setUp starts the backend, clears the in-room flag and signs up a fresh owner before every test,
 * and tearDown resets everything through RoomTestSupport.cleanUp. Most checks poll with await,
 * because RPC replies, IM messages and dialogs arrive after the triggering call returns. seatBoth
 * is shared by the game and survey tests: it fills both seats of the owner's room and reports
 * video on for both guests.
 */
package com.ralrotia.eggplant.room;

import static com.ralrotia.eggplant.room.RoomTestSupport.await;
import static com.ralrotia.eggplant.room.RoomTestSupport.dialogHas;
import static com.ralrotia.eggplant.room.RoomTestSupport.dialogText;
import static com.ralrotia.eggplant.room.RoomTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;

import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.room.core.RoomHelper;
import com.ralrotia.eggplant.room.dialog.WxGroupGuideDialog;
import com.ralrotia.eggplant.room.game.GamePanelView;
import com.ralrotia.eggplant.room.report.RoomReportParams;
import com.ralrotia.rpc.RpcError;
import com.ralrotia.rpc.RpcManager;
import com.ralrotia.rpc.RpcRequest;
import com.ralrotia.rpc.RpcResponse;
import com.ralrotia.rpc.TaskListener;
import com.ralrotia.ui.button.UIButton;
import com.ralrotia.boot.config.BootConfig;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import backend.Backend;
import bellenor.QzRoom;

// The ice-breaker game, the survey, the WeChat guide, the room ack, the owner's prompt, the
// analytics and the network alert.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // UIButton decodes its missing background ids, which only the real BitmapFactory answers
public class RoomExtrasTest {
    /**
     * Signed up again before each test with the same second signUp argument the woman guests use,
     * and entered or opened as the room owner in every test.
     */
    private UserInfo owner;

    @Before
    public void setUp() throws Exception {
        RoomTestSupport.startBackend();
        // The in-room flag lives in a process-wide singleton, so a test that ended inside a room
        // would otherwise leave it set for the next one.
        RoomHelper.getInstance().setInRoom(false);
        owner = RoomTestSupport.signUp("红娘小美", 1);
    }

    @After
    public void tearDown() {
        // Runs after every test, passed or failed, so backend data, dialogs and listeners do not
        // carry over.
        RoomTestSupport.cleanUp();
    }

    /** A man and a woman take the seats of the owner's room and turn their cameras on. */
    private static void seatBoth(RoomActivity room, UserInfo man, UserInfo woman) throws Exception {
        RoomButler butler = room.getRoomButler();
        RoomTrtcListener sdk = new RoomTrtcListener(room);
        Backend.get().rooms.deposit(man.userId, 20); // the man pays for the mic
        for (UserInfo guest : new UserInfo[]{man, woman}) {
            RoomTestSupport.joinRoom(guest, butler.roomInfo.roomId);
            // requestPushUpLive takes the butler's own member record, so the loop must wait until
            // the join has reached the user list.
            await("the guest", () -> butler.userList.get(guest.userId) != null);
            // Both guests ask for seat index 0; the wait below for hasLeft and hasRight shows they
            // still end up on the two sides.
            butler.requestPushUpLive(butler.userList.get(guest.userId), 0);
        }
        await("both seated", () -> room.getRoomButler().roomInfo.hasLeft() && room.getRoomButler().roomInfo.hasRight());
        // Video availability goes in through a RoomTrtcListener bound to the room, as the video
        // SDK callback would report it; the game button depends on both seats being live.
        sdk.onUserVideoAvailable(String.valueOf(man.userId), true);
        sdk.onUserVideoAvailable(String.valueOf(woman.userId), true);
    }

    // ROOM-23
    @Test
    public void ownerStartsTheIceBreakerWhenBothSeatsAreLive() throws Exception {
        UserInfo man = RoomTestSupport.signUp("小明", 0);
        UserInfo woman = RoomTestSupport.signUp("小红", 1);
        RoomActivity room = RoomTestSupport.enterAsOwner(owner);
        UIButton game = room.findViewById(R.id.room_role_game_play);
        // With no one seated the ice-breaker button stays hidden; it only appears after seatBoth.
        assertEquals(View.GONE, game.getVisibility());
        seatBoth(room, man, woman);
        assertEquals(View.VISIBLE, game.getVisibility());

        // The click opens a confirm dialog with a check box first, and the game panel is added
        // only after its OK button is tapped.
        game.performClick();
        await("the tip", () -> dialogHas(R.id.room_dialog_confirm_with_check_ok_btn));
        tap(R.id.room_dialog_confirm_with_check_ok_btn);
        ViewGroup container = room.findViewById(R.id.room_container_view);
        // The panel is expected as the topmost child of the room container, above the video and
        // comment views.
        assertTrue(container.getChildAt(container.getChildCount() - 1) instanceof GamePanelView);
        assertEquals("结束破冰", game.getText());
        String gid = room.getRoomButler().roomInfo.groupId;
        // The round goes out as a custom element in the room's IM group, so the test polls the
        // last group message for a UTF-8 payload starting with "##{".
        await("the round sent to the group", () -> {
            com.tencent.imsdk.TIMMessage last = TIMManager.getInstance().getConversation(TIMConversationType.Group, gid).getLastMsg();
            return last != null && last.getElement(0) instanceof TIMCustomElem
                    && new String(((TIMCustomElem) last.getElement(0)).getData(), StandardCharsets.UTF_8).startsWith("##{");
        });
    }

    // ROOM-24
    @Test
    public void ownerIsAskedAboutAGuestAfterALongSessionOnly() throws Exception {
        UserInfo man = RoomTestSupport.signUp("小明", 0);
        UserInfo woman = RoomTestSupport.signUp("小红", 1);
        RoomActivity room = RoomTestSupport.enterAsOwner(owner);
        seatBoth(room, man, woman);
        RoomButler butler = room.getRoomButler();
        // Removes the stored survey time so a value left by another run does not decide whether
        // the survey may show.
        RuntimeEnvironment.getApplication().getSharedPreferences("ROOM_STORE_KEY", Context.MODE_PRIVATE).edit()
                .remove("ROOM_INVASTIGATION_TIME").commit();

        // the seats as the room screen records them, four minutes ago: too short a session
        RoomUserState seats = new RoomUserState(butler);
        seats.dispatchUserType(butler.roomInfo.left);
        seats.dispatchUserType(butler.roomInfo.right);
        // Back-dating both start times by four minutes makes the session about four minutes long
        // when the guest leaves.
        seats.liveSince -= 4 * 60 * 1000;
        seats.guestSince -= 4 * 60 * 1000;
        // The right-seat guest leaving ends the session; at four minutes no survey dialog may
        // appear.
        seats.leaveGuest(butler.roomInfo.right, 1);
        // Lets queued work finish, so a survey that would show is already the latest dialog when
        // the check runs.
        RoomTestSupport.settle();
        assertTrue(!(ShadowDialog.getLatestDialog() instanceof com.ralrotia.eggplant.room.Investigation.InvestigationDialog));

        // A fresh RoomUserState back-dated by six minutes crosses whatever limit lies between four
        // and six minutes, and the same leave now brings up the survey.
        RoomUserState longer = new RoomUserState(butler);
        longer.dispatchUserType(butler.roomInfo.left);
        longer.dispatchUserType(butler.roomInfo.right);
        longer.liveSince -= 6 * 60 * 1000;
        longer.guestSince -= 6 * 60 * 1000;
        longer.leaveGuest(butler.roomInfo.right, 1);
        await("the survey", () -> "这次连麦的嘉宾配合吗？".equals(dialogText(R.id.room_dialog_investigation_title)));
        // The survey names the guest who left the right seat.
        assertEquals("小红", dialogText(R.id.room_dialog_investigation_user_name));
    }

    // ROOM-25
    @Test
    public void viewerLeavingIsInvitedToTheWeChatGroupOnce() throws Exception {
        // Puts the guide setting on the backend, giving the client an id and an image URL to show.
        Backend.get().records.putSetting("root.qz.wxguide", "wxid:eggplant-club wximageurl:http://127.0.0.1/qr.png");
        // Clearing the curUser preferences removes ROOM_WX_GUIDE_KEY, which the last assertion
        // expects to be set once the guide has shown.
        RuntimeEnvironment.getApplication().getSharedPreferences("curUser", Context.MODE_PRIVATE).edit().clear().commit();
        long roomId = RoomTestSupport.openRoom(owner);
        // A plain activity that becomes the current one once the room is destroyed; the guide
        // dialog is shown over it.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        RoomActivity room = RoomTestSupport.enterAsViewer(RoomTestSupport.signUp("小明", 0), roomId, owner);
        RoomTestSupport.settle();
        room.onBackPressed();
        // On the leave confirmation the cancel button is the one that leaves, as the owner-leaving
        // test also checks.
        tap(R.id.room_dialog_confirm_cancel_btn);
        RoomTestSupport.lastRoom.destroy();
        // as the lifecycle tracker does when the room screen is gone
        AppContextHolder.setCurrentActivity(home);
        await("the guide", () -> ShadowDialog.getLatestDialog() instanceof WxGroupGuideDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("curUser", Context.MODE_PRIVATE)
                .getBoolean("ROOM_WX_GUIDE_KEY", false));
    }

    // ROOM-26
    @Test
    public void newRoomIsAcknowledged() throws Exception {
        List<Integer> acks = new CopyOnWriteArrayList<>();
        // The RPC listener sees every call, so it keeps only the retCode of roomack responses.
        RpcManager.addListener(new TaskListener() {
            @Override
            public void onResponse(RpcRequest request, RpcResponse response) {
                if ("fcgi/qzroom/roomack".equals(request.getServerName())) {
                    acks.add(response.parseResponse(QzRoom.QZRoomAckRsp.getDefaultInstance()).getRetCode());
                }
            }

            @Override
            public void onError(RpcRequest command, RpcError error) {
            }
        });
        RoomTestSupport.enterAsOwner(owner);
        // Passes once any roomack reply carried retCode 1.
        await("the ack", () -> acks.contains(1));
    }

    // ROOM-27
    @Test
    public void ownerHearsTheFirstViewer() throws Exception {
        RoomActivity room = RoomTestSupport.enterAsOwner(owner);
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // A single viewer joining is enough to make the owner's device vibrate.
        RoomTestSupport.joinRoom(RoomTestSupport.signUp("小明", 0), room.getRoomButler().roomInfo.roomId);
        await("the vibration", () -> shadowOf(vibrator).isVibrating());
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
    }

    // ROOM-29
    @Test
    public void roomEventsAreReportedWithTheRoomsParams() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        // Collects the name of every event that BootConfig reports.
        BootConfig.getInstance().addListener(events::add);
        RoomActivity room = RoomTestSupport.enterAsOwner(owner);
        await("create and heartbeat", () -> events.contains("live_room_create") && events.contains("live_room_heartbeat"));
        // Params are built from the butler's current state plus a participation id; with no one
        // seated and no viewer, people_on_live reads "empty" and the viewer count "0".
        RoomReportParams params = new RoomReportParams(room.getRoomButler(), "p1");
        assertEquals("" + room.getRoomButler().roomInfo.roomId, params.get("room_id"));
        assertEquals("2", params.get("room_type"));
        assertEquals("host", params.get("user_role"));
        assertEquals("empty", params.get("people_on_live"));
        assertEquals("0", params.get("current_viewers_cnt"));
        assertEquals("p1", params.get("participation_id"));
    }

    // ROOM-32
    @Test
    public void lostNetworkIsShown() throws Exception {
        RoomActivity room = RoomTestSupport.enterAsOwner(owner);
        // A null network state counts as lost, and the dialog shows at once, so no await is
        // needed.
        room.onNetworkChanged(null);
        assertEquals("网络连接失败", dialogText(R.id.room_dialog_confirm_title));
    }
}
