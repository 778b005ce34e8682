package com.ralrotia.ui.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ralrotia.ui.base.DensityUtils;

import java.text.DecimalFormat;

/**
 * A bar with two thumbs that select a range of [min, max] in steps of the given interval. Each
 * thumb shows its value above it, formatted by the indicator's decimal pattern (e.g. "0岁").
 */
public class RangeSeekBar extends View {
    private float minValue = 0;
    private float maxValue = 100;
    private float interval = 0;
    private int stepsCount = 0;
    private float leftPosition = 0;
    private float rightPosition = 1;
    private DecimalFormat indicatorFormat = new DecimalFormat("0");
    private OnRangeChangeListener listener;
    private boolean trackingLeft;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int thumbRadius;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        thumbRadius = DensityUtils.dpToPx(context, 12);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setStrokeWidth(DensityUtils.dpToPx(context, 3));
        textPaint.setTextSize(DensityUtils.sp2px(context, 13));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.DKGRAY);
    }

    /**
     * Values snap to min + k * step; a step of 0 or less lets them move freely.
     */
    public void setRange(float min, float max, float step) {
        minValue = min;
        maxValue = max;
        interval = step;
        stepsCount = step > 0 ? Math.round((max - min) / step) : 0;
        invalidate();
    }

    public void setValue(float leftValue, float rightValue) {
        leftPosition = snap(toPosition(Math.min(leftValue, rightValue)));
        rightPosition = snap(toPosition(Math.max(leftValue, rightValue)));
        invalidate();
        notifyChanged(false);
    }

    public void setSelectedRange(float leftValue, float rightValue) {
        setValue(leftValue, rightValue);
    }

    public void setIndicatorTextDecimalFormat(String pattern) {
        indicatorFormat = new DecimalFormat(pattern);
        invalidate();
    }

    public void setOnRangeChangedListener(OnRangeChangeListener listener) {
        this.listener = listener;
    }

    private float toPosition(float value) {
        if (maxValue <= minValue) {
            return 0;
        }
        return Math.max(0, Math.min(1, (value - minValue) / (maxValue - minValue)));
    }

    private float toValue(float position) {
        return minValue + position * (maxValue - minValue);
    }

    private float snap(float position) {
        return stepsCount > 0 ? Math.round(position * stepsCount) / (float) stepsCount : position;
    }

    private void notifyChanged(boolean fromUser) {
        if (listener != null) {
            listener.onRangeChanged(this, toValue(leftPosition), toValue(rightPosition), fromUser);
        }
    }

    private float trackLeft() {
        return getPaddingLeft() + thumbRadius;
    }

    private float trackWidth() {
        return Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * thumbRadius + textPaint.getTextSize() * 2);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getHeight() - getPaddingBottom() - thumbRadius;
        float left = trackLeft() + leftPosition * trackWidth();
        float right = trackLeft() + rightPosition * trackWidth();
        trackPaint.setColor(Color.LTGRAY);
        canvas.drawLine(trackLeft(), cy, trackLeft() + trackWidth(), cy, trackPaint);
        trackPaint.setColor(0xFFF41A8A);
        canvas.drawLine(left, cy, right, cy, trackPaint);
        drawThumb(canvas, indicator(leftPosition), left, cy);
        drawThumb(canvas, indicator(rightPosition), right, cy);
    }

    private IndicatorInfo indicator(float position) {
        IndicatorInfo info = new IndicatorInfo();
        info.position = position;
        info.indicatorText = indicatorFormat.format(toValue(position));
        info.isMin = position <= 0;
        info.isMax = position >= 1;
        return info;
    }

    private void drawThumb(Canvas canvas, IndicatorInfo info, float cx, float cy) {
        trackPaint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, thumbRadius, trackPaint);
        trackPaint.setColor(0xFFF41A8A);
        canvas.drawCircle(cx, cy, thumbRadius / 3f, trackPaint);
        canvas.drawText(info.indicatorText, cx, cy - thumbRadius - textPaint.getTextSize() / 2, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float position = snap(Math.max(0, Math.min(1, (event.getX() - trackLeft()) / trackWidth())));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // the nearer thumb moves; at a tie the one that can move that way
                trackingLeft = Math.abs(position - leftPosition) < Math.abs(position - rightPosition)
                        || (leftPosition == rightPosition && position < leftPosition);
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this, trackingLeft);
                }
                moveThumb(position);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveThumb(position);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                moveThumb(position);
                if (listener != null) {
                    listener.onStopTrackingTouch(this, trackingLeft);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void moveThumb(float position) {
        if (trackingLeft) {
            leftPosition = Math.min(position, rightPosition);
        } else {
            rightPosition = Math.max(position, leftPosition);
        }
        invalidate();
        notifyChanged(true);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());
        state.minValue = minValue;
        state.maxValue = maxValue;
        state.interval = interval;
        state.stepsCount = stepsCount;
        state.leftPosition = leftPosition;
        state.rightPosition = rightPosition;
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable parcelable) {
        SavedState state = (SavedState) parcelable;
        super.onRestoreInstanceState(state.getSuperState());
        minValue = state.minValue;
        maxValue = state.maxValue;
        interval = state.interval;
        stepsCount = state.stepsCount;
        leftPosition = state.leftPosition;
        rightPosition = state.rightPosition;
        invalidate();
    }
}
