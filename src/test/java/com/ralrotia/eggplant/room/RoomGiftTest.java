/*
 * Robolectric tests of the room's gifts, run against the in-process backend. setUp signs up an
 * owner and opens her room before every test, so each test enters that roomId as a viewer or as
 * the owner. Coins are set up with deposit and checked on the backend once a send has been paid,
 * and rose loads the gift list through the butler to get the gift the tests send. One test injects
 * a send as the sender's own RPC, and one counts sendgift requests through an RPC listener.
 */
package com.ralrotia.eggplant.room;

import static com.ralrotia.eggplant.room.RoomTestSupport.await;
import static com.ralrotia.eggplant.room.RoomTestSupport.member;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.design.widget.BottomSheetDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.room.core.RoomHelper;
import com.ralrotia.eggplant.room.gift.GiftItem;
import com.ralrotia.rpc.RpcError;
import com.ralrotia.rpc.RpcManager;
import com.ralrotia.rpc.RpcRequest;
import com.ralrotia.rpc.RpcResponse;
import com.ralrotia.rpc.TaskListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import backend.Backend;
import bellenor.QzRoom;

// Gifts: sending and seeing them (ROOM-15), the combo (RGIFT-18), buying coins (ROOM-16) and who gave the
// most (ROOM-17).
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // UIButton decodes its missing background ids, which only the real BitmapFactory answers
public class RoomGiftTest {
    private UserInfo owner;
    /**
     * Id of the room opened in setUp, which every test joins or enters.
     */
    private long roomId;

    @Before
    public void setUp() throws Exception {
        RoomTestSupport.startBackend();
        RoomHelper.getInstance().setInRoom(false);
        owner = RoomTestSupport.signUp("红娘小美", 1);
        roomId = RoomTestSupport.openRoom(owner);
    }

    @After
    public void tearDown() {
        RoomTestSupport.cleanUp();
    }

    /** The room's rose (1 coin), as the gift panel lists it. */
    private static GiftItem rose(RoomButler butler) throws InterruptedException {
        // A one-element array lets the callback lambda store the gift it receives.
        GiftItem[] rose = {null};
        // Takes the first gift of the list; a null list leaves the slot null, so the await keeps
        // polling.
        butler.loadGiftList(gifts -> rose[0] = gifts == null ? null : gifts.get(0));
        await("the gift list", () -> rose[0] != null);
        return rose[0];
    }

    // ROOM-15
    @Test
    public void viewerOpensThePanelAndSendsRoses() throws Exception {
        UserInfo me = RoomTestSupport.signUp("小明", 0);
        Backend.get().rooms.deposit(me.userId, 10);
        RoomActivity room = RoomTestSupport.enterAsViewer(me, roomId, owner);
        room.findViewById(R.id.room_bottom_btn_gift).performClick();
        assertEquals(View.VISIBLE, room.giftPanel.getVisibility());

        RoomButler butler = room.getRoomButler();
        butler.sendGift(butler.roomInfo.owner, rose(butler), 3);
        // Three roses at 1 coin each taken from a balance of 10 leave 7.
        await("the coins paid", () -> Backend.get().rooms.balance(me.userId) == 7);
    }

    // ROOM-15: a gift someone else sent shows in the comments of everybody in the room
    @Test
    public void giftFromTheGroupShowsInTheComments() throws Exception {
        UserInfo sender = RoomTestSupport.signUp("小刚", 0);
        Backend.get().rooms.deposit(sender.userId, 2);
        RoomActivity room = RoomTestSupport.enterAsOwner(owner);
        RoomTestSupport.joinRoom(sender, roomId);
        // The gift is sent by the sender's own RPC, outside the room screen, so the line can only
        // reach the owner through the group message.
        RoomTestSupport.call("fcgi/qzroom/sendgift", QzRoom.QZSendGiftReq.newBuilder().setRoomID(roomId).setSKey(sender.userKey)
                .setUser(member(sender, 0).toProto()).setToUser(room.getRoomButler().roomInfo.owner.toProto())
                .setGiftID(1).setGiftPrice(1).setGiftCount(2).build(), QzRoom.QZSendGiftRsp.getDefaultInstance());
        // The comment line joins sender, receiver, gift name and count, here "x2" for a count of
        // 2.
        await("the gift line", () -> RoomTestSupport.shownComments(room).contains("小刚 送给 红娘小美玫瑰 x2"));
    }

