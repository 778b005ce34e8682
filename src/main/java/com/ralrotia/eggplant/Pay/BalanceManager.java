/*
 * Holds the process-wide last-known coin balance and profit, and refreshes each from WalletService
 * on request. refreshBalance and fetchProfit each send one query. On success they write the shared
 * field before notifying anyone, so a listener that calls getBalance or getProfit sees the new
 * value. On error the cached value stays as it was, which keeps it at -1 if no fetch has ever
 * succeeded.
 */
package com.ralrotia.eggplant.Pay;

import com.jeremyliao.liveeventbus.LiveEventBus;

/**
 * A process-wide cache of the coin balance and of the gift income (profit, in cents). The value
 * -1 means it has not been fetched yet.
 */
public class BalanceManager {

    private int balance = -1;
    private int profit = -1;

    /**
     * Uses the holder idiom: the instance is built when getInstance first loads InstanceHolder,
     * and JVM class initialisation guarantees one instance across threads.
     */
    public final static BalanceManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public int getBalance() {
        return balance;
    }

    public void refreshBalance(BalanceListener listener) {
        WalletService.queryBalance(new WalletService.BalanceCallback() {
            @Override
            public void onBalance(int balance) {
                // The field is written before the bus post and before the listener, because
                // RechargeDialog's onUpdated reads getBalance() instead of taking a value.
                BalanceManager.this.balance = balance;
                // The wallet page shows each new balance.
                LiveEventBus.get("WALLET_BALANCE_UPDATE").post(balance);
                if (listener != null) {
                    listener.onUpdated();
                }
            }

            @Override
            public void onError(String msg) {
                // An error only reaches the listener; the cached balance is not reset.
                if (listener != null) {
                    listener.onError(msg);
                }
            }
        });
    }

    public int getProfit() {
        return profit;
    }

    /**
     * Like refreshBalance, for the profit.
     */
    public void fetchProfit(ProfitListener listener) {
        WalletService.queryProfit(new WalletService.ProfitCallback() {
            @Override
            public void onProfit(int profit) {
                // Stored before onProfitChanged, matching refreshBalance, so getProfit agrees with
                // the value passed to the listener.
                BalanceManager.this.profit = profit;
                if (listener != null) {
                    listener.onProfitChanged(profit);
                }
            }

            @Override
            public void onError(String msg) {
                if (listener != null) {
                    listener.onRechargeError(msg);
                }
            }
        });
    }

    private static class InstanceHolder {
        private static final BalanceManager INSTANCE = new BalanceManager();
    }

    public interface BalanceListener {
        void onUpdated();

        void onError(String msg);
    }

    public interface ProfitListener {
        void onProfitChanged(int profit);

        void onRechargeError(String msg);
    }
}
