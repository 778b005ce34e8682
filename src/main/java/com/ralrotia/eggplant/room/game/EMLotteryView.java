/*
 * Draws a wheel of equal coloured sectors with a text label along an inner arc of each, and spins
 * it until a chosen sector sits at the top, then reports that sector's index. onSizeChanged sizes
 * the wheel and has to run before drawing. onDraw rebuilds the label arcs in drawSectors, and
 * drawLabels then reads them. spin and spinTo animate the View's own rotation, while the private
 * rotation field keeps the angle the last spin ends at so the next spin can start from it.
 */
package com.ralrotia.eggplant.room.game;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

//圆环 + 圆环内标签 + 自由滚动

public class EMLotteryView extends View {
    /**
     * Default labels; their count sets sectorAngle, so setItems and onSizeChanged recompute the
     * sector size from it.
     */
    private String[] items = new String[]{"唱一首歌", "快问快答", "三观测试", "唱一首歌", "快问快答", "三观测试"};
    /**
     * Full turns added to every spin before the final offset.
     */
    private int spinRounds = 4;
    /**
     * Index into items of the sector a spin stops at, counted in drawing order from 0; nothing
     * checks it against items.length.
     */
    private int luckNumber = 2;

    //画笔
    private Paint fillPaint;
    private Paint textPaint;

    //转盘扇形刻线
    private ArrayList<Path> sectorPaths;


    //整体旋转角度
    private float rotation = 0;
    //转盘外辐尺寸
    private float radius;
    private float textSize = 20;

    /**
     * Given the landing index when a spin animation ends; it may stay null.
     */
    private OnResultListener callback;
    /**
     * Kept so a new spin can cancel one still running.
     */
    private ObjectAnimator rotateAnimator;


    public interface OnResultListener {
        void onResult(int idx);
    }

    public EMLotteryView(Context context) {
        this(context, null);
    }

    public EMLotteryView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EMLotteryView(Context context, @Nullable AttributeSet attrs, int style) {
        super(context, attrs, style);
        initPaints();
    }

    private void initPaints() {
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.parseColor("#FFC700"));
        textPaint.setStrokeWidth(3);
        textPaint.setTextAlign(Paint.Align.CENTER);
        sectorPaths = new ArrayList<>();
    }

    public void setItems(String[] _items) {
        items = _items;

        startAngle = 0;
        rotation = 0;

        // startAngle is half a sector so onDraw centres sector 0 on the top rather than its edge;
        // with four items that is 90 and 45.
        sectorAngle = 360f / items.length;
        startAngle = sectorAngle / 2;

        invalidate();
    }

    public void setLuckNumber(int snum) {
        luckNumber = snum;
    }

    //尺寸
    private RectF outerRect;
    private RectF innerRect;
    private float sectorAngle; //每个扇形的角度
    private float startAngle = 0;


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Integer division happens before the 0.9 scale: w=700 and h=800 give 350, then a radius
        // of 315, leaving a margin around the wheel.
        radius = Math.min(w, h) / 2;
        radius = radius * 0.9f;
        outerRect = new RectF(-radius, -radius, radius, radius);
        // Labels ride on an arc at 5/7 of the radius; for 315 that is 225.
        innerRect = new RectF(-radius / 7 * 5, -radius / 7 * 5, radius / 7 * 5, radius / 7 * 5);

        //计算每个扇形的弧度
        sectorAngle = 360f / items.length;
        // Text size follows the radius: 315 / 9 = 35 pixels.
        textSize = radius / 9;
        textPaint.setTextSize(textSize);


        startAngle = 0;
        rotation = 0;

        startAngle = sectorAngle / 2;
    }


    public void spinTo(int lotteryNumber) {
        luckNumber = lotteryNumber;
        spin();
    }

    //旋转
    public void spin() {
        // getRotation reads the View's live angle mid-animation, so the new spin starts where the
        // wheel is rather than at the old target. Cancelling an ObjectAnimator also calls
        // onAnimationEnd, so the earlier spin's result is still delivered.
        if (rotateAnimator != null) {
            rotateAnimator.cancel();
            rotation = getRotation();
        }
        // Captured now so a later setLuckNumber cannot change the index reported for this spin.
        // Subtracting rotation % 360 below cancels the leftover angle: after a first spin to 1680
        // (1680 % 360 = 240), spinning to sector 0 adds 1440 + 360 - 240 = 1560 and ends at 3240,
        // exactly nine turns.
        final int result = luckNumber;

        //最终角度
        float spinfinalangle = (items.length - luckNumber) * sectorAngle - (rotation % 360.0f);
        // The animator drives the View's own rotation property through setRotation; the private
        // rotation field follows where it ends. Turning clockwise by (N - luckNumber) sectors
        // brings sector luckNumber to the top: with six items (sectorAngle 60), luckNumber 2 and
        // rotation 0, the wheel turns from 0 to 4*360 + 240 = 1680 degrees.
        rotateAnimator = ObjectAnimator.ofFloat(this, "rotation", rotation, spinRounds * 360 + spinfinalangle + rotation);
        rotateAnimator.setDuration(3000);
        rotateAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
        rotateAnimator.start();
        // The field jumps to the end angle at once, before the animation runs; the cancel branch
        // above replaces it with the live angle if this spin is interrupted.
        rotation += spinRounds * 360 + spinfinalangle;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Moves the origin to the view centre, matching the rects built around 0,0 in
        // onSizeChanged.
        canvas.translate(getWidth() / 2, getHeight() / 2);
        // Canvas angle 0 points right, so turning by -90 - startAngle puts the middle of sector 0
        // at the top; with six items sector 0 spans -120 to -60.
        canvas.rotate(-90 - startAngle);

        // drawSectors has to run first: it rebuilds sectorPaths, which drawLabels indexes by item.
        drawSectors(canvas);
        drawLabels(canvas);
    }

    private void drawLabels(Canvas canvas) {
        for (int i = 0; i < items.length; ++i) {
            Path path = sectorPaths.get(i);
            canvas.drawTextOnPath(items[i], path, 0, 0, textPaint);
        }
    }

    //绘制
    private void drawSectors(Canvas canvas) {
        // Paths are rebuilt on every draw, so they follow the current items and innerRect.
        sectorPaths.clear();
        float angle = 0;
        for (int i = 1; i <= items.length; i++) {
            //填充色
            if (i % 2 == 1) {
                // i counts from 1, so sector 0 takes this colour; with an odd item count the first
                // and last sectors share it.
                fillPaint.setColor(Color.parseColor("#6500FF"));
            } else {
                fillPaint.setColor(Color.parseColor("#F8198A"));
            }

            Path path = new Path();
            // The label path is the inner arc spanning this sector, so drawTextOnPath lays the
            // text along the curve.
            path.addArc(innerRect,angle,sectorAngle);
            sectorPaths.add(path);

            // useCenter true fills a pie slice from the centre out to outerRect.
            canvas.drawArc(outerRect,angle,sectorAngle,true,fillPaint); //扇形

            angle += sectorAngle;
        }
    }


    public void setCallback(OnResultListener listener) {
        callback = listener;
    }
}
