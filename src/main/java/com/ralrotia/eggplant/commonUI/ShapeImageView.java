/*
 * An image view that masks its drawn image to one of four shapes chosen by an integer attribute,
 * with an optional filled border ring drawn on top. Attributes are read once, during construction,
 * into fields and paints. onMeasure records the size, forcing a square for shapes 2 to 4, and sets
 * the content rectangle that onDraw uses. Each draw shrinks the image inside an offscreen layer,
 * erases everything outside the shape with a DST_OUT fill, restores the layer, and then fills the
 * border path. drawBorder depends on drawMask having rebuilt borderPath earlier in the same draw
 * pass.
 */
package com.ralrotia.eggplant.commonUI;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.ralrotia.eggplant.R;


public class ShapeImageView extends AppCompatImageView {

    // 1 圆角矩形，2 圆形，3 正方形，4 多边形
    private int shapeType;

    // 圆角半径
    private int radius;
    // 左上角圆角半径
    private int topLeftRadius;
    // 左下角圆角半径
    private int bottomLeftRadius;
    // 右上角圆角半径
    private int topRightRadius;
    // 右下角圆角半径
    private int bottomRightRadius;
    // 边框大小
    private int borderWidth;
    // 边框颜色
    private int borderColor;
    // 几边形
    private int sides;

    private int viewWidth = 0, viewHeight = 0;
    private Paint fillPaint, borderPaint;
    /**
     * DST_OUT clears destination pixels wherever the source has coverage. Filling the outside
     * region with fillPaint's default opaque colour therefore erases the image there, and the
     * paint colour itself never shows.
     */
    private Xfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
    private Path clipPath, borderPath;
    private RectF contentRect;

    public ShapeImageView(Context context) {
        this(context, null);
    }

    public ShapeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // readAttributes must run before initPaints, because borderPaint copies borderColor when
        // it is created.
        readAttributes(context, attrs);
        initPaints();

