/*
 * Tests the bank-card pages. MyBankActivity shows either an add entry or the bound card.
 * BindBankActivity takes holder name, card number and id number, looks the card up and binds it,
 * and the tests also cover a refused card, a lost network and a back press. setUp signs in a new
 * account. fill opens a fresh bind page into the field bind and types the three values into its
 * InputViews. A MyBankActivity created before binding must learn of the new card while still open,
 * and one created afterwards must load it.
 */
package com.ralrotia.eggplant.wallet.bank;

import static com.ralrotia.eggplant.mineTab.MineTestSupport.newAccount;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.pointAtBackend;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.settle;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.signIn;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.model.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // UIButton decodes its missing background ids, which only the real BitmapFactory answers
public class BankCardTest {
    /**
     * Set by fill to the bind page the current test works on.
     */
    private BindBankActivity bind;

    @Before
    public void setUp() throws Exception {
        pointAtBackend();
        UserInfo me = newAccount("张三", 0, "广东", "深圳");
        signIn(me);
    }

    private void fill(String holder, String card, String idNo) {
        bind = Robolectric.buildActivity(BindBankActivity.class).setup().get();
        AppContextHolder.setCurrentActivity(bind);
        ((InputView) bind.findViewById(R.id.input_name_view)).getInputEt().setText(holder);
        ((InputView) bind.findViewById(R.id.input_cardId_view)).getInputEt().setText(card);
        ((InputView) bind.findViewById(R.id.input_card_identity_view)).getInputEt().setText(idNo);
    }

    /**
     * Takes a View so the decor view of either activity can be searched.
     */
    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    // IMPAY-16: without a card the bank page offers to add one, which opens the bind page.
    @Test
    public void noCardOffersToAddOne() {
        MyBankActivity bank = Robolectric.buildActivity(MyBankActivity.class).setup().get();
        AppContextHolder.setCurrentActivity(bank);
        // The add entry only becomes visible after the page's card query returns, so it is waited
        // for before the click.
        waitFor(() -> bank.findViewById(R.id.ll_add_bank_content).getVisibility() == View.VISIBLE);
        bank.findViewById(R.id.ll_add_bank_content).performClick();
        assertEquals(BindBankActivity.class.getName(), shadowOf(bank).getNextStartedActivity().getComponent().getClassName());
    }

    // IMPAY-17: a looked-up card is bound, the bank page hears of it, and shows it from then on.
    @Test
    public void boundCardIsShownMasked() {
        // The bank page is built before fill, so it is already open when the card is bound; the
        // later wait checks that it updates without being reopened.
        MyBankActivity bank = Robolectric.buildActivity(MyBankActivity.class).setup().get();
        fill("张三", "6222021234567890123", "11010119900101123X");
        View bindButton = bind.findViewById(R.id.tv_bind_card);
        // The InputView groups the typed digits in fours: the 19 digits come back as 4+4+4+4+3,
        // separated by spaces.
        assertEquals("6222 0212 3456 7890 123", ((InputView) bind.findViewById(R.id.input_cardId_view)).getInputText());
        // The card lookup runs once the number is typed; the bind button is checked and clicked
        // only after the type line is filled in.
        waitFor(() -> text(bind.getWindow().getDecorView(), R.id.tv_card_type).equals("中国工商银行 储蓄卡"));
        assertTrue(bindButton.isEnabled());
        bindButton.performClick();
        waitFor(bind::isFinishing);
        waitFor(() -> bank.findViewById(R.id.cl_card_content).getVisibility() == View.VISIBLE);
        // Only the last four digits, 0123, are shown; the rest appear as three masked groups of
        // four.
        assertEquals("**** **** **** 0123", text(bank.getWindow().getDecorView(), R.id.tv_bank_cardId));
        assertEquals("添加银行卡成功！", ShadowToast.getTextOfLatestToast());

        // A new page that took no part in the bind must load the card from the backend.
        MyBankActivity again = Robolectric.buildActivity(MyBankActivity.class).setup().get();
        waitFor(() -> text(again.getWindow().getDecorView(), R.id.tv_bank_name).equals("中国工商银行"));
        assertEquals("储蓄卡", text(again.getWindow().getDecorView(), R.id.tv_bank_type));
    }

    @Test
    public void refusedCardShowsTheBindFailureAndOfflineShowsNetworkToast() {
        fill("张三", "9999888877776666", "11010119900101123X");
        settle(); // the card lookup's own (silent) refusal comes first
        bind.findViewById(R.id.tv_bind_card).performClick();
        // The alert is expected to carry the title 绑定失败 and the backend's own message text.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("绑定失败", shadowOf(failure).getTitle().toString());
        assertEquals("card not supported", shadowOf(failure).getMessage().toString());

        // With no active network, the next click must end in the network toast rather than in
        // another failure dialog.
        shadowOf((ConnectivityManager) bind.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        bind.findViewById(R.id.tv_bind_card).performClick();
        waitFor(() -> "网络异常".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void bindButtonWaitsForAllFieldsAndBackAsksBeforeDropping() {
        fill("张三", "6222021234567890123", "");
        // With the id field empty, the bind button must stay disabled.
        assertEquals(false, bind.findViewById(R.id.tv_bind_card).isEnabled());
        // With some fields filled, back must not finish the page at once.
        bind.onBackPressed();
        assertEquals(false, bind.isFinishing());
    }
}
