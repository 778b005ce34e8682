/*
 * Tests WalletActivity against the backend: the coin balance, the gift income, the gift and bank
 * tabs, and a recharge tile that goes through Midas and ends cancelled. setUp creates two
 * accounts, me and fan. fanSendsGifts opens a room for me, funds fan, and sends a gift request
 * through RpcManager, waiting for its answer before any wallet is opened. Each test signs in me,
 * builds the wallet, makes it AppContextHolder's current activity, and waits until the views show
 * the expected values.
 */
package com.ralrotia.eggplant.wallet;

import static com.ralrotia.eggplant.mineTab.MineTestSupport.newAccount;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.openRoom;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.pointAtBackend;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.signIn;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ralrotia.account.AccountManager;
import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.rpc.RpcError;
import com.ralrotia.rpc.RpcManager;
import com.ralrotia.rpc.RpcRequest;
import com.ralrotia.rpc.RpcResponse;
import com.ralrotia.rpc.TaskObserver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

import backend.Backend;
import bellenor.QzRoom;
import bellenor.QzRoomComm;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // UIButton decodes its missing background ids, which only the real BitmapFactory answers
public class WalletActivityTest {
    /**
     * The account whose wallet is shown; it owns the room and receives the gifts.
     */
    private UserInfo me;
    /**
     * The sender, funded directly through Backend.rooms.
     */
    private UserInfo fan;

    @Before
    public void setUp() throws Exception {
        pointAtBackend();
        me = newAccount("红娘", 1, "广东", "深圳");
        fan = newAccount("粉丝", 0, "广东", "广州");
    }

    /** fan sends me two gifts of 10 coins in my room. */
    private void fanSendsGifts() {
        long roomId = openRoom(me);
        // 100 coins is enough for the request below: 2 gifts at 10 coins each cost 20.
        Backend.get().rooms.deposit(fan.userId, 100);
        // The request carries the room, fan's session key, both users' profiles, and gift 2 at
        // price 10, count 2.
        QzRoom.QZSendGiftReq gift = QzRoom.QZSendGiftReq.newBuilder().setRoomID(roomId).setSKey(fan.userKey)
                .setUser(QzRoomComm.QZRoomUserInfo.newBuilder().setUserInfo(fan.toQZUserInfo()))
                .setToUser(QzRoomComm.QZRoomUserInfo.newBuilder().setUserInfo(me.toQZUserInfo()))
                .setGiftID(2).setGiftPrice(10).setGiftCount(2).build();
        // The observer stores either the parsed retCode or the RpcError itself, so the wait ends
        // on either outcome, and an error makes the assertion fail instead of timing out.
        AtomicReference<Object> answer = new AtomicReference<>();
        RpcRequest request = new RpcRequest("fcgi/qzroom/sendgift");
        request.setPbRequest(gift);
        RpcManager.submitTaskWithListener(request, new TaskObserver() {
            @Override
            public void onResponse(RpcRequest r, RpcResponse response) {
                answer.set(response.parseResponse(QzRoom.QZSendGiftRsp.getDefaultInstance()).getRetCode());
            }

            @Override
            public void onError(RpcRequest r, RpcError error) {
                answer.set(error);
            }
        });
        waitFor(() -> answer.get() != null);
        // The send must come back with retCode 1 before the wallet is checked.
        assertEquals(1, answer.get());
    }

    private static String text(WalletActivity wallet, int id) {
        return ((TextView) wallet.findViewById(id)).getText().toString();
    }

    // IMPAY-13: the native wallet shows the coin balance and the gift income, and its tabs lead on.
    @Test
    public void walletShowsBalanceAndProfitAndOpensTheGiftPages() {
        fanSendsGifts();
        // Depositing 80 after the gifts gives a known balance: the wait needs the balance to read
        // exactly "80" and the profit "2.00" after the two gifts.
        Backend.get().rooms.deposit(me.userId, 80);
        // makeMatcher is set to 1 before signIn; with it the bank tab must be visible, while in
        // the next test, without it, the tab is GONE.
        me.makeMatcher = 1;
        signIn(me);
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        AppContextHolder.setCurrentActivity(wallet);
        waitFor(() -> text(wallet, R.id.recharge_panel_balance).equals("80") && text(wallet, R.id.current_profit_num).equals("2.00"));

        wallet.findViewById(R.id.my_wallet_tab_get_gift).performClick();
        Intent page = shadowOf(wallet).getNextStartedActivity();
        // The gift tab starts a page whose url extra is the server URL followed by the
        // getGift.html path.
        assertEquals(AccountManager.getInstance().getServerUrl() + "/qiezi_web/html/getGift.html", page.getStringExtra("url"));

        assertEquals(View.VISIBLE, wallet.findViewById(R.id.my_wallet_tab_bank).getVisibility());
        wallet.findViewById(R.id.my_wallet_tab_bank).performClick();
        // The bank page is matched by class name as a string.
        assertEquals("com.ralrotia.eggplant.wallet.bank.MyBankActivity", shadowOf(wallet).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rechargeTileAsksMidasAndKeepsTheBalance() {
        signIn(me);
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        AppContextHolder.setCurrentActivity(wallet);
        // Without makeMatcher set, the bank tab is hidden.
        assertEquals(View.GONE, wallet.findViewById(R.id.my_wallet_tab_bank).getVisibility());
        // recharge_item_3 starts a recharge. The test waits for the toast reading 已取消, and the
        // backend balance must still be 0 since nothing was paid.
        wallet.findViewById(R.id.recharge_item_3).performClick();
        waitFor(() -> "已取消".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, Backend.get().rooms.balance(me.userId));
    }
}
