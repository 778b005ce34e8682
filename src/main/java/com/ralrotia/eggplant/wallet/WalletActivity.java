/*
 * Shows the wallet screen: balance and profit figures on a gradient card, plus rows for received
 * gifts, sent gifts and, for matchmaker users, a bank card. onCreate sets the layout, wires the
 * back button, fills the balance section, builds the rows, then reads the server base URL that the
 * gift rows later prefix to their web paths. Balance and profit each show a cached value first;
 * the balance is then kept current by a sticky event-bus subscription, and profit is replaced when
 * its fetch callback fires. Clicks from all rows reach one onClick that dispatches by view id to
 * router jumps.
 */
package com.ralrotia.eggplant.wallet;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrotia.commonutils.CornerBackground;
import com.ralrotia.account.AccountManager;
import com.ralrotia.eggplant.Pay.BalanceManager;
import com.ralrotia.eggplant.Pay.RechargePanelView;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.eggplant.commonUI.NavigationBar;
import com.ralrotia.eggplant.mineTab.MyTabTableItemView;
import com.ralrotia.report.ReportBaseActivity;
import com.ralrotia.route.DMRouteUri;
import com.ralrotia.route.DMRouter;
import com.jeremyliao.liveeventbus.LiveEventBus;

/**
 * 我的钱包页面
 */
@DMRouteUri(host = "wallet_native")
public class WalletActivity extends ReportBaseActivity implements View.OnClickListener{
    private NavigationBar navigationBar;
    private TextView balanceText;
    private TextView profitText;
    private RechargePanelView rechargePanel;
    /**
     * Set at the end of onCreate; the gift handlers append page paths to it.
     */
    private String baseUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);
        this.pageType = "wallet_page";
        initNavBar();
        initBalanceSection();
        initGiftTabs();
        baseUrl = AccountManager.getInstance().getServerUrl();
    }

    private void initNavBar() {
        navigationBar = findViewById(R.id.activity_wallet_nav_bar);
        navigationBar.setOnBackClickListener(this::onNavBackClicked);
    }

    private void onNavBackClicked(View view) {
        finish();
    }

    private void initBalanceSection() {
        LinearLayout layout = findViewById(R.id.my_wallet_status);
        CornerBackground.create(new int[]{R.color.colorF41A8A, R.color.colorFF4837},
                GradientDrawable.Orientation.LEFT_RIGHT, new float[]{6f}).apply(layout);
        // 设置余额
        balanceText = findViewById(R.id.recharge_panel_balance);
        rechargePanel = findViewById(R.id.recharge_panel);
        // The panel refreshes its own balance, separately from the balance text below.
        rechargePanel.refreshBalance();
        int balance = BalanceManager.getInstance().getBalance();
        // A negative cached value leaves the text as the layout set it, so the event-bus update
        // can fill it in later.
        if (balance >= 0) {
            balanceText.setText(String.valueOf(balance));
        }
        // 监听余额变更
        BalanceManager.getInstance().refreshBalance(null);
        // A sticky observer receives the last posted balance right away and later posts too, and
        // stops with this activity's lifecycle.
        LiveEventBus
                .get("WALLET_BALANCE_UPDATE", Integer.class)
                .observeSticky(this, this::showBalance);
        showProfit(BalanceManager.getInstance().getProfit());
        // 获取当前收益
        BalanceManager.getInstance().fetchProfit(new BalanceManager.ProfitListener() {
            @Override
            public void onProfitChanged(int profit) {
                WalletActivity.this.showProfit(profit);
            }

            @Override
            public void onRechargeError(String msg) {
            }
        });
    }

    private void showBalance(Integer balance) {
        // Null events are skipped so the current text is kept.
        if (balance != null) {
            balanceText.setText(String.valueOf(balance));
        }
    }

    private void showProfit(int profit) {
        profitText = findViewById(R.id.current_profit_num);
        // Profit is in hundredths: 1234 displays as "12.34"; negative values leave the previous
        // text unchanged.
        if (profit >= 0) {
            profitText.setText(String.format("%.2f", profit / 100f));
        }
    }

    private void initGiftTabs() {
        // 收到礼物tab
        MyTabTableItemView receivedGiftItem = findViewById(R.id.my_wallet_tab_get_gift);
        receivedGiftItem.setLeftIcon(R.drawable.ic_gift_get);
        receivedGiftItem.setTitle("收到礼物");
        receivedGiftItem.setSubTitle("");
        receivedGiftItem.setOnClickListener(this);

        //送出礼物tab
        MyTabTableItemView sendGiftItem = findViewById(R.id.my_wallet_tab_send_gift);
        sendGiftItem.setLeftIcon(R.drawable.ic_gift_send);
        sendGiftItem.setTitle("送出礼物");
        sendGiftItem.setSubTitle("");
        sendGiftItem.setOnClickListener(this);

        // 我的银行卡tab, for matchmakers, whose gift income is paid to the card
        if (UserManager.getInstance().userInfo.isMatchMaker()) {
            MyTabTableItemView bankItem = findViewById(R.id.my_wallet_tab_bank);
            bankItem.setLeftIcon(R.drawable.vector_my_bankcard);
            bankItem.setTitle("我的银行卡");
            bankItem.setSubTitle("");
            bankItem.setOnClickListener(this);
            bankItem.setVisibility(View.VISIBLE);
            findViewById(R.id.view_bank_mask).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // All rows share this listener, so the view id decides the target; ids without a case do
        // nothing.
        switch (v.getId()) {
            case R.id.my_wallet_tab_get_gift:
                onGetGiftClicked();
                break;
            case R.id.my_wallet_tab_send_gift:
                onSendGiftClicked();
                break;
            case R.id.my_wallet_tab_bank:
                onBankCardClicked();
                break;
            default:
                break;
        }
    }

    public void onGetGiftClicked() {
        // The path is joined directly onto the base URL with no separator handling.
        String url = baseUrl + "/qiezi_web/html/getGift.html";
        openWebPage(url);
    }

    public void onSendGiftClicked() {
        String url = baseUrl + "/qiezi_web/html/sendGift.html";
        openWebPage(url);
    }

    public void onBankCardClicked() {
        // Unlike the gift rows, this goes to a native route with no URL.
        DMRouter.getInstance().build("my_bank").jump();
    }

    /**
     * Opens the generic web route, passing the full address under the "url" key.
     */
    private static void openWebPage(String url) {
        DMRouter.getInstance().build("web_ex")
                .withValue("url", url)
                .jump();
    }
}
