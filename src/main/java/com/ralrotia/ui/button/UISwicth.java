/*
 * A two-state toggle switch drawn as a rounded track with a round thumb that slides between its
 * ends. A tap or a drag sets the thumb moving, and the on state changes only when that motion
 * finishes. onTouchEvent tracks a press-drag-release state machine and either calls toggle or
 * moves the thumb directly. animateThumb slides the thumb, and when the animation ends it reads
 * the on state back from where the thumb stopped, snaps the thumb into place and notifies the
 * listener. dispatchDraw paints the track for the current state before the thumb is drawn on top.
 */
package com.ralrotia.ui.button;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.ralrotia.ui.R;
import com.ralrotia.ui.base.DensityUtils;

public class UISwicth extends FrameLayout {

    private boolean on;
    /**
     * Track colour when on; it falls back to 0 (transparent) when the attribute is absent.
     */
    private int backgroundColor;
    /**
     * Second gradient stop; it defaults to backgroundColor, which gives a flat fill when no
     * gradient colour is set.
     */
    private int gradientColor;

    private ThumbView thumbView;
    /**
     * Inset between track edge and thumb on every side. Thumb travel is getWidth() - thumbWidth -
     * 2 * thumbMargin: for example 100px wide, 50px high and a 4px margin gives a 42px thumb and
     * 50px of travel.
     */
    private int thumbMargin;

    private OnSwitchListener switchListener;

    //按下设为1，判断为点击事件；
    //拖动设为0；
    //抬起后为-1；
    private int touchState = -1;
    /**
     * True while an ObjectAnimator is moving the thumb; it blocks toggle and stops dispatchDraw
     * from overriding the animated position.
     */
    private boolean animating;
    private int touchSlop;
    /**
     * previousTouchX and touchX hold the last two x positions, so each move uses only its own
     * delta, not the distance since the press.
     */
    private float previousTouchX;
    private float touchX;

    public UISwicth(Context context) {
        this(context, null);
    }

    public UISwicth(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UISwicth(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context,attrs,defStyleAttr);

        // Reads the colours from the XML attributes and the default style; the TypedArray must be
        // recycled once the values are copied out.
        final TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.UISwitch, defStyleAttr, 0);
        backgroundColor = a.getColor(R.styleable.UISwitch_ui_backgroundColor, 0);
        gradientColor = a.getColor(R.styleable.UISwitch_ui_gradient_backgroundColor, backgroundColor);
        a.recycle();

        thumbMargin = DensityUtils.dpToPx(getContext(), 2f);
        thumbView = new ThumbView(context);
        // MATCH_PARENT with margins gives the thumb the inset height; ThumbView.onMeasure then
        // makes it square.
        FrameLayout.LayoutParams params =new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(thumbMargin, thumbMargin, thumbMargin, thumbMargin);
        addView(thumbView, params);

