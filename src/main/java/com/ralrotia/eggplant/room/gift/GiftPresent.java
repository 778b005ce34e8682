/*
 * Describes one gift display from a sender to a receiver. It carries the GiftItem, whether it is
 * the first display, optional lifecycle callbacks and a string key built from the sender uid,
 * receiver uid and gift id. Two presents are equal when sender and receiver compare equal and the
 * gift ids match, and the key groups presents by those three ids for use as a map key.
 */
package com.ralrotia.eggplant.room.gift;

import android.support.annotation.Nullable;

import com.ralrotia.eggplant.model.RoomMember;

public class GiftPresent {
    public RoomMember sender;
    public RoomMember receiver;
    public GiftItem gift;
    /**
     * Chooses which animation branch GiftPresentAnimator.show takes.
     */
    public boolean isFirst;
    public PresentListener listener;

    public String key;

    public GiftPresent(RoomMember sender, RoomMember receiver, GiftItem giftItem, boolean first) {
        this.sender = sender;
        this.receiver = receiver;
        gift = giftItem;
        isFirst = first;
        // Computed once here, so changing sender, receiver or gift afterwards leaves the key as it
        // was.
        key = String.format("%d_%d_%d", sender.uid, receiver.uid, gift.giftId);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj == null) {
            return false;
        }

        if (this == obj) {
            return true;
        }

        boolean result = false;
        if (obj instanceof GiftPresent) {
            GiftPresent otherPresent = (GiftPresent) obj;
            if (sender.equals(otherPresent.sender) && receiver.equals(otherPresent.receiver)
                    && gift.giftId == otherPresent.gift.giftId) {
                result = true;
            }
        }
        return result;
    }

    public void setListener(PresentListener listener) {
        this.listener = listener;
    }

    public interface PresentListener {
        void onStart();

        void onCancel();

        void onEnd();
    }

}
