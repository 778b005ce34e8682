/*
 * Circular combo-send gift button: each click raises clickCount, tells the listener, and restarts
 * a three-second countdown drawn as a shrinking ring around the button. The listener hears
 * onComboClick on each click, onStart when a countdown begins after its short delay, and onEnd
 * when one runs to completion. The button is 60dp before the first click or while state is 1 and
 * 68dp otherwise, so state changes and the first click trigger a new layout, and reset or
 * decrementClickCount let the owner shrink it back.
 */
package com.ralrotia.eggplant.room.gift;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.ralrotia.eggplant.R;
import com.ralrotia.ui.base.DensityUtils;
import com.ralrotia.ui.button.UIButton;

public class ComboButton extends UIButton implements View.OnClickListener {
    private int clickCount = 0;
    /**
     * Countdown length and the delay before it starts, in milliseconds.
     */
    private int duration = 3000;
    private int startDelay = 100;
    private float progress;
    private ValueAnimator progressAnimator;
    private Paint paint;

    private ComboListener listener = null;
    private Object lock = new Object();
    /**
     * Upper end of progress; the ring sweep is (1 - progress/maxProgress) * 360 degrees.
     */
    private int maxProgress = 100;

    /**
     * Field initializers run after the superclass constructor, so getContext() is already
     * available here.
     */
    private int strokeWidth = DensityUtils.dp2px(getContext(), 2);

    private int strokeColor;


    public interface ComboListener {
        void onComboClick(int count);
        void onStart(int count);
        void onEnd(int count);
    }

    public ComboButton setListener(ComboListener listener) {
        this.listener = listener;
        return this;
    }

    public ComboButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // bitmapBackgroundMode, backgroundBitmap, text and the text fields are UIButton fields, so they are set only
        // after super().
        bitmapBackgroundMode = 1;
        backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_liansong_bg);
        strokeColor = Color.parseColor("#FF7692");
        text = "连送";
        textColor = Color.parseColor("#FFFFFF");
        textSize = DensityUtils.dp2px(getContext(), 14);

        paint = new Paint();

        setOnClickListener(this);
    }

    public ComboButton(Context context) {
        this(context, null);
    }

    public ComboButton(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Size depends on state through getActualWidth, so a state change needs a new measure, not
     * only a redraw.
     */
    @Override
    public void setState(int state) {
        this.state = state;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs and always sets a square of 60dp or 68dp.
        int measuredWidth = getActualWidth();

        setMeasuredDimension(measuredWidth, measuredWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // height is the real view width and width the size minus both strokes; at 68dp with a 2dp
        // stroke the content square spans 2dp to 66dp.
        int width = getInnerWidth();
        int height = getWidth();

        contentArea = new RectF(strokeWidth, strokeWidth, width + strokeWidth, width + strokeWidth);

        drawBitmapBackground(canvas, backgroundBitmap, backgroundColor, bitmapBackgroundMode, contentArea, 0);

        // remaining-time ring
        paint.setColor(strokeColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);
        // Insetting by half the stroke keeps the stroke inside the view; the arc starts at the
        // top, and at progress 25 of 100 it sweeps 270 degrees, at 100 it vanishes.
        canvas.drawArc(new RectF(strokeWidth/2, strokeWidth/2, height-strokeWidth/2, height-strokeWidth/2), 270, (1f-progress/maxProgress)*360, false, paint);

        // Text drops to 12dp in the compact 60dp state.
        if (clickCount < 1 || state == 1) {
            textSize = DensityUtils.dp2px(getContext(), 12);

        } else {
            textSize = DensityUtils.dp2px(getContext(), 14);
        }
        drawState(canvas);
    }

    public void startLoadingAnimation() {
        // Detaching the previous run first means only the newest countdown reports progress and
        // end.
        stopLoadingAnimation();

        progressAnimator = ObjectAnimator.ofFloat(0f, maxProgress);
        progressAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (null != listener) {
                    listener.onStart(clickCount);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (null != listener) {
                    listener.onEnd(clickCount);
                }
            }
        });
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                setProgress(value);
            }
        });
        progressAnimator.setStartDelay(startDelay);
        progressAnimator.setDuration(duration);
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.start();
    }

    public void stopLoadingAnimation() {
        if (null != progressAnimator) {
             // With its listeners removed, the dropped animator no longer moves progress or calls
             // onEnd.
             progressAnimator.removeAllListeners();
             progressAnimator.removeAllUpdateListeners();
             progressAnimator = null;
        }
        // Progress 0 draws the full ring.
        setProgress(0);
    }

    public void reset() {
        clickCount = 0;
        stopLoadingAnimation();
    }

    public void setProgress(float progress) {
        this.progress = progress;
        // postInvalidate lets this be called from any thread.
        postInvalidate();
    }

    public void decrementClickCount() {
        clickCount--;
        // Clamped so the count never goes below zero.
        if (clickCount < 0) {
            clickCount = 0;
        }
    }

    public int getClickCount() {
        return clickCount;
    }

    @Override
    public void onClick(View v) {
        synchronized (lock) {
            clickCount ++;
            // The first click grows the button from 60dp to 68dp, so it needs a new layout.
            if (clickCount == 1) {
                requestLayout();
            }
            startLoadingAnimation();
            if (null != listener) {
                listener.onComboClick(clickCount);
            }
        }
    }

    private int getActualWidth() {
        int size = 0;
        if (clickCount < 1 || state == 1) {
            size = DensityUtils.dp2px(getContext(), 60);
        } else {
            size = DensityUtils.dp2px(getContext(), 68);
        }

        return size;
    }

    private int getInnerWidth() {
        return getActualWidth() -2*strokeWidth;
    }
}
