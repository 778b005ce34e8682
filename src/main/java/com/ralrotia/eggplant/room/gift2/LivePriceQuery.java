/*
 * Returns the current live price for one liveId. It caches the last server response and reuses it
 * while the current time lies inside that response's price window. When the cache is missing or
 * out of window, it queries GiftService, stores the response and reports the amount on the UI
 * thread. A failed query, or a fresh response whose window does not cover now, reports a fallback
 * amount of 20. clearPrice drops the cache so that the next fetch queries again.
 */
package com.ralrotia.eggplant.room.gift2;

import com.ralrotia.commonutils.ThreadUtils;
import com.ralrotia.commonutils.log.Logger;
import com.ralrotia.eggplant.Pay.GiftService;

import bellenor.FcgiQzGift;

public class LivePriceQuery {

    public interface AmountCallback {
        void onAmount(int price);
    }

    public long liveId;
    public LivePriceQuery(long liveId) {
        this.liveId = liveId;
    }

    private FcgiQzGift.QueryOnLivePriceRsp priceInfo;

    /**
     * The cached path answers synchronously on the caller's thread; the query path answers later
     * on the UI thread.
     */
    public void fetchAmount(AmountCallback callback) {
        if(!isPriceExpired(priceInfo)) {
            if(callback != null) {
                callback.onAmount(priceInfo.getCurrentAmt());
            }
            return;
        }

        GiftService.queryLivePrice(liveId, new GiftService.LivePriceCallback() {
            @Override
            public void onSuccess(FcgiQzGift.QueryOnLivePriceRsp rsp) {
                Logger.info("[onLivePrice]", "rsp:" + rsp.toString());
                ThreadUtils.runOnUiThreadDelayed(() -> applyPrice(rsp, callback), 0);
            }

            private void applyPrice(FcgiQzGift.QueryOnLivePriceRsp rsp, AmountCallback callback) {
                // The response is stored even when it is out of window, but such a cache only
                // leads to another query on the next fetch.
                priceInfo = rsp;
                if(callback != null) {
                    if(isPriceExpired(priceInfo)) {
                        callback.onAmount(20);
                    } else {
                        callback.onAmount(priceInfo.getCurrentAmt());
                    }
                }
            }

            @Override
            public void onError(String error) {
                Logger.info("[onLivePrice]", "error:" + error);
                ThreadUtils.runOnUiThreadDelayed(() -> notifyDefaultAmount(callback), 0);
            }

            private void notifyDefaultAmount(AmountCallback callback) {
                if(callback != null) {
                    callback.onAmount(20);
                }
            }

        });
    }

    public void clearPrice() {
        priceInfo = null;
    }

    /**
     * A null response counts as expired. The bounds are inclusive: with a start of 1000 and an end
     * of 2000, a time of 2000 is valid and 2001 is expired.
     */
    private boolean isPriceExpired(FcgiQzGift.QueryOnLivePriceRsp priceRsp) {
        if(priceRsp == null) {
            return true;
        }

        long curr = System.currentTimeMillis();
        if(curr < priceRsp.getCurrentAmtStart() ||
                curr > priceRsp.getCurrentAmtEnd()) {
            return true;
        }

        return false;
    }
}
