/*
 * Collects repeated gift sends into counted batches. sendGift posts the merge step through
 * ThreadUtils. The first send for a receiver and gift opens a batch and schedules its flush, while
 * later sends with the same key only raise its count. When the delay ends, the listener gets the
 * receiver, gift and total, and the key is dropped so the next send opens a new batch.
 */
package com.ralrotia.eggplant.room.gift;

import com.ralrotia.commonutils.ThreadUtils;
import com.ralrotia.eggplant.model.RoomMember;

import java.util.HashMap;
import java.util.Map;

public class GiftBatcher {
    private BatchListener listener;
    /**
     * Open batches keyed by receiver uid and gift id; a key stays here from the first send until
     * its delayed flush runs.
     */
    private Map<String, PendingGift> pending = new HashMap<>();

    public interface BatchListener {
        void onBatchReady(RoomMember user, GiftItem gift, int count);
    }

    public GiftBatcher(BatchListener listener) {
        this.listener = listener;
    }

    public void sendGift(final RoomMember receiver, final GiftItem gift) {
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                addOrMerge(receiver, gift);
            }
        });
    }

    // Repeated gifts to the same user within the delay are counted into one batch
    private void addOrMerge(final RoomMember user, final GiftItem gift) {
        final String key = String.format("%d_%d", user.uid, gift.giftId);
        if (pending.containsKey(key)) {
            PendingGift pendingGift = pending.get(key);
            pendingGift.count += 1;
        } else {
            final PendingGift pendingGift = new PendingGift(user, gift, 1);
            pending.put(key, pendingGift);
            // The delay counts from the first send and later sends do not extend it; for example,
            // three sends of a gift whose comboCount is 0 inside 500 ms yield one onBatchReady
            // with count 3.
            int delay = gift.comboCount == 0 ? 500 : 1000;
            ThreadUtils.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onBatchReady(pendingGift.user, pendingGift.gift, pendingGift.count);
                    }
                    // Dropping the key after the callback lets the next send for this receiver and
                    // gift open a fresh batch at count 1.
                    pending.remove(key);
                }
            }, delay);
        }
    }

    class PendingGift {
        public RoomMember user;
        public GiftItem gift;
        public int count;

        public PendingGift(RoomMember user, GiftItem gift, int count) {
            this.user = user;
            this.gift = gift;
            this.count = count;
        }
    }
}
