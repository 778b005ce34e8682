/*
 * Builds a guide overlay by inflating its layout into this ConstraintLayout, then runs two looping
 * pulse animations on the circle images. The solid circle swells slightly and settles back, while
 * the stroke circle grows and fades out. Both animation sets are built on the first
 * startAnimations call and kept in fields, so stopAnimations can cancel them and a later
 * startAnimations reuses the same instances. The constructor starts the animations itself, so they
 * run as soon as the view exists.
 */
package com.ralrotia.eggplant.commonUI;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrotia.commonutils.CornerBackground;
import com.ralrotia.eggplant.R;

public class NewUserGuideMask extends ConstraintLayout {

    private ImageView gestureImage;
    private ImageView solidCircleImage;
    private ImageView strokeCircleImage;
    private ImageView liveCardIcon;
    private TextView clickToUseText;
    private TextView useLiveCardText;
    private TextView iKnowText;
    /**
     * Both stay null until the first startAnimations and are always created together, so checking
     * them as a pair is enough.
     */
    private AnimatorSet innerCircleAnimator, outerCircleAnimator;

    public NewUserGuideMask(Context context) {
        this(context, null);
    }

    public NewUserGuideMask(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Inflating with this as root attaches the layout's views as children, which the
        // findViewById calls below depend on.
        LayoutInflater.from(context).inflate(R.layout.layout_new_user_guide, this);

        gestureImage = findViewById(R.id.new_user_guide_gesture);
        solidCircleImage = findViewById(R.id.solid_circle);
        strokeCircleImage = findViewById(R.id.stroke_circle);
        liveCardIcon = findViewById(R.id.live_card_icon);
        clickToUseText = findViewById(R.id.click_to_use_tv);
        useLiveCardText = findViewById(R.id.use_live_card_tv);
        iKnowText = findViewById(R.id.i_know_tv);

        CornerBackground.create(R.color.black35, R.color.white, 1f, new float[]{20f})
                .applyTo(iKnowText);

        startAnimations();
    }

    public void startAnimations() {

        // The sets are built only on the first call; later calls restart the same instances.
        if (outerCircleAnimator == null && innerCircleAnimator == null) {
            innerCircleAnimator = getInnerCircleAnimator();
            outerCircleAnimator = getOuterCircleAnimator();
        }

        innerCircleAnimator.start();
        outerCircleAnimator.start();
    }

    /**
     * Pulses the solid circle: both scale axes go 1 → 1.1 → 1 over the 2000 ms set duration and
     * restart forever. The circle is a tenth larger at the 1000 ms mark and back to full size at
     * the end of each cycle.
     */
    private AnimatorSet getInnerCircleAnimator() {
        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(
                solidCircleImage, View.SCALE_X, 1, 1.1f, 1);
        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(
                solidCircleImage, View.SCALE_Y, 1, 1.1f, 1);

        scaleXAnim.setRepeatCount(ObjectAnimator.INFINITE);
        scaleXAnim.setRepeatMode(ObjectAnimator.RESTART);

        scaleYAnim.setRepeatCount(ObjectAnimator.INFINITE);
        scaleYAnim.setRepeatMode(ObjectAnimator.RESTART);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleXAnim, scaleYAnim);
        animatorSet.setDuration(2000);

        return animatorSet;
    }

    public void stopAnimations() {
        // Does nothing before the first startAnimations, while both sets are still null.
        if (outerCircleAnimator != null && innerCircleAnimator != null) {
            outerCircleAnimator.cancel();
            innerCircleAnimator.cancel();
        }
    }

    /**
     * Ripples the stroke circle: each 2000 ms cycle scales it from 1 to 1.5 while alpha falls 1 →
     * 0.25 → 0, so it is invisible at its largest size. RESTART then snaps it back to full size
     * and opacity.
     */
    private AnimatorSet getOuterCircleAnimator() {
        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(
                strokeCircleImage, View.SCALE_X, 1f, 1.5f);
        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(
                strokeCircleImage, View.SCALE_Y, 1f, 1.5f);
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(
                strokeCircleImage, View.ALPHA, 1f, 0.25f, 0f);

        scaleXAnim.setRepeatCount(ObjectAnimator.INFINITE);
        scaleXAnim.setRepeatMode(ObjectAnimator.RESTART);

        scaleYAnim.setRepeatCount(ObjectAnimator.INFINITE);
        scaleYAnim.setRepeatMode(ObjectAnimator.RESTART);

        alphaAnim.setRepeatCount(ObjectAnimator.INFINITE);
        alphaAnim.setRepeatMode(ObjectAnimator.RESTART);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleXAnim, scaleYAnim, alphaAnim);
        // setDuration on the set overrides each child's duration, which keeps the three animators
        // in step.
        animatorSet.setDuration(2000);

        return animatorSet;
    }

}
