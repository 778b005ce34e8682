/*
 * Card binding form with cardholder name, card number and identity number fields. Every card
 * number edit is reformatted into groups of four, with the cursor moved to match. The digits,
 * without spaces, are sent for a bank lookup whose result reveals the identity section and shows
 * the bank name and card type. Each edit also rechecks whether all three fields are filled to
 * enable the bind button. Binding goes through BankViewModel; success posts the card on the
 * "event_bind_bank_info" event and closes the page, while errors show a toast or a dialog. Leaving
 * with any field filled asks for confirmation first.
 */
package com.ralrotia.eggplant.wallet.bank;

import android.arch.lifecycle.ViewModelProviders;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.commonutils.CornerBackground;
import com.ralrotia.commonutils.KeyboardUtils;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.room.bottomview.BottomActionSheet;
import com.ralrotia.eggplant.room.bottomview.BottomViewHelper;
import com.ralrotia.eggplant.utils.StatusBarUtils;
import com.ralrotia.eggplant.utils.ToastUtils;
import com.ralrotia.network.NetError;
import com.ralrotia.route.DMRouteUri;
import com.ralrotia.ui.base.BaseActivity;
import com.jeremyliao.liveeventbus.LiveEventBus;

@DMRouteUri(host = "bind_bank")
public class BindBankActivity extends BaseActivity implements View.OnClickListener, InputView.EditListener, InputView.NoticeListener {

