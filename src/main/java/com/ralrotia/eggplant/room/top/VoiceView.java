/*
 * Draws two 24dp rings on a shared centre and loops a one-second animation while voice activity is
 * shown. In each cycle the outer hollow ring grows to 1.25x while fading out, and the solid inner
 * ring makes two 500ms steps between random scales. start() builds the combined set and registers
 * this view as its listener. onAnimationEnd then rebuilds and restarts the set after each cycle
 * until stop() sets stopped and cancels it.
 */
package com.ralrotia.eggplant.room.top;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.ralrotia.eggplant.R;
import com.ralrotia.ui.base.DisplayUtils;

import java.util.Random;

/**
 * 说话时，在头像周围的两个圈圈
 * 一个圈圈扩大缩小，一个圈圈向外扩大并透明化
 */
public class VoiceView extends ConstraintLayout implements android.animation.Animator.AnimatorListener {

    public VoiceView(Context context) {
        this(context, null);
    }

    public VoiceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VoiceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        addView(outerCircle);
        innerCircle = getInnerCircle();
        addView(innerCircle);

        // Built once and reused in every cycle's combined set; it can only be built here because
        // outerCircle was already created by its field initializer, which runs after super() and
        // before this body.
        outerCircleAnim = getOutCircleAnim();
    }

    private AnimatorSet totalAnimator;
    private float currentScale = 1.0f;
    /**
     * Applied to the 24dp ring these give 24, 26, 27 and 28dp.
     */
    private final float[] scaleSteps = { 1.0f, 1.083333f, 1.125f, 1.166667f };
    /**
     * Stays true until the first set starts, and stop() sets it before cancelling.
     */
    private boolean stopped = true;

    private final ImageView outerCircle = getOutCircle();
    private final ImageView innerCircle;
    private final AnimatorSet outerCircleAnim;

    // 向外扩散的圈圈
    private ImageView getOutCircle() {
        Drawable drawableOutCircle = getContext().getDrawable(R.drawable.hollow_circle);
        ImageView out = new ImageView(getContext());
        out.setImageDrawable(drawableOutCircle);
        LayoutParams layoutParams = new LayoutParams(DisplayUtils.dp2px(getContext(), 24), DisplayUtils.dp2px(getContext(), 24));
        // 0 is the parent's id in ConstraintLayout, so tying all four sides to it centres the
        // ring; the inner ring uses the same constraints, so both share a centre.
        layoutParams.leftToLeft = 0;
        layoutParams.rightToRight = 0;
        layoutParams.topToTop = 0;
        layoutParams.bottomToBottom = 0;
        out.setLayoutParams(layoutParams);
        return out;
    }

    // 扩散动画 1000ms缩放和渐变动画
    private AnimatorSet getOutCircleAnim() {
        ObjectAnimator outScaleXAni = ObjectAnimator.ofFloat(outerCircle, View.SCALE_X, 1f, 1.25f);
        ObjectAnimator outScaleYAni = ObjectAnimator.ofFloat(outerCircle, View.SCALE_Y, 1f, 1.25f);
        ObjectAnimator outScaleAlpha = ObjectAnimator.ofFloat(outerCircle, View.ALPHA, 1f, 0f);
        AnimatorSet outAnim = new AnimatorSet();
        outAnim.playTogether(outScaleXAni, outScaleYAni,outScaleAlpha);
        outAnim.setDuration(1000);
        return outAnim;
    }

    // 中间的圈圈
    private ImageView getInnerCircle() {
        Drawable drawableInnerCircle = getContext().getDrawable(R.drawable.solid_circle);
        ImageView inner = new ImageView(getContext());
        inner.setImageDrawable(drawableInnerCircle);
        LayoutParams layoutParams = new LayoutParams(DisplayUtils.dp2px(getContext(), 24), DisplayUtils.dp2px(getContext(), 24));
        layoutParams.leftToLeft = 0;
        layoutParams.rightToRight = 0;
        layoutParams.topToTop = 0;
        layoutParams.bottomToBottom = 0;
        inner.setLayoutParams(layoutParams);
        return inner;
    }

    // 中间圈圈 500ms缩放动画
    private AnimatorSet getInnerCircleAnim() {
        Random random = new Random();
        int index = random.nextInt(scaleSteps.length);
        float target = scaleSteps[index];
        // 如果与当前缩放相同，取下一个
        if (target == currentScale) {
            // Example: with currentScale 1.0, index 0 gives target 1.0, so index 1 is used instead
            // and the target becomes 1.083333; index 3 wraps to 0. Every step therefore changes
            // the scale.
            target = scaleSteps[(index + 1) % scaleSteps.length];
        }
        // 中心圆圈缩放动画
        ObjectAnimator innerScaleXAni = ObjectAnimator.ofFloat(innerCircle, View.SCALE_X, currentScale, target);
        ObjectAnimator innerScaleYAni = ObjectAnimator.ofFloat(innerCircle, View.SCALE_Y, currentScale, target);
        // Updated when the animation is built, not when it plays, so the second call in
        // getTotalAnim starts from the first call's target.
        currentScale = target;

        AnimatorSet innerAnim = new AnimatorSet();
        innerAnim.playTogether(innerScaleXAni, innerScaleYAni);
        innerAnim.setDuration(500);
        return innerAnim;
    }

    private AnimatorSet getTotalAnim() {
        AnimatorSet innerAnimSet = new AnimatorSet();
        // Two 500ms steps last 1000ms, the same as the outer animation, so both halves of a cycle
        // end together.
        innerAnimSet.playSequentially(getInnerCircleAnim(), getInnerCircleAnim());
        // 共同动画
        totalAnimator =  new AnimatorSet();
        totalAnimator.playTogether(innerAnimSet, outerCircleAnim);
        return  totalAnimator;
    }

    public void start() {
        // A non-null totalAnimator marks a running loop, so repeated calls do not stack
        // animations.
        if (totalAnimator == null) {
            totalAnimator = getTotalAnim();
            totalAnimator.addListener(this);
            totalAnimator.start();
        }
    }

    public void stop() {
        if (totalAnimator != null) {
            stopped = true;
            // Cancelling also delivers onAnimationEnd, which sees stopped already true and does
            // not restart.
            totalAnimator.cancel();
            totalAnimator = null;
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {
        stopped = false;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (!stopped) {
            // getTotalAnim stores the new set in totalAnimator, so the listener is attached to it
            // and its end keeps the loop going.
            getTotalAnim().start();
            totalAnimator.addListener(this);
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

}
