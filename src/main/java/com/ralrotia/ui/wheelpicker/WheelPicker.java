/*
 * Draws a scrolling column of items from two numbers: currentPosition, the item settled in the
 * middle, and scrollOffset, how far in pixels the column has moved from it. Drags change
 * scrollOffset within the list's ends; on release a Scroller animates it to a whole number of
 * rows, and when that ends settle folds the offset into currentPosition and tells the listener.
 * Drawing places each nearby item from both values, so they must change together.
 */
package com.ralrotia.ui.wheelpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of items (their toString) that is dragged or flung and settles with one item
 * in the middle: the current item. Curtain paints a band behind the middle item; atmospheric
 * fades the items away from it; curved narrows their spacing like a drum.
 */
public class WheelPicker extends View {

    public interface OnItemSelectedListener {
        void onItemSelected(WheelPicker picker, Object data, int position);
    }

    private List data = new ArrayList();
    private int visibleItemCount = 5;
    private int itemSpace = 40;
    private int itemTextColor = Color.BLACK;
    private float itemTextSize = 40;
    private boolean curved;
    private boolean atmospheric;
    private boolean curtain;
    /**
     * ARGB colour of the band drawn behind the middle item when curtain is on.
     */
    private int curtainColor = 0x88DCDCDC;

    private int currentPosition;
    /**
     * Positive brings later items toward the middle; zero while at rest.
     */
    private float scrollOffset;
    private float lastY;
    private final Scroller scroller;
    private VelocityTracker velocityTracker;
    private OnItemSelectedListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WheelPicker(Context context) {
        this(context, null);
    }

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setData(List data) {
        this.data = data == null ? new ArrayList() : data;
        // Keeps the current index inside the new list; an empty list gives 0.
        currentPosition = Math.max(0, Math.min(currentPosition, this.data.size() - 1));
        scrollOffset = 0;
        requestLayout();
        invalidate();
    }

    public List getData() {
        return data;
    }

    public void setSelectedItemPosition(int position) {
        setSelectedItemPosition(position, false);
    }

    /**
     * Moves to the item; animated scrolls there, otherwise it jumps.
     */
    public void setSelectedItemPosition(int position, boolean animated) {
        if (data.isEmpty()) {
            return;
        }
        position = Math.max(0, Math.min(position, data.size() - 1));
        scroller.forceFinished(true);
        if (animated) {
            // Scrolls from where the column is now to the target row, e.g. from 2 to 5 with 80 px
            // rows and offset 0 it travels 240 px; settle then makes it current and notifies.
            scroller.startScroll(0, (int) scrollOffset, 0, (int) ((position - currentPosition) * itemHeight() - scrollOffset));
            invalidate();
        } else {
            // A jump changes the item without calling the listener.
            currentPosition = position;
            scrollOffset = 0;
            invalidate();
        }
    }

