/*
 * Shows a two-state like toggle by stacking an unliked icon and a liked icon in one frame and
 * switching between them, either at once or with scale animations. Icon resources, tints, the
 * starting state and the animation length come from XML attributes, which are read before the
 * icons are built. like() and unlike() record the new state at once and then start their
 * animators; each animator's end listener calls setLike, which snaps both icons to their final
 * scale and visibility. setLike also cancels any running animator, and the animating flag makes
 * like() and unlike() ignore calls until the current animation ends.
 */
package com.ralrotia.eggplant.commonUI;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.ralrotia.eggplant.R;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;


public class LikeView extends FrameLayout {
    private ImageView unlikedIcon;
    private ImageView likedIcon;
    /**
     * Animation length in milliseconds; the duration attribute replaces it and uses the same
     * default of 300.
     */
    private int duration = 300;

    private ValueAnimator unlikeAnimator;
    private ValueAnimator likeAnimator;
    private ValueAnimator fadeOutAnimator;
    /**
     * Target state; like() and unlike() change it before their animations start, so isLiked()
     * already reports the new state while the animation is running.
     */
    private boolean liked = false;
    /**
     * Set in each animator's start listener and cleared in its end listener or by setLike; like()
     * and unlike() return early while it is true.
     */
    private boolean animating = false;

    private int likedIconRes = -1;
    private int unlikedIconRes = -1;
    private int likedTint = 0;
    private int unlikedTint = 0;

    public LikeView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        initViews(context);
        // Applies the XML liked state without animation, so after construction exactly one icon is
        // visible and at full scale.
        setLike(liked);
    }

    public LikeView(Context context) {
        this(context, null);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // obtainStyledAttributes accepts a null attribute set, so the one-argument constructor
        // still gets every default listed below.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.LikeView);
        duration = ta.getInt(R.styleable.LikeView_duration, 300);
        liked = ta.getBoolean(R.styleable.LikeView_liked, false);
        likedIconRes = ta.getResourceId(R.styleable.LikeView_likedIcon, -1);
        unlikedIconRes = ta.getResourceId(R.styleable.LikeView_unlikedIcon, -1);
        likedTint = ta.getColor(R.styleable.LikeView_likedTint, 0);
        unlikedTint = ta.getColor(R.styleable.LikeView_unlikedTint, 0);
        // Recycling returns the TypedArray to the framework pool, so it must not be read after
        // this.
        ta.recycle();
    }

    private void initViews(Context context) {
        unlikedIcon = new ImageView(context);
        unlikedIcon.setImageResource(unlikedIconRes);
        unlikedIcon.setColorFilter(unlikedTint);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Both icons fill the whole frame; the liked icon is added second, so it draws over the
        // unliked one where they overlap.
        addView(unlikedIcon, lp);

        likedIcon = new ImageView(context);
        likedIcon.setImageResource(likedIconRes);
        likedIcon.setColorFilter(likedTint);
        lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(likedIcon, lp);

    }

    public void like() {
        if (animating) return;
        liked = true;
        startLikeAnimation();
    }

    private void startLikeAnimation() {
        // The keyframes 0, 1, 1.2 and 1 sit at interpolated fractions 0, 1/3, 2/3 and 1, so the
        // liked icon grows to full size, overshoots to 1.2 and settles at 1 over the 300 ms
        // default.
        likeAnimator = ValueAnimator.ofFloat(0, 1, 1.2f, 1f).setDuration(duration);
        likeAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        likeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                likedIcon.setScaleX(value);
                likedIcon.setScaleY(value);
            }
        });
        likeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
                // Both icons are made visible, so the unliked icon stays behind while the liked
                // one grows over it.
                likedIcon.setVisibility(VISIBLE);
                unlikedIcon.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                // A new animator with new listeners is built on every like(), so this one is
                // stripped once it finishes.
                likeAnimator.removeAllUpdateListeners();
                likeAnimator.removeAllListeners();
                // setLike(true) resets both scales, which leaves the unliked icon at scale 0 and
                // INVISIBLE.
                setLike(true);
            }
        });
        likeAnimator.start();
    }

    public void unlike() {
        if (animating) return;
        liked = false;
        startUnlikeAnimation();
        // Two animators run together over the same duration: one pops the unliked icon in from
        // scale 0, and the other shrinks the liked icon from 1 to 0; both end listeners call
        // setLike(false).
        startFadeOutAnimation();
    }

    private void startUnlikeAnimation() {
        unlikeAnimator = ValueAnimator.ofFloat(0, 1, 1.2f, 1).setDuration(duration);
        unlikeAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        unlikeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                unlikedIcon.setScaleX(value);
                unlikedIcon.setScaleY(value);
            }
        });

        unlikeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
                likedIcon.setVisibility(VISIBLE);
                unlikedIcon.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                unlikeAnimator.removeAllUpdateListeners();
                unlikeAnimator.removeAllListeners();
                setLike(false);
            }
        });
        unlikeAnimator.start();
    }

    private void startFadeOutAnimation() {
        // Shrinks the liked icon by driving its X and Y scale from 1 to 0.
        fadeOutAnimator = ValueAnimator.ofFloat(1, 0).setDuration(duration);
        fadeOutAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        fadeOutAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                likedIcon.setScaleX(value);
                likedIcon.setScaleY(value);
            }
        });

        fadeOutAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
                likedIcon.setVisibility(VISIBLE);
                unlikedIcon.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                fadeOutAnimator.removeAllUpdateListeners();
                fadeOutAnimator.removeAllListeners();
                setLike(false);
            }
        });
        fadeOutAnimator.start();
    }

    public void setLike(boolean like) {

        // The flag is cleared before cancelling because ValueAnimator.cancel also fires
        // onAnimationEnd, whose listener calls setLike again; with the flag already false, that
        // nested call skips this block, and the assignments below then overwrite its result with
        // this call's argument.
        if (animating) {
            animating = false;
            if (likeAnimator != null && likeAnimator.isStarted()) {
                likeAnimator.cancel();
            }
            if (unlikeAnimator != null && unlikeAnimator.isStarted()) {
                unlikeAnimator.cancel();
            }
            if (fadeOutAnimator != null && fadeOutAnimator.isStarted()) {
                fadeOutAnimator.cancel();
            }
        }

        liked = like;

        // Final state: the chosen icon is at scale 1 and VISIBLE, and the other is at scale 0 and
        // INVISIBLE, so it keeps its layout space but draws nothing.
        likedIcon.setScaleX(like ? 1 : 0);
        likedIcon.setScaleY(like ? 1 : 0);
        likedIcon.setVisibility(like ? VISIBLE : View.INVISIBLE);

        unlikedIcon.setScaleX(like ? 0 : 1);
        unlikedIcon.setScaleY(like ? 0 : 1);
        unlikedIcon.setVisibility(like ? INVISIBLE : View.VISIBLE);

    }

    public boolean isLiked() {
        return liked;
    }

    public boolean isAnimating() {
        return animating;
    }
}