        // Only a fifth of the platform slop, compared against each single move delta, so a slow
        // drag of many small steps may never leave the tap state.
        touchSlop = (int) (ViewConfiguration.get(context).getScaledTouchSlop() * 0.2);
    }


    public boolean isOn() {
        return on;
    }

    public void setSwitchOn(boolean on) {
        // Routed through toggle, so the change animates and the listener fires when it ends, as
        // long as the view is laid out.
        if (isOn() != on) {
            toggle();
        }
    }

    public void setOnSwitchListener(OnSwitchListener listener) {
        switchListener = listener;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {

        // Each draw, unless animating or dragging, also pins the thumb to the end that matches on.
        RectF bgRect = new RectF(canvas.getClipBounds());
        Paint paint = new Paint();

        float radius = bgRect.height()/2f;
        //on
        if (isOn() == true) {
            // Gradient runs from bottom-left to top-right across the whole canvas.
            paint.setShader(new LinearGradient(0f, canvas.getHeight(), canvas.getWidth(), 0f, backgroundColor, gradientColor, Shader.TileMode.MIRROR));
            paint.setAntiAlias(true);//消除锯齿
            canvas.drawRoundRect(bgRect, radius, radius, paint);

            if (!animating && touchState != 0) {
                thumbView.setTranslationX(getWidth() - thumbView.getWidth() - 2 * thumbMargin);
            }
        }
        else {
            paint.setColor(Color.WHITE);
            paint.setAntiAlias(true);//消除锯齿
            canvas.drawRoundRect(bgRect, radius, radius, paint);

            //绘制边框
            paint.reset();
            paint.setColor(0xFFE5E5E5);
            paint.setAntiAlias(true);//消除锯齿
            paint.setStrokeWidth(DensityUtils.dpToPx(getContext(),2f));
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(bgRect,radius,radius,paint);

            if (!animating && touchState != 0) {
                thumbView.setTranslationX(0);
            }
        }
        // Called last so the thumb child paints over the track.
        super.dispatchDraw(canvas);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // Consumes events while disabled, so parents do not receive them either.
            return true;
        }
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchState = 1;
                previousTouchX = x;
                touchX = previousTouchX;
                return true;
            case MotionEvent.ACTION_MOVE:
                // A MOVE after release (state -1) is not handled.
                if (touchState == 1 || touchState == 0) {
                    previousTouchX = touchX;
                    touchX = x;
                    float diff = touchX - previousTouchX;
                    if (diff > touchSlop || diff < -touchSlop) {
                        touchState = 0;
                        //防止父布局拦截拖动事件
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }

                    if (touchState == 0) {
                        // The thumb follows the finger by this event's delta and is clamped to the
                        // range 0 to the travel limit.
                        float newTranslation = thumbView.getTranslationX() + diff;
                        if (newTranslation < 0) {
                            newTranslation = 0;
                        } else if (newTranslation > getWidth() - thumbView.getWidth() - 2 * thumbMargin) {
                            newTranslation = getWidth() - thumbView.getWidth() - 2 * thumbMargin;
                        }
                        thumbView.setTranslationX(newTranslation);
                    }
                    return true;
                }
                return false;

            case MotionEvent.ACTION_UP:
                // Are we dragging?
                if (touchState == 0) {
                    previousTouchX = touchX;
                    touchX = x;
                    float newTranslation = thumbView.getTranslationX() + (touchX - previousTouchX);
                    if (newTranslation < 0) {
                        newTranslation = 0;
                    } else if (newTranslation > getWidth() - thumbView.getWidth() - 2 * thumbMargin) {
                        newTranslation = getWidth() - thumbView.getWidth() - 2 * thumbMargin;
                    }
                    thumbView.setTranslationX(newTranslation);
                    // Integer midpoint of the travel: with 51px of travel the limit is 25, so a
                    // thumb released at 25.5 animates on and one at 25 animates off.
                    if (thumbView.getTranslationX() > (getWidth() - thumbView.getWidth() - 2 * thumbMargin) / 2) {
                        animateThumb(thumbView.getTranslationX(), getWidth() - thumbView.getWidth() - 2 * thumbMargin);
                    } else {
                        animateThumb(thumbView.getTranslationX(), 0);
                    }
                    touchState = -1;
                    return true;
                } else if (touchState == 1) {
                    // A press with no move beyond the slop counts as a tap.
                    toggle();
                    touchState = -1;
                    return true;
                }
                return false;
        }
        return false;
    }

    private void toggle() {
        if (animating) {
            return;
        }
        // Before layout the thumb width is 0, so on flips directly with no animation and no
        // listener call; the next dispatchDraw places the thumb.
        if (thumbView.getWidth() == 0) {
            // Not laid out yet, can't animate
            on = !isOn();
        } else if (isOn()) {
            animateThumb(getWidth() - thumbView.getWidth() - 2 * thumbMargin, 0);
        } else {
            animateThumb(0, getWidth() - thumbView.getWidth() - 2 * thumbMargin);
        }
    }

    private void animateThumb(float startX, float endX) {
        animating = true;
        // Animates the thumb's translationX property by name through its setter.
        ObjectAnimator animator = ObjectAnimator.ofFloat(thumbView, "translationX", startX, endX);
        animator.setDuration(150);
        animator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                boolean oldState = isOn();
                // The final state comes from the thumb position, so any non-zero stop reads as on,
                // whether the move began as a drag or a tap.
                setStateImmediately(thumbView.getTranslationX() != 0);
                // Notifies only on a real change; a drag that returns to the starting side leaves
                // the listener silent.
                if (oldState != isOn() && switchListener != null) {
                    switchListener.onSwitchChanged(UISwicth.this, isOn());
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        animator.start();
    }

    private void setStateImmediately(boolean on) {
        this.on = on;
        if (isOn()) {
            thumbView.setTranslationX(getWidth() - thumbView.getWidth() - 2 * thumbMargin);
        } else {
            thumbView.setTranslationX(0);
        }
        // Forces a redraw so the track colour matches the new state.
        invalidate();
    }

    /**
     * Listener of switch state.
     *
     */
    public interface OnSwitchListener {

        /**
         * Called when the switch is toggled.
         */
        public void onSwitchChanged(View v, boolean isOn);

    }

    class ThumbView extends View {

        ThumbView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Width is taken from the height spec, which makes the thumb a square as tall as the
            // space it is given.
            int size = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(size, size);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            RectF bgRect = new RectF(canvas.getClipBounds());
            Paint paint = new Paint();

            float radius = bgRect.height()/2f;
            paint.setColor(Color.WHITE);
            paint.setAntiAlias(true);//消除锯齿
            // A corner radius of half the height turns the square into a white circle, outlined
            // below with a 0.5dp grey stroke.
            canvas.drawRoundRect(bgRect, radius, radius, paint);

            //绘制边框
            paint.reset();
            paint.setColor(0xFFE5E5E5);
            paint.setAntiAlias(true);//消除锯齿
            paint.setStrokeWidth(DensityUtils.dpToPx(getContext(),0.5f));
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(bgRect,radius,radius,paint);
        }
    }
}
