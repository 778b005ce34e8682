package com.ralrotia.eggplant.room;

import static com.ralrotia.eggplant.room.RoomTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.model.RoomMember;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.room.core.RoomHelper;
import com.ralrotia.eggplant.room.dialog.ComplaintDialog;
import com.ralrotia.eggplant.room.dialog.ConfirmWithCheckDialog;
import com.ralrotia.eggplant.room.dialog.DialogManager;
import com.ralrotia.eggplant.room.dialog.GiftRankDialog;
import com.ralrotia.eggplant.room.dialog.ProfileDialog;
import com.ralrotia.eggplant.room.dialog.RoomUserListDialog;
import com.ralrotia.eggplant.room.game.GameActionSender;
import com.ralrotia.eggplant.room.game.GameMessage;
import com.ralrotia.eggplant.room.game.GamePanelView;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.ui.button.UIButton;
import com.tencent.imsdk.TIMConversation;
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
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import bellenor.FcgiPeach;

// The room's dialogs and the gift panel as a viewer reaches them from the room screen.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // UIButton decodes its missing background ids, which only the real BitmapFactory answers
public class RoomDialogsFlowTest {
    /**
     * The account that opens the room; the room's owner member is built from it.
     */
    private UserInfo owner;
    /**
     * The viewer account, signed in as the app's user for every test.
     */
    private UserInfo me;
    private RoomActivity room;
    /**
     * Taken from the activity; tests read its member list and room info and feed it game events.
     */
    private RoomButler butler;

    @Before
    public void enterAsViewer() throws Exception {
        RoomTestSupport.startBackend();
        AppContextHolder.setAppContext(RuntimeEnvironment.getApplication());
        // The in-room flag belongs to a singleton, so it starts cleared here and is cleared again
        // in tearDown.
        RoomHelper.getInstance().setInRoom(false);
        // Camera and microphone permissions are granted up front.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // A plain activity for enterRoomById to start the room screen from; its shadow records
        // that start.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        owner = RoomTestSupport.signUp("红娘小丽", 1);
        long roomId = RoomTestSupport.openRoom(owner);
        me = RoomTestSupport.signUp("小明", 0);
        // The viewer becomes the signed-in user only after the owner's room exists.
        UserManager.getInstance().userInfo = me;
        UserManager.getInstance().userId = me.userId;

        RoomHelper.getInstance().enterRoomById(host, roomId, 1);
        // A one-element array lets the lambda keep the Intent. getNextStartedActivity hands each
        // start out only once, so a non-null result is stored rather than read again.
        Intent[] intent = {null};
        await("the room screen", () -> {
            android.content.Intent next = shadowOf(host).getNextStartedActivity();
            if (next != null) {
                intent[0] = next;
            }
            return intent[0] != null;
        });
        // Robolectric does not launch a started activity by itself, so the room screen is built
        // from the caught Intent.
        room = Robolectric.buildActivity(RoomActivity.class, intent[0]).setup().get();
        butler = room.getRoomButler();
        // Two members: the owner and this viewer.
        await("the members", () -> butler.userList.size() == 2);
    }

