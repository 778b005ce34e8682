/*
 * Shows gift presents on two animators stacked 62 dp apart and queues the rest. enqueue wraps the
 * arguments in a GiftPresent, and pickAnimator chooses among three options. It takes the animator
 * already showing an equal present, else an idle one when nothing waits, else the primary one for
 * a first present. With no animator chosen, the present goes into pending. When an animator's show
 * ends or is cancelled, that animator takes the oldest pending present, or hides if none is left.
 */
package com.ralrotia.eggplant.room.gift;

import android.app.Activity;

import com.ralrotia.commonutils.AppContext;
import com.ralrotia.eggplant.model.RoomMember;
import com.ralrotia.ui.base.DensityUtils;

import java.util.LinkedHashMap;

public class GiftPresentQueue {
    private GiftPresentAnimator primaryAnimator;
    private GiftPresentAnimator secondaryAnimator;
    /**
     * Presents waiting for an animator, keyed by GiftPresent.key in insertion order, so the oldest
     * plays next.
     */
    private LinkedHashMap<String, GiftPresent> pending = new LinkedHashMap<>();

    public GiftPresentQueue(Activity activity, int topMargin) {
        primaryAnimator = new GiftPresentAnimator(activity, topMargin);
        // A smaller margin places the secondary view 62 dp above the primary one.
        int topMargin2 = topMargin - DensityUtils.dp2px(AppContext.getContext(), 62);
        secondaryAnimator = new GiftPresentAnimator(activity, topMargin2);
    }

    public void enqueue(RoomMember sender,
                        RoomMember receiver,
                        GiftItem gift,
                        boolean first,
                        GiftPresent.PresentListener listener) {
        GiftPresent present = new GiftPresent(sender, receiver, gift, first);
        present.setListener(listener);
        GiftPresentAnimator animator = pickAnimator(present, first);
        if (animator != null) {
            playOn(animator, present);
        } else {
            addPending(present);
        }
    }

    private GiftPresentAnimator pickAnimator(GiftPresent present, boolean first) {
        if (primaryAnimator.isCurrent(present)) {
            return primaryAnimator;
        } else if (secondaryAnimator.isCurrent(present)) {
            return secondaryAnimator;
        } else {
            // Idle animators are offered only when nothing is waiting, so a new present does not
            // jump ahead of queued ones.
            if (pending.size() == 0) {
                if (!primaryAnimator.isAnimating()) {
                    return primaryAnimator;
                } else if (!secondaryAnimator.isAnimating()) {
                    return secondaryAnimator;
                }
            }
            // A first present takes the primary animator even while it is busy; show then replaces
            // whatever that animator was running.
            if (first) {
                return primaryAnimator;
            }
            return null;
        }
    }

    // Presents with the same key are merged into one pending entry
    private void addPending(GiftPresent present) {
        String key = present.key;
        if (pending.containsKey(key)) {
            // Merging adds the new comboCount plus one to the waiting present's gift; for example,
            // a waiting comboCount of 0 merged with one of 2 becomes 3.
            pending.get(key).gift.comboCount += present.gift.comboCount + 1;
        } else {
            pending.put(key, present);
        }
    }

    private void playOn(final GiftPresentAnimator animator, final GiftPresent present) {
        animator.show(present, new GiftPresentAnimator.AnimationListener() {
            @Override
            public void onStart() {
                if (present.listener != null) {
                    present.listener.onStart();
                }
            }

            @Override
            public void onCancel() {
                if (present.listener != null) {
                    present.listener.onCancel();
                }
                // The animator passes straight on to the next waiting present, so it is hidden
                // only when nothing is pending.
                if (!playNextPending(animator)) {
                    animator.hide();
                }
            }

            @Override
            public void onEnd() {
                if (present.listener != null) {
                    present.listener.onEnd();
                }
                if (!playNextPending(animator)) {
                    animator.hide();
                }
            }
        });
    }

    private boolean playNextPending(GiftPresentAnimator animator) {
        if (pending.size() > 0) {
            // The first value of a LinkedHashMap is its oldest inserted entry; it is removed
            // before playOn, so it cannot be picked twice.
            GiftPresent nextPresent = pending.values().iterator().next();
            pending.remove(nextPresent.key);
            playOn(animator, nextPresent);
            return true;
        }
        return false;
    }
}
