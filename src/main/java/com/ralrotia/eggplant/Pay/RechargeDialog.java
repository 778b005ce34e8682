/*
 * Shows a bottom-sheet dialog with six recharge tiles, a balance line and a confirm button. The
 * constructor maps the tiles to coinOptions by position, shows the cached balance, starts a
 * refresh and schedules RechargeManager setup. A click on a tile selects it and restyles the
 * others. A click on confirm closes the dialog and launches payment through RechargeManager. The
 * payment result goes both to a toast and to the PayCallback set through setListener.
 */
package com.ralrotia.eggplant.Pay;

import android.content.Context;
import android.support.design.widget.BottomSheetDialog;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrotia.commonutils.AppContext;
import com.ralrotia.commonutils.ThreadUtils;
import com.ralrotia.eggplant.R;
import com.ralrotia.pay.PayCallback;
import com.ralrotia.ui.button.UIButton;

import java.util.ArrayList;
import java.util.List;

public class RechargeDialog implements View.OnClickListener {

    private BottomSheetDialog dialog;
    private UIButton confirmButton;
    private List<RechargeButton> buttons = new ArrayList<>();
    /**
     * Position i here belongs to recharge_item_(i+1); both fillCoinValues and amountOf depend on
     * this order.
     */
    private static int[] coinOptions = new int[]{
            60, 300, 1080, 5000, 10000, 30000,
    };

    private RechargeButton selectedButton;
    private TextView balanceText;
    private PayCallback listener;

    public RechargeDialog(Context context) {
        dialog = new BottomSheetDialog(context);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.layout_recharge_dialog_view);
        confirmButton = dialog.findViewById(R.id.recharge_confirm_button);
        balanceText = dialog.findViewById(R.id.recharge_panel_balance);
        confirmButton.setOnClickListener(this);

        // The order of insertion must match coinOptions, because fillCoinValues pairs
        // buttons.get(i) with coinOptions[i].
        buttons.add(dialog.findViewById(R.id.recharge_item_1));
        buttons.add(dialog.findViewById(R.id.recharge_item_2));
        buttons.add(dialog.findViewById(R.id.recharge_item_3));
        buttons.add(dialog.findViewById(R.id.recharge_item_4));
        buttons.add(dialog.findViewById(R.id.recharge_item_5));
        buttons.add(dialog.findViewById(R.id.recharge_item_6));

        for (RechargeButton btn : buttons) {
            btn.setOnClickListener(this);
        }

        fillCoinValues();
        loadBalance();
        // Runs last, after the views are wired, and is deferred by 200 ms on the UI thread.
        scheduleSdkInit();
    }

    private void fillCoinValues() {
        for (int i = 0; i < buttons.size(); i++) {
            RechargeButton btn = buttons.get(i);
            btn.setCoinValue(coinOptions[i]);
        }
    }

    private void scheduleSdkInit() {
        ThreadUtils.runOnUiThreadDelayed(() -> initRechargeManager(), 200);
    }

    /**
     * The first getInstance call builds the singleton, whose constructor calls initSdk. Any
     * exception is printed and swallowed, so the delayed task does not throw.
     */
    private static void initRechargeManager() {
        try {
            RechargeManager.getInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadBalance() {
        // Shows the cached value at once; before any fetch this is -1, which showBalance displays
        // as a dash.
        showBalance(BalanceManager.getInstance().getBalance());
        BalanceManager.getInstance().refreshBalance(new BalanceManager.BalanceListener() {

            @Override
            public void onUpdated() {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the balance back from BalanceManager, which has already stored it
                        // before calling onUpdated.
                        int balance = BalanceManager.getInstance().getBalance();
                        showBalance(balance);
                    }
                });
            }

            @Override
            public void onError(String msg) {

            }
        });
    }


    private void showBalance(int balance) {
        // Any negative value, such as the -1 "not fetched" marker, shows a dash instead of a
        // number.
        if (balance < 0) {
            balanceText.setText("账户剩余：-金币");
        } else {
            balanceText.setText(String.format("账户剩余：%d金币", balance));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.recharge_confirm_button) {
            submitPayment();
        } else {
            // Every click that is not on the confirm button is treated as a tile click, identified
            // by its view ID.
            selectButton(v.getId());
        }
    }

    private void submitPayment() {
        // The sheet is dismissed before payment starts. With no tile selected, amountOf returns 0
        // and that amount goes to onPayStatus and recharge.
        hide();
        int amount = amountOf(selectedButton);
        if (listener != null) {
            // The outside listener hears the chosen coin amount before the payment SDK is
            // launched.
            listener.onPayStatus(amount);
        }

        RechargeManager.getInstance().recharge(amount, new PayCallback() {
            @Override
            public void onPaySuccess(int amount) {
                showToast("充值成功");
                if (listener != null) {
                    listener.onPaySuccess(amount);
                }

            }

            @Override
            public void onPayError(int code, String error) {
                showToast("充值失败( " + code + ") " + error);
                if (listener != null) {
                    listener.onPayError(code, error);
                }

            }

            @Override
            public void onPayCancel() {
                showToast("已取消");
                if (listener != null) {
                    listener.onPayCancel();
                }

            }
        });
    }

    private void showToast(String message) {
        Toast.makeText(AppContext.getContext(), message, Toast.LENGTH_LONG).show();
    }


    private void selectButton(int id) {
        for (RechargeButton btn : buttons) {
            if (btn.getId() == id) {
                btn.setState(RechargeButton.ButtonState.SELECTED);
                // Only the tile whose ID matches is remembered, and all other tiles are reset to
                // NORMAL in the same pass.
                selectedButton = btn;
            } else {
                btn.setState(RechargeButton.ButtonState.NORMAL);
            }
        }
        refreshConfirmButton();
    }

    private void refreshConfirmButton() {
        if (selectedButton != null) {
            // The confirm button switches between state 0 when a tile is selected and state 3 when
            // none is.
            confirmButton.setState(0);
        } else {
            confirmButton.setState(3);
        }
        int amount = amountOf(selectedButton);
        if (amount > 0) {
            // The coin amount is divided by 10 with integer division, so 1080 coins shows
            // "确认支付（108元）" and 60 shows 6.
            confirmButton.setText(String.format("确认支付（%d元）", amount / 10));
        }
    }

    private int amountOf(RechargeButton btn) {
        if (btn == null) {
            return 0;
        }

        int index = 0;
        // recharge_item_1 matches no case and keeps index 0, as does any unmatched ID.
        switch (btn.getId()) {
            case R.id.recharge_item_2:
                index = 1;
                break;
            case R.id.recharge_item_3:
                index = 2;
                break;
            case R.id.recharge_item_4:
                index = 3;
                break;
            case R.id.recharge_item_5:
                index = 4;
                break;
            case R.id.recharge_item_6:
                index = 5;
                break;
        }

        return coinOptions[index];
    }


    public void setListener(PayCallback callback) {
        this.listener = callback;
    }

    public void show() {
        dialog.show();
    }

    public void hide() {
        dialog.dismiss();
    }

}