    // RGIFT-18: the first send of a small gift and a tap on the combo button go out as one send of two
    @Test
    public void comboTapIsSentWithTheFirstAsOne() throws Exception {
        UserInfo me = RoomTestSupport.signUp("小明", 0);
        Backend.get().rooms.deposit(me.userId, 10);
        // SEND_GIFT_TIP is set to false in the room store before entering, and the send below is
        // then expected to go out with no tip dialog.
        RuntimeEnvironment.getApplication().getSharedPreferences("ROOM_STORE_KEY", Context.MODE_PRIVATE).edit()
                .putBoolean("SEND_GIFT_TIP", false).commit();
        List<Integer> sends = new CopyOnWriteArrayList<>();
        RpcManager.addListener(new TaskListener() {
            @Override
            public void onResponse(RpcRequest request, RpcResponse response) {
                if ("fcgi/qzroom/sendgift".equals(request.getServerName())) {
                    // Records the gift count of each sendgift request, whatever its reply.
                    sends.add(((QzRoom.QZSendGiftReq) request.getPbRequest()).getGiftCount());
                }
            }

            @Override
            public void onError(RpcRequest request, RpcError error) {
            }
        });
        RoomActivity room = RoomTestSupport.enterAsViewer(me, roomId, owner);
        room.findViewById(R.id.room_bottom_btn_gift).performClick();
        // Waits for the grid to fill and the balance to read 10, so the click lands on a loaded
        // gift with a known balance.
        await("the gifts", () -> room.findViewById(R.id.layout_room_panel_gift_grid_view) instanceof ViewGroup
                && ((ViewGroup) room.findViewById(R.id.layout_room_panel_gift_grid_view)).getChildCount() > 0
                && "余额:10".equals(((TextView) room.findViewById(R.id.room_gift_panel_balance)).getText().toString()));
        ((ViewGroup) room.findViewById(R.id.layout_room_panel_gift_grid_view)).getChildAt(0).performClick();
        room.findViewById(R.id.room_gift_panel_send).performClick();
        // The combo tap comes right after the first send, before that send has gone out on its
        // own.
        room.findViewById(R.id.room_gift_panel_combo_btn).performClick();
        // Two roses leave 10 - 2 = 8, and a single request with count 2 shows the two taps went
        // out merged.
        await("the roses paid", () -> Backend.get().rooms.balance(me.userId) == 8);
        assertEquals(Arrays.asList(2), sends);
    }

    // ROOM-16
    @Test
    public void tooFewCoinsLeadToTheRecharge() throws Exception {
        UserInfo me = RoomTestSupport.signUp("小强", 0);
        // No deposit is made, so the balance is zero and even one 1-coin rose cannot be paid.
        RoomActivity room = RoomTestSupport.enterAsViewer(me, roomId, owner);
        RoomButler butler = room.getRoomButler();
        butler.sendGift(butler.roomInfo.owner, rose(butler), 1);
        await("the low-balance prompt", () -> "余额不足\n请充值后重新赠送礼物哦～".equals(RoomTestSupport.dialogText(R.id.room_dialog_confirm_title)));
        // The OK on the low-balance prompt leads to the recharge sheet.
        RoomTestSupport.tap(R.id.room_dialog_confirm_ok_btn);
        await("the recharge sheet", () -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    // ROOM-17
    @Test
    public void giftRankListsTheGivers() throws Exception {
        UserInfo me = RoomTestSupport.signUp("小明", 0);
        Backend.get().rooms.deposit(me.userId, 10);
        RoomActivity room = RoomTestSupport.enterAsViewer(me, roomId, owner);
        RoomButler butler = room.getRoomButler();
        butler.sendGift(butler.roomInfo.owner, rose(butler), 5);
        // Five roses from 10 coins leave 5; the rank is opened only after the payment lands, so
        // the sender is already in it.
        await("the coins paid", () -> Backend.get().rooms.balance(me.userId) == 5);

        // Tapping the gift area of the owner's video opens the list of who gave gifts to her.
        room.onVideoClickGiftArea(butler.roomInfo.owner);
        await("the rank", () -> {
            List<String> texts = RoomTestSupport.dialogTexts(RoomTestSupport.topDialog());
            return texts.contains("小明");
        });
    }
}