    public int getCurrentItemPosition() {
        return currentPosition;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public void setItemTextColor(int color) {
        itemTextColor = color;
        invalidate();
    }

    public void setCurved(boolean curved) {
        this.curved = curved;
        invalidate();
    }

    public void setAtmospheric(boolean atmospheric) {
        this.atmospheric = atmospheric;
        invalidate();
    }

    public void setCurtain(boolean curtain) {
        this.curtain = curtain;
        invalidate();
    }

    public void setCurtainColor(int color) {
        curtainColor = color;
        invalidate();
    }

    public void setVisibleItemCount(int count) {
        visibleItemCount = Math.max(1, count);
        requestLayout();
    }

    public void setItemSpace(int space) {
        itemSpace = space;
        requestLayout();
    }

    public void setItemTextSize(float size) {
        itemTextSize = size;
        requestLayout();
    }

    /**
     * Row pitch; with the defaults, 40 + 40 = 80 px.
     */
    private float itemHeight() {
        return itemTextSize + itemSpace;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        paint.setTextSize(itemTextSize);
        float textWidth = 0;
        for (Object item : data) {
            textWidth = Math.max(textWidth, paint.measureText(String.valueOf(item)));
        }
        // Wide enough for the longest text and tall enough for visibleItemCount rows, 400 px plus
        // padding by default.
        int width = (int) textWidth + getPaddingLeft() + getPaddingRight();
        int height = (int) (itemHeight() * visibleItemCount) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        float centerX = getWidth() / 2f;
        float itemHeight = itemHeight();
        if (curtain) {
            paint.setColor(curtainColor);
            canvas.drawRect(0, centerY - itemHeight / 2, getWidth(), centerY + itemHeight / 2, paint);
        }
        paint.setTextSize(itemTextSize);
        // One extra row at each edge is drawn so items slide in while scrolling; for 5 visible
        // rows half is 3, drawing 7.
        int half = visibleItemCount / 2 + 1;
        int base = Math.round(scrollOffset / itemHeight);
        for (int i = base - half; i <= base + half; i++) {
            int index = currentPosition + i;
            if (index < 0 || index >= data.size()) {
                continue;
            }
            float distance = i * itemHeight - scrollOffset;
            // 0 at the middle, 1 at half rows away or more; drives the fade.
            float ratio = Math.min(1, Math.abs(distance) / (itemHeight * (half)));
            // Curved maps distance through a sine, crowding rows toward the edges: with half 3 and
            // 80 px rows, distance 240 still lands at 240 but distance 120 lands near 170.
            float y = centerY + (curved ? (float) Math.sin(distance / (itemHeight * half) * Math.PI / 2) * itemHeight * half : distance);
            // setColor resets the alpha each row, so one row's fade does not carry to the next.
            paint.setColor(itemTextColor);
            if (atmospheric) {
                // Alpha falls from 255 at the middle to 51 at ratio 1.
                paint.setAlpha((int) (255 * (1 - ratio * 0.8f)));
            }
            // Subtracting half of descent plus the negative ascent centres the text on y.
            canvas.drawText(String.valueOf(data.get(index)), centerX, y - (paint.descent() + paint.ascent()) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                lastY = event.getY();
                // Keeps a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // A finger moving up gives a positive delta, bringing later items in.
                scrollBy(lastY - event.getY());
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                // Pixels per second, negated to match the sign of the offset.
                int velocity = (int) -velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                // Adds 0.2 s of travel and snaps to a whole row: offset 30 with velocity 1000
                // gives 230, or 2.875 rows, rounded to 3 for a target of 240.
                float target = Math.round((scrollOffset + velocity * 0.2f) / itemHeight()) * itemHeight();
                target = Math.max(-currentPosition * itemHeight(), Math.min((data.size() - 1 - currentPosition) * itemHeight(), target));
                scroller.startScroll(0, (int) scrollOffset, 0, (int) (target - scrollOffset), 300);
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void scrollBy(float dy) {
        // Bounds that keep the middle between the first and last item; with an empty list the
        // clamp always yields 0.
        float min = -currentPosition * itemHeight();
        float max = (data.size() - 1 - currentPosition) * itemHeight();
        scrollOffset = Math.max(min, Math.min(max, scrollOffset + dy));
        invalidate();
    }

    @Override
    public void computeScroll() {
        // Called by the framework while drawing; each step copies the scroller's position and asks
        // for another frame until it finishes.
        if (scroller.computeScrollOffset()) {
            scrollOffset = scroller.getCurrY();
            if (scroller.isFinished()) {
                settle();
            }
            invalidate();
        }
    }

    /**
     * The item nearest the middle becomes current.
     */
    private void settle() {
        // For example an offset of 240 with 80 px rows is 3 steps, so the item three further on
        // becomes current.
        int steps = Math.round(scrollOffset / itemHeight());
        int position = Math.max(0, Math.min(data.size() - 1, currentPosition + steps));
        // The offset returns to 0 because it is now measured from the new current item.
        scrollOffset = 0;
        if (position != currentPosition) {
            currentPosition = position;
            if (listener != null) {
                listener.onItemSelected(this, data.get(position), position);
            }
        }
    }
}