    private InputView nameInput;
    private InputView cardIdInput;
    private InputView identityInput;
    private ViewGroup identityContainer;
    private TextView cardTypeText;
    private TextView bindButton;
    private BankViewModel bankViewModel;
    /**
     * Card number text as formatted on the previous edit. A longer new formatted text means
     * characters were added; a shorter or equal one means characters were deleted.
     */
    private String formattedCardNumber = "";


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_bank);
        // Scoped to this activity, so the ViewModel and its LiveData survive configuration
        // changes.
        bankViewModel = ViewModelProviders.of(this).get(BankViewModel.class);
        initViews();
        observeViewModel();
        StatusBarUtils.setupStatusBar(getWindow(), Color.WHITE, Color.WHITE, findViewById(R.id.fl_top_content));
        KeyboardUtils.hideKeyboard(this, null);
    }

    private void observeViewModel() {
        // Registered after initViews because the handlers use the views it looks up.
        bankViewModel.getBoundBankInfo().observe(this, this::showBankInfo);
        bankViewModel.getBankInfo().observe(this, this::onBindSuccess);
        bankViewModel.getErrorLiveData().observe(this, this::showBindError);
    }

    private void showBankInfo(BankCardInfo bankCardInfo) {
        if (bankCardInfo == null) {
            return;
        }
        // Nothing changes unless at least one of bank name and card type is present; until then
        // the identity section keeps its layout visibility.
        if (TextUtils.isEmpty(bankCardInfo.bankName) && TextUtils.isEmpty(bankCardInfo.cardType)) {
            return;
        }
        identityContainer.setVisibility(View.VISIBLE);
        cardTypeText.setText(bankCardInfo.bankName + " " + bankCardInfo.cardType);
    }

    private void onBindSuccess(BankCardInfo bankInfo) {
        LiveEventBus.get("event_bind_bank_info").post(bankInfo);
        finish();
    }

    private void showBindError(NetError error) {
        if (error == null) {
            return;
        }
        // Code 9002 is what BankViewModel posts when offline, and bizCode 10000 shows the server
        // message in a dialog. Any other error is not shown.
        if (error.code == 9002) {
            ToastUtils.show(AppContextHolder.getCurrentActivity(), "网络异常");
        } else if (error.bizCode == 10000) {
            BankAlertDialog alertDialog = new BankAlertDialog(this);
            alertDialog.setTitle("绑定失败").setMessage(error.message).setButton("我知道了").show();
        }
    }

    private void initViews() {
        bindButton = findViewById(R.id.tv_bind_card);
        bindButton.setOnClickListener(this);
        // Starts disabled at half opacity; onEdit switches enabled state and opacity together as
        // the fields fill or empty.
        bindButton.setEnabled(false);
        bindButton.setAlpha(0.5f);
        CornerBackground.create(new int[]{R.color.colorF41A8A, R.color.colorFF4837},
                new int[]{R.color.color80F41A8A, R.color.color80FF4837},
                GradientDrawable.Orientation.LEFT_RIGHT,
                new float[]{24f}).apply(bindButton);

        findViewById(R.id.iv_back).setOnClickListener(this);

        identityContainer = findViewById(R.id.ll_card_identity_content);
        nameInput = findViewById(R.id.input_name_view);
        nameInput.getInputEt().setInputType(InputType.TYPE_CLASS_TEXT);
        cardIdInput = findViewById(R.id.input_cardId_view);
        cardIdInput.getInputEt().setInputType(InputType.TYPE_CLASS_NUMBER);
        cardTypeText = findViewById(R.id.tv_card_type);

        identityInput = findViewById(R.id.input_card_identity_view);
        identityInput.getInputEt().setInputType(InputType.TYPE_CLASS_TEXT);

        // All three fields report edits so the button state stays current. Only the name field has
        // the notice callback, which opens the cardholder dialog.
        nameInput.setEditListener(this);
        nameInput.setNoticeListener(this);
        cardIdInput.setEditListener(this);
        identityInput.setEditListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.tv_bind_card:
                // Completeness is rechecked at click time, and the formatting spaces are stripped
                // from the card number before it is sent.
                if (isInputComplete()) {
                    bankViewModel
                            .bindBankCard(nameInput.getInputText(),
                                    identityInput.getInputText(),
                                    stripSpaces(cardIdInput.getInputText()));
                }
                break;
        }
    }

    @Override
    public void onEdit(InputView inputView, String content) {
        // Only card number edits are reformatted. The cursor position is read before setText and
        // then set again afterwards.
        if (cardIdInput == inputView) {
            String formatText = formatCardNumber(content);
            if (!formatText.equals(content)) {
                // 添加空格
                boolean addState = formatText.length() > formattedCardNumber.length();
                int pos = inputView.getInputEt().getSelectionStart();
                inputView.getInputEt().setText(formatText);

                // Adding: typing 5 after "1234" gives content "12345", formatted as "1234 5". The
                // cursor was at 5, a multiple of 5, so it moves to 6, past the new space and after
                // the 5. Cursors at other positions keep their index.
                if (addState) {
                    if (pos != 0 && pos % 5 == 0) {
                        if (pos >= formatText.length()) {
                            inputView.getInputEt().setSelection(formatText.length());
                        } else {
                            inputView.getInputEt().setSelection(pos + 1);
                        }
                    } else {
                        inputView.getInputEt().setSelection(pos);
                    }
                } else {
                    // Deleting: removing the 5 from "1234 5" leaves "1234 ", formatted as "1234".
                    // The cursor at 5 moves to 4 because the trailing space is gone.
                    if (pos != 0 && pos % 5 == 0) {
                        inputView.getInputEt().setSelection(pos - 1);
                    } else {
                        inputView.getInputEt().setSelection(pos);
                    }
                }
            }

            // Whether or not the text was reformatted, a cursor resting right after a separator
            // (index 5, 10 or 15) is moved before it.
            int pos = inputView.getInputEt().getSelectionStart();
            if (pos != 0 && pos % 5 == 0) {
                inputView.getInputEt().setSelection(pos - 1);
            }
            formattedCardNumber = formatText;

            Log.d("BindBankActivity", "onEdit: formatText = " + formatText + ", unFormatText = " + stripSpaces(formatText));
            // 如果输入的内容发生变化，就请求数据
            bankViewModel.fetchBankCardInfo(stripSpaces(formatText));
        }
        // Rechecked after an edit in any of the three fields, so clearing one field disables the
        // button again.
        if (isInputComplete()) {
            bindButton.setEnabled(true);
            bindButton.setAlpha(1f);
        } else {
            bindButton.setEnabled(false);
            bindButton.setAlpha(0.5f);
        }
    }

    /**
     * Inserts a space after every four digits except at the end. "12345678" gives "1234 5678"
     * because the loop stops once exactly four digits remain; "123456789" gives "1234 5678 9", and
     * empty input gives an empty string.
     */
    private String formatCardNumber(String input) {
        String unFormatText = stripSpaces(input);
        StringBuilder outPut = new StringBuilder();
        int pos = 0;
        while (pos + 4 < unFormatText.length()) {
            outPut.append(unFormatText.substring(pos, pos + 4));
            outPut.append(" ");
            pos += 4;
        }
        outPut.append(unFormatText.substring(pos));
        return outPut.toString();
    }

    /**
     * Splits on single spaces and joins the non-blank pieces, so "1234 5678" and "1234  5678 "
     * both give "12345678".
     */
    private String stripSpaces(String text) {
        String[] cardNumberStr = text.split(" ");
        StringBuilder cardNumberBuilder = new StringBuilder();
        for (int i = 0; i < cardNumberStr.length; i++) {
            if (!"".equals(cardNumberStr[i].trim())) {
                cardNumberBuilder.append(cardNumberStr[i]);
            }
        }
        return cardNumberBuilder.toString();
    }

    /**
     * Only checks that each field is non-empty; the card number's length and format are not
     * validated here.
     */
    private boolean isInputComplete() {
        return !(TextUtils.isEmpty(nameInput.getInputText())
                || TextUtils.isEmpty(cardIdInput.getInputText())
                || TextUtils.isEmpty(identityInput.getInputText()));
    }

    @Override
    public void onNotice() {
        // If the keyboard is up, the status bar padding is adjusted before the cardholder rules
        // dialog is shown.
        if (KeyboardUtils.isKeyboardShowing(this)) {
            StatusBarUtils.adjustStatusBarPadding(getWindow().getDecorView());
        }
        BankAlertDialog alertDialog = new BankAlertDialog(this);
        alertDialog.setTitle("持卡人说明")
                .setMessage("1.为保障你的资金安全，请绑定持卡人本人的储蓄卡，一个欢遇ID只能绑定一位持卡人身份下的银行。\n" +
                        "2.如有特殊情况需要修改银行卡，请添加欢遇客服微信号【support-example】说明情况。")
                .setButton("我知道了").show();
    }

    @Override
    public void onBackPressed() {
        // Open bottom views consume the back press first. With all three fields empty, the page
        // closes at once; otherwise an action sheet asks before discarding, and only its confirm
        // button finishes the activity.
        if (BottomViewHelper.handleBackPressed(this)) {
            return;
        }
        if (TextUtils.isEmpty(nameInput.getInputText())
                && TextUtils.isEmpty(cardIdInput.getInputText())
                && TextUtils.isEmpty(identityInput.getInputText())) {
            super.onBackPressed();
        } else {
            BottomActionSheet bottomActionSheet = new BottomActionSheet(this);
            bottomActionSheet.setMessage("是否放弃绑定银行卡？")
                    .setConfirmText("放弃绑定")
                    .setConfirmColor(Color.BLACK)
                    .setOnConfirmListener(new BottomActionSheet.OnConfirmListener() {
                        @Override
                        public void onConfirm() {
                            finish();
                        }
                    }).show();
        }
    }
}
