/*
 * Turns raw touch events into drag, fling and scale callbacks on a GestureListener. Each event
 * goes first to a ScaleGestureDetector, which reports pinch factors and focus points, and then to
 * processTouch. processTouch follows one active pointer: it waits for movement to pass the system
 * touch slop before reporting drags, samples that movement into a VelocityTracker, and on lift
 * reports a fling when the speed reaches the system minimum. The fields activePointerId,
 * activePointerIndex, lastX/lastY and dragging carry state between events, so events must arrive
 * in gesture order starting with ACTION_DOWN.
 */
package com.ralrotia.imagepreview.photoview;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

//处理触摸
class TouchHandler {
    private final ScaleGestureDetector scaleDetector;//捏合手势检测器
    private VelocityTracker velocityTracker;//速度跟踪器
    private final float touchSlop;//触摸最小滑动距离
    private final float minimumFlingVelocity;//最小滑动速度

    private float lastX;
    private float lastY;
    /**
     * -1 means no finger is tracked. activePointerIndex is recomputed from this id at the end of
     * every processTouch call.
     */
    private int activePointerId = -1;//活动点id，当前跟踪的手指id
    private int activePointerIndex = 0;//活动触摸跟踪的点分配的索引

    private boolean dragging;//是否正在拖动
    private GestureListener listener;

    TouchHandler(Context context, GestureListener listener) {
        ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
        minimumFlingVelocity = viewConfiguration.getScaledMinimumFlingVelocity();
        touchSlop = viewConfiguration.getScaledTouchSlop();
        this.listener = listener;

        ScaleGestureDetector.OnScaleGestureListener innerGestureListener =
                new ScaleGestureDetector.OnScaleGestureListener() {

                    @Override
                    public boolean onScaleBegin(ScaleGestureDetector detector) {
                        return true;
                    }

                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        //获取scale
                        float scale = detector.getScaleFactor();
                        // Returning false makes the detector treat this event as unhandled, so the
                        // next factor is measured from the same starting span.
                        if (Float.isNaN(scale) || Float.isInfinite(scale))
                            return false;

                        // Negative factors are dropped without notifying the listener.
                        if (scale >= 0) {
                            TouchHandler.this.listener.onScale(scale, detector.getFocusX(), detector.getFocusY());
                        }

                        return true;
                    }

                    @Override
                    public void onScaleEnd(ScaleGestureDetector detector) {

                    }
                };
        scaleDetector = new ScaleGestureDetector(context, innerGestureListener);
    }

    public boolean isScaling() {
        return scaleDetector.isInProgress();
    }

    public boolean isDragging() {
        return dragging;
    }

    /**
     * The scale detector sees every event, so a pinch and a drag can both be reported from the
     * same sequence. IllegalArgumentException from pointer lookups is swallowed and the event
     * still counts as consumed.
     */
    public boolean onTouchEvent(MotionEvent motionEvent) {
        try {
            scaleDetector.onTouchEvent(motionEvent);
            return processTouch(motionEvent);
        } catch (IllegalArgumentException exception) {
            return true;
        }
    }

    /**
     * If activePointerIndex is not valid for this event, for example -1 from findPointerIndex,
     * this falls back to the first pointer's coordinate.
     */
    private float getActiveX(MotionEvent motionEvent) {
        try {
            return motionEvent.getX(activePointerIndex);
        } catch (Exception e) {
            return motionEvent.getX();
        }
    }

    private float getActiveY(MotionEvent motionEvent) {
        try {
            return motionEvent.getY(activePointerIndex);
        } catch (Exception e) {
            return motionEvent.getY();
        }
    }

    private boolean processTouch(MotionEvent motionEvent) {
        int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = motionEvent.getPointerId(0);
                // A fresh tracker is obtained for each gesture and recycled on UP or CANCEL.
                velocityTracker = VelocityTracker.obtain();
                if (null != velocityTracker) {
                    velocityTracker.addMovement(motionEvent);
                }
                lastX = getActiveX(motionEvent);
                lastY = getActiveY(motionEvent);
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float x = getActiveX(motionEvent);
                float y = getActiveY(motionEvent);
                float dx = x - lastX;
                float dy = y - lastY;

                // A drag starts once the straight-line distance from lastX/lastY reaches
                // touchSlop. With a slop of 8, a move of (6, 6) has a length of about 8.49 and
                // starts a drag, while (3, 4) has a length of 5 and does not. In that case
                // lastX/lastY stay at the down point.
                if (!dragging) {
                    //是否拖动过了最小距离
                    dragging = Math.sqrt((dx * dx) + (dy * dy)) >= touchSlop;
                }

                // While dragging, each move reports the delta since the last reported position and
                // then advances lastX/lastY. Velocity samples are added only while dragging.
                if (dragging) {
                    listener.onDrag(dx, dy);
                    lastX = x;
                    lastY = y;

                    if (null != velocityTracker) {
                        velocityTracker.addMovement(motionEvent);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                activePointerId = -1;
                if (null != velocityTracker) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;

            case MotionEvent.ACTION_UP:
                activePointerId = -1;
                if (dragging) {
                    if (null != velocityTracker) {
                        lastX = getActiveX(motionEvent);
                        lastY = getActiveY(motionEvent);

                        velocityTracker.addMovement(motionEvent);
                        // The 1000 unit gives pixels per second. A fling fires only if the faster
                        // axis reaches minimumFlingVelocity; it starts at the lift point and its
                        // velocities are passed negated.
                        velocityTracker.computeCurrentVelocity(1000);

                        final float vX = velocityTracker.getXVelocity();
                        final float vY = velocityTracker.getYVelocity();

                        if (Math.max(Math.abs(vX), Math.abs(vY)) >= minimumFlingVelocity) {
                            listener.onFling(lastX, lastY, -vX, -vY);
                        }
                    }
                }
                if (null != velocityTracker) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                int pointIndex = PointerUtils.getPointerIndex(motionEvent.getAction());
                int pointerId = motionEvent.getPointerId(pointIndex);
                if (pointerId == activePointerId) {
                    // When the tracked finger lifts, tracking moves to another finger: index 0
                    // switches to 1, and any other index switches to 0. lastX/lastY reset to that
                    // finger so the next move does not jump.
                    int newPointIndex = pointIndex == 0 ? 1 : 0;
                    activePointerId = motionEvent.getPointerId(newPointIndex);
                    lastX = motionEvent.getX(newPointIndex);
                    lastY = motionEvent.getY(newPointIndex);
                }
                break;
        }

        // Resolves the tracked pointer's index for use by the next event. With no tracked pointer,
        // it looks up pointer id 0 instead.
        activePointerIndex = motionEvent.findPointerIndex(activePointerId != -1 ? activePointerId : 0);
        return true;
    }
}
