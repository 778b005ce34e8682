/*
 * An image view that clips its drawing to the largest circle centered in the view, so the image
 * shows as a disc.
 */
package com.ralrotia.eggplant.commonUI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class RoundImageView extends android.support.v7.widget.AppCompatImageView {
    /**
     * Size recorded after each layout.
     */
    float viewWidth;
    float viewHeight;
    Path circlePath = new Path();

    public RoundImageView(Context context) {
        this(context, null);

    }

    public RoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        viewWidth = getWidth();
        viewHeight = getHeight();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The single path is reset and rebuilt on each draw, so it follows the current size. A
        // 200×100 view gets center (100, 50) and radius 50, which cuts off the sides.
        circlePath.reset();
        circlePath.addCircle(getWidth()/2f, getHeight()/2f, Math.min(getWidth(), getHeight())/ 2f, Path.Direction.CW);
        canvas.clipPath(circlePath);
        super.onDraw(canvas);

    }


}
