/*
 * A CardView that rounds each of its four corners with its own radius, by clipping its drawing to
 * a rounded-rectangle path instead of using the card's single corner radius.
 */
package com.ralrotia.eggplant.commonUI;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;

import com.ralrotia.eggplant.R;

public class RadiusCardView extends CardView {

    private float topLeftRadius;
    private float topRightRadius;
    private float bottomLeftRadius;
    private float bottomRightRadius;

    public RadiusCardView(Context context) {
        this(context, null);
    }

    public RadiusCardView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.materialCardViewStyle);
    }

    public RadiusCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Clears the card's own uniform corner radius so that only the per-corner clip shapes the
        // view.
        setRadius(0);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RadiusCardView);
        // Every radius defaults to 0, a square corner.
        topLeftRadius = typedArray.getDimension(R.styleable.RadiusCardView_topLeftRadius, 0);
        topRightRadius = typedArray.getDimension(R.styleable.RadiusCardView_topRightRadius, 0);
        bottomRightRadius = typedArray.getDimension(R.styleable.RadiusCardView_bottomRightRadius, 0);
        bottomLeftRadius = typedArray.getDimension(R.styleable.RadiusCardView_bottomLeftRadius, 0);
        typedArray.recycle();

        //需要将背景设置为透明的，否则cardView的圆角仍然生效
        ColorDrawable colorDrawable = new ColorDrawable();
        setBackground(colorDrawable);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        Path path = new Path();
        RectF rectF = getRectF();
        // The radii array holds an x and a y radius for each corner, in the clockwise order
        // addRoundRect expects: top-left, top-right, bottom-right, bottom-left.
        path.addRoundRect(rectF, new float[]{topLeftRadius, topLeftRadius,
                topRightRadius, topRightRadius,
                bottomRightRadius, bottomRightRadius,
                bottomLeftRadius, bottomLeftRadius}, Path.Direction.CW);
        //裁剪
        canvas.clipPath(path, Region.Op.INTERSECT);
        // The clip is set before super.onDraw so that what the card itself draws stays inside the
        // rounded shape.
        super.onDraw(canvas);
    }

    private RectF getRectF() {
        Rect rect = new Rect();
        // getDrawingRect gives the visible area including scroll offsets, so the clip follows the
        // view when it scrolls.
        getDrawingRect(rect);
        return new RectF(rect);
    }
}
