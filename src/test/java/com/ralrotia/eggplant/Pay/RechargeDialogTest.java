package com.ralrotia.eggplant.Pay;

import static com.ralrotia.eggplant.mineTab.MineTestSupport.newAccount;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.openRoom;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.pointAtBackend;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.signIn;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.pay.PayCallback;
import com.ralrotia.ui.button.UIButton;
import com.tencent.midas.api.MidasTestCashier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import backend.Backend;
import bellenor.FcgiQzGift;
import bellenor.QzGiftService;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // UIButton decodes its missing background ids, which only the real BitmapFactory answers
public class RechargeDialogTest {
    /**
     * Each PayCallback call is appended as a short string, so one toString comparison such as
     * "[start 300, cancel]" checks both the calls and their order.
     */
    private final List<String> outcomes = new ArrayList<>();
    private final PayCallback listener = new PayCallback() {
        @Override
        public void onPaySuccess(int amount) {
            outcomes.add("paid " + amount);
        }

        @Override
        public void onPayError(int code, String error) {
            outcomes.add("error " + code);
        }

        @Override
        public void onPayCancel() {
            outcomes.add("cancel");
        }

        @Override
        public void onPayStatus(int amount) {
            outcomes.add("start " + amount);
        }
    };
    private UserInfo me;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        pointAtBackend();
        me = newAccount("payer", 0, "广东", "深圳");
        signIn(me);
        // A plain Activity serves as the context the sheet is built on and as the current
        // activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppContextHolder.setCurrentActivity(activity);
    }

    @After
    public void tearDown() {
        MidasTestCashier.reset();
    }

    private Dialog openSheet() {
        RechargeDialog sheet = new RechargeDialog(activity);
        sheet.setListener(listener);
        sheet.show();
        return ShadowDialog.getLatestDialog();
    }

    // IMPAY-11: the sheet shows the balance, and the chosen amount goes to Midas, which answers not paid.
    @Test
    public void chosenAmountGoesToMidasWhichAnswersNotPaid() {
        // Money is put on the backend first, so the sheet has a known balance of 120 to show.
        Backend.get().rooms.deposit(me.userId, 120);
        Dialog sheet = openSheet();
        TextView balance = sheet.findViewById(R.id.recharge_panel_balance);
        // The balance arrives asynchronously, so the test waits for the label instead of reading
        // it at once.
        waitFor(() -> balance.getText().toString().equals("账户剩余：120金币"));
        // The second item's price shows as 30 on the confirm button and as 300 in the start
        // callback.
        sheet.findViewById(R.id.recharge_item_2).performClick();
        UIButton confirm = sheet.findViewById(R.id.recharge_confirm_button);
        assertEquals("确认支付（30元）", confirm.getText());
        confirm.performClick();
        // Two outcomes are expected: the start notice, then the cashier's answer. Without payAll
        // the cashier answers not paid, which reaches the listener as a cancel.
        waitFor(() -> outcomes.size() == 2);
        assertEquals("[start 300, cancel]", outcomes.toString());
        assertEquals("已取消", ShadowToast.getTextOfLatestToast());
        // Nothing was paid, so the backend balance is still the deposited 120.
        assertEquals(120, Backend.get().rooms.balance(me.userId));
    }

    @Test
    public void paidRechargeReportsTheSavedAmount() {
        // Makes the test cashier answer every following request as paid.
        MidasTestCashier.payAll();
        Dialog sheet = openSheet();
        sheet.findViewById(R.id.recharge_item_6).performClick();
        sheet.findViewById(R.id.recharge_confirm_button).performClick();
        waitFor(() -> outcomes.size() == 2);
        assertEquals("[start 30000, paid 30000]", outcomes.toString());
        // The cashier records each request: the first carries the amount as a string and the user
        // id as openId.
        assertEquals("30000", MidasTestCashier.requests.get(0).saveValue);
        assertEquals(String.valueOf(me.userId), MidasTestCashier.requests.get(0).openId);
        assertEquals("充值成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedBalanceQueryKeepsTheCachedBalance() {
        // A wrong key is signed in on purpose, so the backend refuses the balance query.
        me.userKey = "expired";
        signIn(me);
        AtomicReference<String> error = new AtomicReference<>();
        int before = BalanceManager.getInstance().getBalance();
        BalanceManager.getInstance().refreshBalance(new BalanceManager.BalanceListener() {
            @Override
            public void onUpdated() {
            }

            @Override
            public void onError(String msg) {
                error.set(msg);
            }
        });
        waitFor(() -> error.get() != null);
        // The refused query reaches onError, and the cached balance read before it stays
        // unchanged.
        assertEquals(before, BalanceManager.getInstance().getBalance());
    }

    // IMPAY-12: the cached balance and the gift and price catalogues come from the backend.
    @Test
    public void balanceAndCataloguesComeFromTheBackend() {
        Backend.get().rooms.deposit(me.userId, 55);
        AtomicReference<Boolean> updated = new AtomicReference<>();
        BalanceManager.getInstance().refreshBalance(new BalanceManager.BalanceListener() {
            @Override
            public void onUpdated() {
                updated.set(true);
            }

            @Override
            public void onError(String msg) {
                updated.set(false);
            }
        });
        // Either callback sets the reference, so the wait ends on success or on failure; the
        // balance check below tells the two apart.
        waitFor(() -> updated.get() != null);
        assertEquals(55, BalanceManager.getInstance().getBalance());

        // The gift and price queries are made for a room, so one is opened for this account.
        long roomId = openRoom(me);
        AtomicReference<List<QzGiftService.QZGift>> gifts = new AtomicReference<>();
        AtomicReference<FcgiQzGift.QueryOnLivePriceRsp> price = new AtomicReference<>();
        // queryOnSaleGifts takes the room id as an int, while queryLivePrice takes the long.
        GiftService.queryOnSaleGifts((int) roomId, new GiftService.GiftListCallback() {
            @Override
            public void onSuccess(List<QzGiftService.QZGift> list) {
                gifts.set(list);
            }

            // An error leaves gifts unset, so the wait below ends only once both successes have
            // arrived.
            @Override
            public void onError(String msg) {
            }
        });
        GiftService.queryLivePrice(roomId, new GiftService.LivePriceCallback() {
            @Override
            public void onSuccess(FcgiQzGift.QueryOnLivePriceRsp rsp) {
                price.set(rsp);
            }

            @Override
            public void onError(String msg) {
            }
        });
        waitFor(() -> gifts.get() != null && price.get() != null);
        assertEquals("玫瑰", gifts.get().get(0).getName());
        assertNotNull(price.get());
        // The price answer must give a range whose end lies above its start.
        assertEquals(true, price.get().getCurrentAmtEnd() > price.get().getCurrentAmtStart());
    }

    @Test
    public void livePriceOfAMissingRoomIsAnError() {
        AtomicReference<String> error = new AtomicReference<>();
        // No room with this id has been opened on the backend.
        GiftService.queryLivePrice(987654321L, new GiftService.LivePriceCallback() {
            @Override
            public void onSuccess(FcgiQzGift.QueryOnLivePriceRsp rsp) {
                // A fixed marker tells a success apart from any error message, since both land in
                // the same reference.
                error.set("answered");
            }

            @Override
            public void onError(String msg) {
                error.set(msg);
            }
        });
        waitFor(() -> error.get() != null);
        assertEquals(false, error.get().equals("answered"));
    }
}
