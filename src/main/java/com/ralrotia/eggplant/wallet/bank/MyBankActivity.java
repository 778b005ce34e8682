/*
 * Shows the user's bound bank card, or an add-card panel when there is none. onCreate inflates the
 * layout, binds the views, subscribes to the "event_bind_bank_info" bus event, then gets the
 * BankViewModel, observes its card list and asks it to fetch. Both the list observer and the bus
 * event lead to showBankCard, which fills the card panel and colours it from a theme table keyed
 * by bank code. Tapping the add panel routes to "bind_bank", and the back button finishes the
 * activity.
 */
package com.ralrotia.eggplant.wallet.bank;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrotia.commonutils.CornerBackground;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.utils.StatusBarUtils;
import com.ralrotia.eggplant.utils.ToastUtils;
import com.ralrotia.route.DMRouteUri;
import com.ralrotia.route.DMRouter;
import com.ralrotia.ui.base.BaseActivity;
import com.jeremyliao.liveeventbus.LiveEventBus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@DMRouteUri(host = "my_bank")
public class MyBankActivity extends BaseActivity implements View.OnClickListener {

    private TextView bankName;
    private TextView bankType;
    private TextView cardNumber;
    private ImageView bankIcon;
    private ViewGroup cardLayout;
    private ViewGroup addBankLayout;
    private BankViewModel viewModel;

    /**
     * Theme table keyed by upper-case bank code. It is filled in the instance initializer below,
     * so it is complete before onCreate runs; codes not found here use defaultTheme.
     */
    private Map<String, BankTheme> themes = new HashMap<>();
    private BankTheme defaultTheme = new BankTheme(R.color.color3E3F49, R.color.color3E3F49);

    {
        themes.put("ICBC", new BankTheme(R.color.colorC82B2B, R.drawable.ic_bank_icbc));
        themes.put("BOC", new BankTheme(R.color.colorC82B2B, R.drawable.ic_bank_boc));
        themes.put("CMB", new BankTheme(R.color.colorC82B2B, R.drawable.ic_bank_cmb));
        themes.put("HXB", new BankTheme(R.color.colorC82B2B, R.drawable.ic_bank_hxb));
        themes.put("ABOC", new BankTheme(R.color.color008738, R.drawable.ic_bank_aboc));
        themes.put("PSBC", new BankTheme(R.color.color008738, R.drawable.ic_bank_psbc));
        themes.put("CCB", new BankTheme(R.color.color0265FF, R.drawable.ic_bank_ccb));
        themes.put("CIB", new BankTheme(R.color.color0265FF, R.drawable.ic_bank_cib));
        themes.put("BOCM", new BankTheme(R.color.color1D2089, R.drawable.ic_bank_bocm));
        themes.put("SPDB", new BankTheme(R.color.color1D2089, R.drawable.ic_bank_spdb));
        themes.put("PAB", new BankTheme(R.color.colorD74A1C, R.drawable.ic_bank_pab));
        themes.put("CMBC", new BankTheme(R.color.color0F8C8D, R.drawable.ic_bank_cmbc));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_bank);
        StatusBarUtils.setStatusBar(getWindow(), -1, -1, false,
                true, findViewById(R.id.fl_top_content));

        findViews();

        observeBankInfo();

        // bindViewModel must run before fetchBankCardList because it is what assigns viewModel;
        // calling fetch first would throw a NullPointerException.
        bindViewModel();
        viewModel.fetchBankCardList();
    }

    private void observeBankInfo() {
        MyBankActivity activity = this;
        // The bus observer uses this activity as its lifecycle owner. Each BankCardInfo posted
        // under this key shows a success toast and replaces the card on screen.
        LiveEventBus.get("event_bind_bank_info", BankCardInfo.class)
                .observe(this,
                        activity::onBankAdded
                );
    }

    private void onBankAdded(BankCardInfo bankCardInfo) {
        ToastUtils.show(this, "添加银行卡成功！");
        showBankCard(bankCardInfo);
    }

    /**
     * A null card does nothing and leaves whichever panel is visible. Otherwise the add panel is
     * hidden and the card panel is shown with the name, type, masked number, theme colour and
     * icon.
     */
    private void showBankCard(@Nullable BankCardInfo bankCard) {
        if (bankCard != null) {
            addBankLayout.setVisibility(View.GONE);
            cardLayout.setVisibility(View.VISIBLE);
            bankName.setText(bankCard.bankName);
            bankType.setText(bankCard.cardType);
            String mask = maskCardNumber(bankCard.cardNumber);
            cardNumber.setText(mask);

            // Upper-casing lets a code such as "icbc" match the "ICBC" key. bankCode must be
            // non-null at this point.
            String upperCaseCode = bankCard.bankCode.toUpperCase();
            BankTheme theme = themes.get(upperCaseCode);
            if (theme == null) {
                theme = defaultTheme;
            }

            // Replaces the default rounded background set in findViews with the bank's colour,
            // using the same 6f corner radius.
            CornerBackground.create(theme.backgroundColor, new float[]{6f})
                    .applyTo(cardLayout);

            bankIcon.setImageResource(theme.iconRes);
        }
    }

    private void bindViewModel() {
        viewModel = ViewModelProviders.of(this).get(BankViewModel.class);
        MyBankActivity activity = this;
        viewModel.getBankInfoList().observe(this,
                activity::updateBankView
        );
    }

    /**
     * A null or empty list shows the add-card panel. Otherwise only the first card is displayed.
     */
    private void updateBankView(List<BankCardInfo> bankCards) {
        if (bankCards == null || bankCards.isEmpty()) {
            addBankLayout.setVisibility(View.VISIBLE);
            cardLayout.setVisibility(View.GONE);
        } else {
            showBankCard(bankCards.get(0));
        }
    }

    private void findViews() {
        bankName = findViewById(R.id.tv_bank_name);
        bankType = findViewById(R.id.tv_bank_type);
        cardNumber = findViewById(R.id.tv_bank_cardId);
        cardLayout = findViewById(R.id.cl_card_content);
        addBankLayout = findViewById(R.id.ll_add_bank_content);
        bankIcon = findViewById(R.id.iv_bank_icon);

        // Default rounded backgrounds, applied before any data arrives.
        CornerBackground.create(R.color.white5, new float[]{6f}).applyTo(addBankLayout);
        CornerBackground.create(R.color.colorC82B2B, new float[]{6f}).applyTo(cardLayout);

        findViewById(R.id.iv_back).setOnClickListener(this);
        cardLayout.setOnClickListener(this);
        addBankLayout.setOnClickListener(this);
    }

    /**
     * Keeps only the last four characters, so "6222020012345678" becomes "**** **** **** 5678".
     * Input shorter than four characters yields an empty string.
     */
    private String maskCardNumber(String cardNumber) {
        if (cardNumber.length() < 4) {
            return "";
        }
        return "**** **** **** " + cardNumber.substring(cardNumber.length() - 4);
    }

    @Override
    public void onClick(View v) {
        // Only the add panel and the back button have an action here.
        switch (v.getId()) {
            case R.id.ll_add_bank_content:
                DMRouter.getInstance().build("bind_bank").jump();
                break;

            case R.id.iv_back:
                finish();
                break;
        }
    }


    /**
     * Pairs a background colour resource with an icon drawable resource for one bank.
     */
    private static class BankTheme {
        private int backgroundColor;
        private int iconRes;

        private BankTheme(int backgroundColor, int iconRes) {
            this.backgroundColor = backgroundColor;
            this.iconRes = iconRes;
        }


    }
}
