/*
 * Draws three thin white vertical bars standing on the bottom padding edge and animates their
 * heights as a looping level meter. Bar positions are fixed on the first size change, and a
 * ValueAnimator then rewrites each bar's top every frame and redraws. The running flag follows the
 * animator's start, end and cancel callbacks. Starting and stopping follow visibility changes and
 * window attach/detach, and the animation resumes after re-attach if it was running at detach.
 */
package com.ralrotia.eggplant.room.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.ralrotia.ui.base.DisplayUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class VoiceCoinView extends View implements ValueAnimator.AnimatorListener {
    private final int coinColor;
    private final int coinCount;
    private final int coinWidth;
    private int baseY;
    private ValueAnimator animator;
    private boolean running = false;
    private boolean restartOnAttach = false;
    private List<Coin> coins;

    /**
     * One bar. Only its top moves; left, right and bottom are fixed at layout, and each setTop
     * resets the drawable bounds to match.
     */
    private static class Coin {
        private final int left;
        private final int right;
        private int top;
        private final int bottom;
        private final GradientDrawable drawable;
        /**
         * Holds the bar's index, used as an offset in radians added to the animated angle so the
         * bars rise and fall out of step.
         */
        private final float phase;

        private Coin(int left, int top, int right, int bottom, float phase) {
            this.left = left;
            this.right = right;
            this.top = top;
            this.bottom = bottom;
            this.drawable = new GradientDrawable();
            this.drawable.setBounds(left, top, right, bottom);
            this.phase = phase;
        }

        private void setTop(int top) {
            this.top = top;
            this.drawable.setBounds(this.left, this.top, this.right, this.bottom);
        }
    }

    public VoiceCoinView(Context context) {
        this(context, null);
    }

    public VoiceCoinView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VoiceCoinView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        coinColor = Color.WHITE;
        coinCount = 3;
        coinWidth = DisplayUtils.dpToPx(getContext(), 1.5f);
        coins = new ArrayList<>();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (oldh == 0 || oldw == 0) {
            baseY = getHeight() - getPaddingBottom();

            int coinDrawWidth = w - (getPaddingLeft() + getPaddingRight()); // 当前可绘制宽度
            int space = (coinDrawWidth - coinCount * coinWidth) / (coinCount - 1);

            coins.clear();
            final Random random = new Random();
            for (int i = 0; i < coinCount; i++) {
                float coinHeight =
                        random.nextFloat() * (getHeight() - getPaddingBottom() - getPaddingTop());

                int left = getPaddingLeft() + (space + coinWidth) * i;
                int right = left + coinWidth;
                int initHeight = (int) coinHeight;

                Coin coin = new Coin(left, baseY - initHeight, right, baseY, i);
                coin.drawable.setColor(coinColor);
                coins.add(coin);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Coin coin : coins) {
            coin.drawable.draw(canvas);
        }
    }

    /**
     * Does nothing while running. The animator and its listener are created once and reused, so
     * repeated calls do not register the listener twice.
     */
    public void startAnimation() {
        if (running) return;

        if (animator == null) {
            animator = getAnimator();
            animator.addListener(this);
        }
        animator.start();
    }

    /**
     * Cancelling triggers onAnimationCancel and onAnimationEnd, which both clear running.
     */
    public void stopAnimation() {
        if (animator != null && running) {
            animator.cancel();
        }
    }

    /**
     * Animates 0 to π linearly each second, repeating forever. Because |sin| repeats every π, each
     * cycle ends where the next begins, so the loop has no jump.
     */
    private ValueAnimator getAnimator() {
        final float pi = (float) Math.PI;
        ValueAnimator animator = ValueAnimator.ofFloat(0, pi);
        animator.setDuration(1000);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(this::updateCoins);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        return animator;
    }

    /**
     * Height = |sin(angle + phase)| × (baseY − top padding). Example: angle 0 and phase 1 give
     * sin(1) ≈ 0.84, so the bar fills about 84% of the drawable height.
     */
    private void updateCoins(ValueAnimator animator) {
        for (Coin coin : coins) {
            float percent = (float) Math.abs(Math.sin((Float) animator.getAnimatedValue() + coin.phase));
            int coinHeight = (int) ((baseY - getPaddingTop()) * percent);
            coin.setTop(baseY - coinHeight);
        }
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (restartOnAttach && getVisibility() == VISIBLE) {
            restartOnAttach = false;
            startAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // running is read before stopAnimation clears it, so re-attach knows whether to resume.
        restartOnAttach = running;
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == VISIBLE) {
            startAnimation();
        } else {
            stopAnimation();
        }
    }

    @Override
    public void onAnimationStart(Animator animator) {
        running = true;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        running = false;
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        running = false;
    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }
}
