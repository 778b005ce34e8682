/*
 * Draws an arc-shaped progress gauge: a gradient arc for the filled part, and a track over the
 * rest of the sweep whose color fades from its middle toward both ends. Progress runs from 0 to
 * 100 and is scaled onto the sweep angle read from XML. Each draw pass paints the track beyond the
 * current progress and then the progress arc up to it. When animation is on, each pass also raises
 * progress by one and schedules another pass until it reaches the target, so the fill grows one
 * unit per frame.
 */
package com.ralrotia.eggplant.commonUI;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.IntRange;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.ralrotia.eggplant.R;
import android.view.View;


public class ProgressRing extends View {

    private Paint trackPaint;
    private Paint progressPaint;
    private RectF arcBounds;

    private float angleScale;
    //用于记录当前进度
    private int progress = 0;
    private int progressStartColor;
    private int progressEndColor;
    private int trackColor;
    private int trackStartColor;
    private int trackEndColor;
    private int maxProgress;
    private int sweepAngle;
    private int startAngle;
    private int viewWidth;
    private int viewHeight;
    private float strokeWidth;
    //控制是否显示动画
    private boolean animated;

    public ProgressRing(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ProgressRing);
        progressStartColor = typedArray.getColor(R.styleable.ProgressRing_progressStartColor, 0xFFFFFF00);
        progressEndColor = typedArray.getColor(R.styleable.ProgressRing_progressEndColor, progressStartColor);

        trackColor = typedArray.getColor(R.styleable.ProgressRing_trackColor, 0xFFCCCCCC);
        trackStartColor = typedArray.getColor(R.styleable.ProgressRing_trackStartColor, trackColor);
        trackEndColor = typedArray.getColor(R.styleable.ProgressRing_trackEndColor, trackColor);

        // The target progress defaults to 0, so nothing fills until setProgress is called or the
        // attribute is set.
        maxProgress = typedArray.getInt(R.styleable.ProgressRing_maxProgress, 0);
        strokeWidth = typedArray.getDimension(R.styleable.ProgressRing_strokeWidth, 8);

        startAngle = typedArray.getInt(R.styleable.ProgressRing_startAngle, 150);
        sweepAngle = typedArray.getInt(R.styleable.ProgressRing_sweepAngle, 240);

        animated = typedArray.getBoolean(R.styleable.ProgressRing_animated, true);

        typedArray.recycle();

        // Degrees per progress unit, because progress is on a 0–100 scale: with the default 240°
        // sweep this is 2.4, so progress 50 reaches 120°.
        angleScale = (float) (sweepAngle / 100.0);

        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setStrokeWidth(strokeWidth);

        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setStrokeWidth(strokeWidth);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();

        // Bounds are built once, on the first measure, and then reused. They are inset by half the
        // stroke because a stroke is centered on the arc's path, which keeps its outer edge inside
        // the padding.
        if (arcBounds == null) {
            float left = strokeWidth/2;
            arcBounds = new RectF(
                    getPaddingLeft() + left,
                    getPaddingTop() + left,
                    viewWidth - left - getPaddingRight(),
                    viewHeight - left - getPaddingBottom());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Without animation the ring jumps straight to the target on every pass.
        if (!animated) {
            progress = maxProgress;
        }

        drawTrack(canvas);
        drawProgress(canvas);

        // Animation step: progress rises one unit per frame, and postInvalidate asks for the next
        // frame until progress equals maxProgress.
        if (progress < maxProgress) {
            progress++;
            postInvalidate();
        }
    }

    //绘制跑道背景
    private void drawTrack(Canvas canvas) {

        // Walks down from the far end of the sweep one degree at a time and stops at the progress
        // angle, so the track does not repaint under the progress arc. The ratio is the distance
        // from the midpoint as a fraction of half the sweep: with a 240° sweep, 240° gives 1
        // (trackEndColor), 120° gives 0 (trackStartColor), and 60° gives 0.5, halfway from
        // trackStartColor to trackColor.
        float angle = sweepAngle;
        // sweepAngle / 2 is integer division, so an odd sweep such as 241 gives a midpoint of 120.
        float midAngle = sweepAngle / 2;
        float ratio;
        int currentProgress = (int) (progress * angleScale);

        while (angle > currentProgress) {
            if (angle - midAngle > 0) {
                ratio = (angle - midAngle) / midAngle;
            } else {
                ratio = (midAngle - angle) / midAngle;
            }
            if (angle > midAngle) {
                trackPaint.setColor(interpolateColor(ratio, trackStartColor, trackEndColor));
            } else {
                trackPaint.setColor(interpolateColor(ratio, trackStartColor, trackColor));
            }
            canvas.drawArc(arcBounds, startAngle + angle, 1, false, trackPaint);
            angle--;
        }
    }

    //绘制前景
    private void drawProgress(Canvas canvas) {
        float angle = 0;

        //计算进度对应的角度
        int currentProgress = (int) (progress * angleScale);

        // Draws one-degree segments from 0 up to and including the progress angle, each colored by
        // its fraction of that angle, so the gradient spans the filled part whatever its length.
        // At zero progress the single segment gets 0/0, which is NaN; the int casts in
        // interpolateColor turn that into 0 for every channel, so the segment is fully
        // transparent.
        while (angle <= currentProgress) {
            progressPaint.setColor(interpolateColor(angle / currentProgress, progressStartColor, progressEndColor));

            canvas.drawArc(arcBounds, startAngle + angle, 1, false, progressPaint);

            angle++;
        }
    }

    /**
     * Sets both the current and the target value, so the ring shows the new value at once instead
     * of animating to it. Values are expected on the 0–100 scale that angleScale assumes.
     */
    public void setProgress(@IntRange(from = 0, to = 100) int newProgress) {
        progress = newProgress;
        maxProgress = newProgress;
        invalidate();
    }

    /**
     * 获取进度。
     *
     * @return 进度绝对值。
     */
    public int getProgress() {
        // Returns the value currently drawn, which can lag behind the target while animating.
        return progress;
    }

    /**
     * 计算渐变色。
     *
     * @param scale      0.0~1.0
     * @param startColor 开始颜色。
     * @param endColor   结束颜色。
     * @return 当前渐变位置
     */
    public int interpolateColor(float scale, int startColor, int endColor) {

        // Only the upper end is clamped. Each channel moves linearly from start to end and is
        // truncated: halfway from red 0 to red 255 gives 127.
        scale = (scale > 1f ? 1f : scale);

        int alphaStart = Color.alpha(startColor);
        int redStart = Color.red(startColor);
        int blueStart = Color.blue(startColor);
        int greenStart = Color.green(startColor);

        int alphaEnd = Color.alpha(endColor);
        int redEnd = Color.red(endColor);
        int blueEnd = Color.blue(endColor);
        int greenEnd = Color.green(endColor);

        int currentAlpha = (int) (alphaStart + (alphaEnd - alphaStart) * scale);
        int currentRed = (int) (redStart + (redEnd - redStart) * scale);
        int currentGreen = (int) (greenStart + (greenEnd - greenStart) * scale);
        int currentBlue = (int) (blueStart + (blueEnd - blueStart) * scale);
        return Color.argb(currentAlpha, currentRed, currentGreen, currentBlue);
    }
}