        clipPath = new Path();
        borderPath = new Path();
        contentRect = new RectF();
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Defaults: shape 1, sides 3, border colour black, all sizes 0.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ShapeImageView);
        shapeType = typedArray.getInteger(R.styleable.ShapeImageView_shapeType, 1);
        radius = typedArray.getDimensionPixelSize(R.styleable.ShapeImageView_radius, 0);
        topLeftRadius = typedArray.getDimensionPixelSize(R.styleable.ShapeImageView_topLeftRadius, 0);
        bottomLeftRadius = typedArray.getDimensionPixelSize(R.styleable.ShapeImageView_bottomLeftRadius, 0);
        topRightRadius = typedArray.getDimensionPixelSize(R.styleable.ShapeImageView_topRightRadius, 0);
        bottomRightRadius = typedArray.getDimensionPixelSize(R.styleable.ShapeImageView_bottomRightRadius, 0);
        borderWidth = typedArray.getDimensionPixelSize(R.styleable.ShapeImageView_borderWidth, 0);
        borderColor = typedArray.getColor(R.styleable.ShapeImageView_borderColor, Color.BLACK);
        sides = typedArray.getInteger(R.styleable.ShapeImageView_sides, 3);
        typedArray.recycle();
    }

    private void initPaints() {
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setDither(true);
        fillPaint.setStyle(Paint.Style.FILL);

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setDither(true);
        // The border is a ring path made of an outer shape minus an inner shape, so it is filled
        // rather than stroked.
        borderPaint.setStyle(Paint.Style.FILL);
        borderPaint.setColor(borderColor);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // These are the sizes offered by the parent spec, not what super measured. For a rounded
        // rectangle, and for equal non-zero sides, super's measured size stands while viewWidth
        // and viewHeight take the spec values.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        viewWidth = width;
        viewHeight = height;

        // 圆形、正方形、多边形：将长宽比例设置为 1:1
        if (shapeType == 2 || shapeType == 3 || shapeType == 4) {
            // Unequal sides shrink to the smaller one, so 300x200 becomes 200x200.
            if (width != height && width != 0 && height != 0) {
                int size = Math.min(width, height);
                setMeasuredDimension(size, size);
                viewWidth = size;
                viewHeight = size;
            } else if (width == 0 || height == 0) {
                // When one side is unconstrained at 0, the other is used, so 0x150 becomes
                // 150x150. When both are 0, the size stays 0.
                int maxSize = Math.max(width, height);
                setMeasuredDimension(maxSize, maxSize);
                viewWidth = maxSize;
                viewHeight = maxSize;
            }
        }

        // With a border of 10 on a 200x200 view this is (10,10,190,190), which becomes the bounds
        // of the saved layer in onDraw.
        contentRect.set(borderWidth, borderWidth, viewWidth - borderWidth, viewHeight - borderWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 先用 Xfermode 画上蒙版，然后再在上面画边框

        canvas.saveLayer(contentRect, null, Canvas.MATRIX_SAVE_FLAG
                | Canvas.CLIP_SAVE_FLAG
                | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
                | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
                | Canvas.CLIP_TO_LAYER_SAVE_FLAG);

        // The scale must come before super.onDraw so the image is drawn shrunk. It stays in force
        // until restore, so the mask is shrunk the same way. The mask must follow the image so
        // that DST_OUT has pixels to erase.
        applyBorderScale(canvas);
        super.onDraw(canvas);
        drawMask(canvas);

        canvas.restore();
        // This runs after restore, outside the layer and without the scale, so the ring covers the
        // full view bounds.
        drawBorder(canvas);
    }

    private void drawMask(Canvas canvas) {
        clipPath.reset();
        borderPath.reset();
        // The xfermode is set only for the mask fill and is cleared again afterwards.
        fillPaint.setXfermode(xfermode);

        if (isRoundRect()) {
            drawRoundRect(canvas);
        } else if (isCircle()) {
            drawCircle(canvas);
        } else if (isSquare()) {
            drawSquare(canvas);
        } else if (isPolygon()) {
            drawPolygon(canvas);
        }

        fillPaint.setXfermode(null);
    }

    private void drawRoundRect(Canvas canvas) {
        // 依次为左上、右上、右下、左下的圆角半径
        float[] rids = new float[8];
        // Any positive per-corner value switches to per-corner mode, and corners left at 0 then
        // stay square instead of taking radius. For example, topLeftRadius 8 with radius 20 rounds
        // only the top-left corner.
        boolean dividelyCorner = false;
        if (topLeftRadius > 0) {
            rids[0] = rids[1] = topLeftRadius;
            dividelyCorner = true;
        }
        if (topRightRadius > 0) {
            rids[2] = rids[3] = topRightRadius;
            dividelyCorner = true;
        }
        if (bottomRightRadius > 0) {
            rids[4] = rids[5] = bottomRightRadius;
            dividelyCorner = true;
        }
        if (bottomLeftRadius > 0) {
            rids[6] = rids[7] = bottomLeftRadius;
            dividelyCorner = true;
        }
        if (!dividelyCorner) {
            for (int i = 0; i < rids.length; i++) {
                rids[i] = radius;
            }
        }

        // 绘制圆角边框
        int width = viewWidth, height = viewHeight;
        if (borderWidth > 0) {
            // The ring is the outer rounded rectangle minus the same shape inset by borderWidth on
            // every side, using the same corner radii.
            borderPath.addRoundRect(new RectF(0, 0, width, height), rids, Path.Direction.CW);
            Path borderClipPath = new Path();
            borderClipPath.addRoundRect(new RectF(borderWidth, borderWidth, viewWidth - borderWidth, viewHeight - borderWidth), rids, Path.Direction.CW);
            borderPath.op(borderClipPath, Path.Op.DIFFERENCE);
        }

        // 绘制圆角裁剪区域，并用矩形减去
        clipPath.addRoundRect(new RectF(0, 0, width, height), rids, Path.Direction.CW);
        Path rectPath = new Path();
        rectPath.addRect(0, 0, width, height, Path.Direction.CW);
        // 两个形状做减法，只绘制差集部分的那个区域填上蒙版
        if (rectPath.op(clipPath, Path.Op.DIFFERENCE)) {
            canvas.drawPath(rectPath, fillPaint);
        }
    }

    private void drawCircle(Canvas canvas) {
        // The centre is (radius, radius), so the circle sits in the top-left square of side
        // min(width, height).
        float size = Math.min(viewWidth, viewHeight);
        float radius = size / (float) 2;

        // 绘制圆形边框
        if (borderWidth > 0) {
            borderPath.addCircle(radius, radius, radius, Path.Direction.CW);
            Path borderClipPath = new Path();
            // The inner circle is borderWidth smaller than the outer one, which leaves a ring
            // exactly borderWidth thick.
            borderClipPath.addCircle(radius, radius, radius - borderWidth, Path.Direction.CW);
            borderPath.op(borderClipPath, Path.Op.DIFFERENCE);
        }

        // 绘制圆形裁剪区域，并用矩形减去
        clipPath.addCircle(radius, radius, radius, Path.Direction.CW);
        Path rectPath = new Path();
        rectPath.addRect(0, 0, size, size, Path.Direction.CW);
        // 两个形状做减法，只绘制差集部分的那个区域填上蒙版
        if (rectPath.op(clipPath, Path.Op.DIFFERENCE)) {
            canvas.drawPath(rectPath, fillPaint);
        }
    }

    private void drawSquare(Canvas canvas) {
        int side = Math.min(viewWidth, viewHeight);

        // 绘制正方形边框
        if (borderWidth > 0) {
            // The square ring is the full square minus the square inset by borderWidth.
            borderPath.addRect(0, 0, side, side, Path.Direction.CW);
            Path rectPath = new Path();
            rectPath.addRect(borderWidth, borderWidth, side - borderWidth, side - borderWidth, Path.Direction.CW);
            borderPath.op(rectPath, Path.Op.DIFFERENCE);
        }

        clipPath.addRect(0, side, side, side, Path.Direction.CW);
        canvas.drawPath(clipPath, fillPaint);
    }

    private void drawPolygon(Canvas canvas) {
        int side = Math.min(viewWidth, viewHeight);

        // 绘制多边形边框
        if (borderWidth > 0) {
            borderPath.addPath(createPolygonPath(sides, side / (float) 2));
            // The inner polygon has radius side/2 minus borderWidth and is shifted by borderWidth,
            // so both polygons centre on about the same point.
            Path polygonPath = createPolygonPath(sides, (side - borderWidth * 2) / 2);
            polygonPath.offset(borderWidth, borderWidth);
            borderPath.op(polygonPath, Path.Op.DIFFERENCE);
        }

        // The polygon is inscribed in the circle of diameter side, and the mask fills the rest of
        // the square.
        clipPath.addPath(createPolygonPath(sides, side / (float) 2));
        Path rectPath = new Path();
        rectPath.addRect(0, 0, side, side, Path.Direction.CW);
        // 两个形状做减法，只绘制差集部分的那个区域填上蒙版
        if (rectPath.op(clipPath, Path.Op.DIFFERENCE)) {
            canvas.drawPath(rectPath, fillPaint);
        }
    }

    /**
     * Vertices lie on a circle of this radius centred at (radius, radius), starting at the top and
     * running clockwise on screen. The loop runs side + 1 times, so the final point repeats the
     * first and closes the outline. For 4 sides and radius 50 the points are (50,0), (100,50),
     * (50,100), (0,50), (50,0).
     */
    private Path createPolygonPath(int side, float radius) {
        Path polygonPath = new Path();
        float sweepAngle = (float) (2 * Math.PI / side);

        for (int i = 0; i <= side; i++) {
            float x = (float) (radius + radius * Math.sin(sweepAngle * i));
            float y = (float) (radius - radius * Math.cos(sweepAngle * i));
            if (i == 0) {
                polygonPath.moveTo(x, y);
            } else {
                polygonPath.lineTo(x, y);
            }
        }

        return polygonPath;
    }

    private void drawBorder(Canvas canvas) {
        // borderPath is only filled in when borderWidth is positive, so without a border there is
        // nothing to draw.
        if (borderWidth > 0) {
            canvas.drawPath(borderPath, borderPaint);
        }
    }

    // 应用一个矩阵变换，使 ImageView 的内容区域保持和裁剪区域相匹配
    private void applyBorderScale(Canvas canvas) {
        if (borderWidth <= 0) {
            return;
        }

        int w = viewWidth, h = viewHeight;
        // For w = 200 and a border of 10, the scale is 180/200 = 0.9 about the centre (100,100),
        // which fits the image inside the ring.
        float scaleX = (w - borderWidth * 2) * 1F / w;
        float scaleY = (h - borderWidth * 2) * 1F / h;
        canvas.scale(scaleX, scaleY, w / 2F, h / 2F);
    }

    private boolean isRoundRect() {
        return shapeType == 1;
    }

    private boolean isCircle() {
        return shapeType == 2;
    }

    private boolean isSquare() {
        return shapeType == 3;
    }

    private boolean isPolygon() {
        return shapeType == 4;
    }

    /**
     * This returns the raw shape code: 1 for a rounded rectangle, 2 for a circle, 3 for a square
     * and 4 for a polygon.
     */
    public int getType() {
        return shapeType;
    }

    public int getRadius() {
        return radius;
    }

}
