/*
 * Plays a gift banner that slides in from the left of the activity's content frame, holds for
 * three seconds while the gift image pulses and the count pops, then fades out. show builds a
 * fresh AnimatorSet for each present from animators created once in the constructor, and picks the
 * sequence by whether the present is first, repeats the one on screen, or counts up a combo. The
 * present on screen is kept in current and the running combo total in comboCount, and the next
 * show reads both. hide cancels the set without callbacks and detaches the banner.
 */
package com.ralrotia.eggplant.room.gift;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralrotia.commonutils.ScreenUtils;

public class GiftPresentAnimator {
    public interface AnimationListener {
        void onStart();

        void onCancel();

        void onEnd();
    }

    private GiftPresentView presentView;
    private ViewGroup container;
    private int topMargin;
    private ObjectAnimator slideInAnimator;
    private ObjectAnimator holdAnimator;
    private ObjectAnimator fadeAnimator;
    private AnimatorSet numScaleSet;
    private AnimatorSet imgScaleSet;
    private AnimatorSet mainSet;

    private GiftPresent current;

    private int comboCount;

    GiftPresentAnimator(Activity activity, int presentTopMargin) {
        topMargin = presentTopMargin;
        presentView = new GiftPresentView(activity);
        container = activity.findViewById(android.R.id.content);

        // Starts one full screen width to the left, so the banner enters from off screen.
        slideInAnimator = ObjectAnimator
                .ofFloat(presentView, "translationX", -ScreenUtils.getScreenWidth(), 0);
        slideInAnimator.setDuration(500);

        // Moves from 0 to 0, so it only holds the banner still for 3000ms and gives the fade a
        // point to start after.
        holdAnimator = ObjectAnimator.ofFloat(presentView, "translationX", 0, 0);
        holdAnimator.setDuration(3000);

        fadeAnimator = ObjectAnimator.ofFloat(presentView, "alpha", 1.0f, 0.0f);
        fadeAnimator.setDuration(500);

        // Pops the count from 125% down to normal and back up; the set's 80ms duration applies to
        // both children.
        ObjectAnimator numScaleXAnimator = ObjectAnimator
                .ofFloat(presentView, "numScaleX", 1.25f, 1.0f, 1.25f);

        ObjectAnimator numScaleYAnimator = ObjectAnimator
                .ofFloat(presentView, "numScaleY", 1.25f, 1.0f, 1.25f);

        numScaleSet = new AnimatorSet();
        numScaleSet.setDuration(80);
        numScaleSet.play(numScaleXAnimator).with(numScaleYAnimator);

        ObjectAnimator imgScaleXAnimator = ObjectAnimator
                .ofFloat(presentView, "imgScaleX", 1.0f, 1.1f);
        imgScaleXAnimator.setDuration(300);
        imgScaleXAnimator.setRepeatMode(ValueAnimator.REVERSE);
        // Ten repeats with REVERSE give eleven 300ms runs, about 3.3 seconds of pulsing.
        imgScaleXAnimator.setRepeatCount(10);

        ObjectAnimator imgScaleYAnimator = ObjectAnimator
                .ofFloat(presentView, "imgScaleY", 1.0f, 1.1f);
        imgScaleYAnimator.setDuration(300);
        imgScaleYAnimator.setRepeatMode(ValueAnimator.REVERSE);
        imgScaleYAnimator.setRepeatCount(10);

        imgScaleSet = new AnimatorSet();
        imgScaleSet.play(imgScaleXAnimator).with(imgScaleYAnimator);
    }

    public void show(GiftPresent present, final AnimationListener listener) {
        // When bind returns false nothing is shown, and the listener gets onEnd straight away.
        if (presentView.bind(present)) {
            attachView(topMargin);
            if (mainSet != null) {
                // Listeners are removed before cancelling so the old set's onCancel does not fire
                // and does not clear current, which the isCurrent check below still needs.
                mainSet.removeAllListeners();
                mainSet.cancel();
            }
            mainSet = new AnimatorSet();
            mainSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    if (listener != null) {
                        listener.onStart();
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (listener != null) {
                        listener.onEnd();
                    }
                    current = null;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    if (listener != null) {
                        listener.onCancel();
                    }
                    current = null;
                }
            });
            // A first present resets the combo and shows gift.comboCount + 1; when that combo is
            // already above zero the slide-in is skipped, since attachView has placed the banner
            // at translationX 0.
            if (present.isFirst) {
                comboCount = 0;
                presentView.setNumValue(present.gift.comboCount + 1);
                if (present.gift.comboCount > 0) {
                    mainSet.play(holdAnimator)
                            .with(numScaleSet)
                            .with(imgScaleSet)
                            .before(fadeAnimator);
                } else {
                    mainSet.play(holdAnimator)
                            .with(numScaleSet)
                            .with(imgScaleSet)
                            .before(fadeAnimator)
                            .after(slideInAnimator);
                }
            } else {
                int from;
                int to;
                // Same present still showing: continue counting from the accumulated combo
                if (isCurrent(present)) {
                    // Example: the shown present had gift.comboCount 2 and comboCount was 0, so
                    // comboCount becomes 3, and a new present with gift.comboCount 1 counts from 3
                    // to 5.
                    comboCount += current.gift.comboCount + 1;
                    from = comboCount;
                    to = comboCount + present.gift.comboCount + 1;
                } else {
                    // A different present restarts at 1 and counts to gift.comboCount + 1, for
                    // example from 1 to 4 when gift.comboCount is 3.
                    comboCount = 0;
                    from = 1;
                    to = present.gift.comboCount + 1;
                }
                presentView.setNumValue(from);
                // With a range to count through, the banner skips the slide-in and numValue
                // animates from from to to; when to is not above from, the banner slides in like a
                // new one.
                if (to > from) {
                    ObjectAnimator numAnimator = ObjectAnimator
                            .ofInt(presentView, "numValue", from, to);
                    mainSet.play(holdAnimator)
                            .with(numScaleSet)
                            .with(imgScaleSet)
                            .with(numAnimator)
                            .before(fadeAnimator);
                } else {
                    mainSet.play(holdAnimator)
                            .with(numScaleSet)
                            .with(imgScaleSet)
                            .before(fadeAnimator)
                            .after(slideInAnimator);
                }
            }
            mainSet.start();
            // Set after start, and cleared again by the end or cancel callback.
            current = present;
        } else {
            if (listener != null) {
                listener.onEnd();
            }
        }
    }

    public boolean isAnimating() {
        return mainSet != null && mainSet.isRunning();
    }

    public boolean isCurrent(GiftPresent present) {
        return current != null && current.equals(present);
    }

    private void attachView(int topMargin) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = topMargin;
        // Alpha and translation are reset because a cancelled run can leave the banner faded out
        // or off screen.
        presentView.setAlpha(1);
        presentView.setTranslationX(0);
        // The view is added to the content frame only once; later calls only update its margin.
        if (presentView.getParent() == null) {
            container.addView(presentView, params);
        } else {
            presentView.setLayoutParams(params);
        }
    }

    public void hide() {
        if (mainSet != null) {
            // Removing listeners first means hide reports neither onCancel nor onEnd for the
            // cancelled present.
            mainSet.removeAllListeners();
            mainSet.cancel();
        }
        current = null;
        if (presentView != null && presentView.getParent() != null) {
            container.removeView(presentView);
        }
    }
}
