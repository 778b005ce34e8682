package com.ralrotia.eggplant.Pay;

/**
 * A process-wide cache of the coin balance. The value -1 means it has not been fetched yet.
 */
public class BalanceManager {

    private int balance = -1;

    public final static BalanceManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public int getBalance() {
        return balance;
    }

    /**
     * On error the cached balance is kept as it was, and only the listener is told.
     */
    public void refreshBalance(BalanceListener listener) {
        WalletService.queryBalance(new WalletService.BalanceCallback() {
            @Override
            public void onBalance(int balance) {
                BalanceManager.this.balance = balance;
                if (listener != null) {
                    listener.onUpdated();
                }
            }

            @Override
            public void onError(String msg) {
                if (listener != null) {
                    listener.onError(msg);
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
}