    @After
    public void tearDown() {
        RoomHelper.getInstance().setInRoom(false);
        // the dialog stack lives for the whole process: leave none of this room's dialogs on it
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only dialogs of the Queued type are closed; other shown dialogs are left as they
            // are.
            if (dialog instanceof DialogManager.Queued) {
                ((DialogManager.Queued) dialog).dismiss();
            }
        }
        // Runs the main looper so the dismissals take effect before the next test.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Fails, naming the dialog, unless the most recent dialog is of the given type and still
     * showing; otherwise returns it cast to that type.
     */
    private static <T extends Dialog> T latest(Class<T> type) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(dialog), type.isInstance(dialog) && dialog.isShowing());
        return type.cast(dialog);
    }

    /**
     * Sends only an ACTION_DOWN at (1, 1) with no matching up event; the reason rows react to that
     * down event alone.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    /**
     * The app's toasts use a custom view, so the text is read from its text field rather than from
     * the toast itself.
     */
    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_content_text)).getText().toString();
    }

    // RGIFT-18, RGIFT-19: the bottom gift button opens the panel; a first send asks once, then the
    // gift goes to the server, which takes the coins.
    @Test
    public void giftFromThePanelReachesTheServer() throws Exception {
        // Gives the viewer 100 coins on the server, which the panel shows as its balance.
        Backend.get().rooms.deposit(me.userId, 100);
        room.onBottomClickGift();
        View panel = room.findViewById(R.id.room_gift_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        TextView balance = panel.findViewById(R.id.room_gift_panel_balance);
        await("the balance", () -> balance.getText().toString().equals("余额:100"));
        await("the gifts", () -> {
            GridView grid = panel.findViewById(R.id.layout_room_panel_gift_grid_view);
            // The panel lists three gifts. The second one, named on the next lines, costs 10
            // coins, as the drop from 100 to 90 below shows.
            return grid != null && grid.getChildCount() == 3;
        });
        GridView grid = panel.findViewById(R.id.layout_room_panel_gift_grid_view);
        assertEquals("爱心", ((TextView) grid.getChildAt(1).findViewById(R.id.room_panel_item_gift_name)).getText().toString());
        grid.getChildAt(1).performClick();
        panel.findViewById(R.id.room_gift_panel_send).performClick();

        // The first send asks for confirmation; confirming updates the balance label at once,
        // while the server's balance is waited for separately.
        ConfirmWithCheckDialog ask = latest(ConfirmWithCheckDialog.class);
        ask.findViewById(R.id.room_dialog_confirm_with_check_ok_btn).performClick();
        assertEquals("余额:90", balance.getText().toString());
        await("the coins", () -> Backend.get().rooms.balance(me.userId) == 90);
        // a small gift: the panel stays open for a combo
        assertEquals(View.VISIBLE, panel.getVisibility());

        // RGIFT-10: the receiver's ranking lists the sender with the coins spent
        room.onVideoClickGiftArea(butler.roomInfo.owner);
        // Tapping the owner's gift area opens her ranking, titled with her nickname.
        GiftRankDialog rank = latest(GiftRankDialog.class);
        assertEquals("红娘小丽的追求榜", ((TextView) rank.findViewById(R.id.room_dialog_gift_rank_title)).getText().toString());
        TextView total = rank.findViewById(R.id.room_dialog_gift_rank_num);
        // The total is the 10 coins sent by the only sender, who is listed once with the two-digit
        // rank "01".
        await("the ranking", () -> total.getText().toString().equals("10"));
        RecyclerView rows = rank.findViewById(R.id.room_dialog_gift_rank_recycler_view);
        await("the rows", () -> rows.getChildCount() == 1);
        View row = rows.getChildAt(0);
        assertEquals("01", ((TextView) row.findViewById(R.id.room_dialog_gift_rank_item_index)).getText().toString());
        assertEquals("小明", ((TextView) row.findViewById(R.id.room_dialog_gift_rank_item_name)).getText().toString());
    }

    @Test
    public void giftBeyondTheBalanceAsksToRecharge() throws Exception {
        // No deposit this time, so the balance is 0 and any gift is beyond it.
        room.onBottomClickGift();
        View panel = room.findViewById(R.id.room_gift_panel);
        await("the gifts", () -> {
            GridView grid = panel.findViewById(R.id.layout_room_panel_gift_grid_view);
            return grid != null && grid.getChildCount() == 3;
        });
        GridView grid = panel.findViewById(R.id.layout_room_panel_gift_grid_view);
        // The third gift is sent without a deposit, which brings up the recharge dialog instead of
        // a send.
        grid.getChildAt(2).performClick();
        panel.findViewById(R.id.room_gift_panel_send).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("余额不足\n请充值后重新赠送礼物哦～",
                ((TextView) dialog.findViewById(R.id.room_dialog_confirm_title)).getText().toString());
        dialog.dismiss();
        // The refused gift took nothing on the server.
        assertEquals(0, Backend.get().rooms.balance(me.userId));
    }

    // RGIFT-06: the member card shows the owner and follows her through the server.
    @Test
    public void memberCardFollowsThroughTheServer() throws Exception {
        room.onNavClickProfile(butler.roomInfo.owner);
        ProfileDialog card = latest(ProfileDialog.class);
        assertEquals("红娘小丽", ((TextView) card.findViewById(R.id.room_dialog_profile_name)).getText().toString());
        // The info line must match describeUser on the owner's profile with "|" as the separator.
        assertEquals(RoomHelper.getInstance().describeUser(butler.roomInfo.owner.userInfo, "|"),
                ((TextView) card.findViewById(R.id.room_dialog_profile_info)).getText().toString());
        UIButton follow = card.findViewById(R.id.room_dialog_profile_follow_btn);
        // The follow button is expected to move from state 0 with the label 关注 to state 3 with the
        // label 已关注, and the card stays open.
        await("the relation", () -> follow.getState() == 0);
        assertEquals("关注", follow.getText());
        follow.performClick();
        await("the follow", () -> follow.getState() == 3);
        assertEquals("已关注", follow.getText());
        assertTrue(card.isShowing());
    }

    // RGIFT-07: 举报 on the card asks for a reason, then sends the report.
    @Test
    public void reportNeedsAReasonThenReachesTheServer() throws Exception {
        // Reports stay in the shared backend across tests, so the count is taken first and the new
        // report is looked for at that index.
        int before = Backend.get().records.reports().size();
        room.onNavClickProfile(butler.roomInfo.owner);
        latest(ProfileDialog.class).findViewById(R.id.room_dialog_profile_report).performClick();
        ComplaintDialog complaint = latest(ComplaintDialog.class);
        // Confirming before choosing a reason only shows a toast, and the dialog stays open.
        complaint.findViewById(R.id.room_dialog_complaint_ok_btn).performClick();
        assertEquals("请选择举报理由", toast());
        assertTrue(complaint.isShowing());

        ViewGroup reasons = complaint.findViewById(R.id.room_dialog_complaint_reasons);
        // Selecting the second reason is expected to put its text into the report's evidence, with
        // the owner as the target.
        tap(reasons.getChildAt(1));
        complaint.findViewById(R.id.room_dialog_complaint_ok_btn).performClick();
        assertFalse(complaint.isShowing());
        await("the report", () -> Backend.get().records.reports().size() == before + 1);
        FcgiPeach.ImpeachReq report = Backend.get().records.reports().get(before);
        assertEquals(owner.userId, report.getReportToUID());
        assertTrue(report.getTextEvidenceList().toString(), report.getTextEvidenceList().contains("辱骂骚扰"));
    }

    // RGIFT-08: the people button lists everyone in the room; a row opens that member's card.
    @Test
    public void peopleButtonListsTheMembers() {
        // A bare View carrying the people button's id; onNavClickAction is expected to act on the
        // view's id alone.
        View num = new View(room);
        num.setId(R.id.room_nav_num_btn);
        room.onNavClickAction(num);
        RoomUserListDialog list = latest(RoomUserListDialog.class);
        assertEquals("2", ((TextView) list.findViewById(R.id.room_dialog_userlist_num)).getText().toString());
        RecyclerView rows = list.findViewById(R.id.room_dialog_userlist_recycler_view);
        // Lets the RecyclerView lay out its rows before they are counted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, rows.getChildCount());
        // a viewer removes no one
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.room_dialog_user_remove_btn).getVisibility());
        // Clicking a row closes the list and opens the card of that row's member, the first one in
        // the butler's list.
        rows.getChildAt(0).performClick();
        assertFalse(list.isShowing());
        ProfileDialog card = latest(ProfileDialog.class);
        RoomMember first = butler.userList.getAll().get(0);
        assertEquals(first.userInfo.nickName, ((TextView) card.findViewById(R.id.room_dialog_profile_name)).getText().toString());
    }

    // RGIFT-24: a player's "start" goes to the group as a game packet carrying her seat role; a
    // client whose game panel is open marks that seat ready.
    @Test
    public void gameActionsTravelAsGroupPackets() throws Exception {
        // Gives the viewer seat role 3. The packet that sendQuit sends is read back from the group
        // conversation: a "##" prefix, then a body that GameMessage parses with type 3 and this
        // role.
        butler.roomUser.role = 3;
        new GameActionSender(butler).sendQuit();
        TIMConversation group = TIMManager.getInstance().getConversation(TIMConversationType.Group, butler.roomInfo.groupId);
        await("the packet", () -> group.getLastMsg() != null && group.getLastMsg().getElement(0) instanceof TIMCustomElem);
        String packet = new String(((TIMCustomElem) group.getLastMsg().getElement(0)).getData());
        assertTrue(packet, packet.startsWith("##"));
        GameMessage ready = new GameMessage(packet.substring(2));
        assertEquals(3, ready.type);
        assertEquals(3, ready.userRole);

        // This round event from the owner opens the game panel, which is added as the last child
        // of the room's container.
        GameMessage round = new GameMessage(1, 1);
        round.lotteryIndex = 2;
        butler.onGameEventReceived(butler.roomInfo.owner, round);
        ViewGroup container = room.findViewById(R.id.room_container_view);
        GamePanelView panel = (GamePanelView) container.getChildAt(container.getChildCount() - 1);
        // The ready message marks the mm seat Ready with the label 已按开始, while the gg seat stays
        // Preparing.
        butler.onGameEventReceived(butler.roomInfo.owner, ready);
        assertEquals(GamePanelView.PlayerState.Ready, panel.mmState);
        assertEquals("已按开始", ((TextView) panel.findViewById(R.id.game_mm_state_view)).getText().toString());
        assertEquals(GamePanelView.PlayerState.Preparing, panel.ggState);
        butler.onGameEventReceived(butler.roomInfo.owner, new GameMessage(2, 1));
        // Stops the panel's countdown before the test ends.
        panel.stopCountdown();
    }
}
