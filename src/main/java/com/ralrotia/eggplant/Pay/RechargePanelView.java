/*
 * Shows six recharge buttons, each tied by index to a fixed coin amount, and starts a recharge
 * through RechargeManager when one is clicked. Before paying, it dismisses the linked
 * RechargePopView if one is set and notifies an optional RechargeCallback. Each payment result
 * shows a toast, is forwarded to that callback and is logged. Only a successful payment triggers a
 * balance refresh through BalanceManager. initPayDelayed lets callers create the RechargeManager
 * instance ahead of the first click.
 */
package com.ralrotia.eggplant.Pay;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Toast;

import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.commonutils.AsyncTasks;
import com.ralrotia.commonutils.log.Logger;
import com.ralrotia.eggplant.R;
import com.ralrotia.pay.PayCallback;
import com.ralrotia.pay.RechargeCallback;
import com.ralrotia.ui.layout.UIRelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class RechargePanelView extends UIRelativeLayout {

    private RechargePopView rechargePopView = null;
    private RechargeCallback callback;
    /**
     * Matched by position to the buttons list, so recharge_item_3 (index 2) buys 300. The
     * click-binding loop indexes this array without a length check, so it must hold at least as
     * many values as there are buttons.
     */
    private int[] coinValues = new int[]{20, 60, 300, 1080, 5000, 10000};

    /**
     * The add order recharge_item_1 to recharge_item_6 defines which index, and so which coin
     * amount, each button gets.
     */
    private final List<RechargeButton> buttons = new ArrayList<>();

    public RechargePanelView(Context context) {
        this(context, null);
    }

    public RechargePanelView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_recharge_panel, this);
        buttons.add(findViewById(R.id.recharge_item_1));
        buttons.add(findViewById(R.id.recharge_item_2));
        buttons.add(findViewById(R.id.recharge_item_3));
        buttons.add(findViewById(R.id.recharge_item_4));
        buttons.add(findViewById(R.id.recharge_item_5));
        buttons.add(findViewById(R.id.recharge_item_6));

        for (int i = 0; i < buttons.size(); i++) {
            RechargeButton button = buttons.get(i);
            int coinValue = coinValues[i];
            // coinValue is a fresh local on each pass, so every listener keeps its own amount
            // rather than the last one.
            button.setOnClickListener(v -> startRecharge(coinValue));
        }
        // Writes the amounts onto the buttons; it leaves them unlabeled if there are fewer values
        // than buttons.
        setupCoinValues();
    }

    /**
     * Optional; while it is null, startRecharge skips the dismiss step.
     */
    void setRechargePopView(RechargePopView rechargePopView) {
        this.rechargePopView = rechargePopView;
    }

    private void setupCoinValues() {
        if (coinValues.length < buttons.size()){
            return;
        }

        for (int i = 0; i < buttons.size(); i++) {
            buttons.get(i).setCoinValue(coinValues[i]);
        }
    }

    /**
     * Asks BalanceManager to refresh; this view takes no action on either the update or the error.
     */
    public void refreshBalance() {
        BalanceManager.getInstance().refreshBalance(new BalanceManager.BalanceListener() {
            @Override
            public void onUpdated() {

            }

            @Override
            public void onError(String error) {
            }
        });
    }

    public void initPayDelayed() {
        // Creates the RechargeManager instance after a 200 delay instead of during the caller's work.
        AsyncTasks.runDelayed(RechargePanelView::initPay, 200);
    }

    /**
     * getInstance is called only to create the instance. Any exception is printed and swallowed so
     * it does not escape the delayed task.
     */
    private static void initPay() {
        try {
            RechargeManager.getInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters: the pop view closes and the callback hears onRechargeStart before the payment
     * request is sent.
     */
    public void startRecharge(int coin) {
        if (rechargePopView != null){
            rechargePopView.dismiss();
        }
        Logger.info("Recharge", "start recharge coin: " + coin);
        if(callback != null)
            callback.onRechargeStart(coin);
        RechargeManager.getInstance().recharge(coin, new PayCallback() {
            @Override
            public void onPaySuccess(int realSaveNum) {
                showToast("充值成功");
                if(callback != null)
                    callback.onPaySuccess(realSaveNum);
                refreshBalance();
                Logger.info("Recharge", "realSaveNum: " + realSaveNum);
            }

            @Override
            public void onPayError(int code, String msg) {
                showToast("充值失败( " + code + ") " + msg);
                if(callback != null)
                    callback.onPayFailed(code, msg);
                Logger.info("Recharge", "onPayFailed, code: " + code + " msg: " + msg);
            }

            @Override
            public void onPayCancel() {
                showToast("已取消");
                if(callback != null)
                    callback.onPayCanceled();
                Logger.info("Recharge", "recharge canceled!");
            }
        });
    }

    /**
     * Uses the current activity from AppContextHolder rather than this view's own context.
     */
    private void showToast(String msg) {
        Toast.makeText(AppContextHolder.getCurrentActivity(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * May be null; every use in startRecharge checks for null first.
     */
    public void setCallback(RechargeCallback callback) {
        this.callback = callback;
    }
}
