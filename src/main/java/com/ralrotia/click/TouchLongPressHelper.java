/*
 * Detects a long press from a stream of touch events: a down schedules longPressRunnable on
 * handler after longPressTimeout, while a move past touchSlop, an up or a cancel removes it.
 * Events are ignored while handler is null.
 */
package com.ralrotia.click;

import android.os.Handler;
import android.view.MotionEvent;

/**
 * 长按监听，<br/>
 * 1.本方法 对长按事件处理放在了ACTION_DOWN，按下后延迟触发长按回调，抬起时取消。<br/>
 * 2.当前只判断了hold住position位置是否超出移动范围，超出则取消长按。
 */
public class TouchLongPressHelper {
    private Handler handler;
    private long longPressTimeout;
    private int touchSlop;
    private Runnable longPressRunnable;

    private int downX;
    private int downY;

    public void onTouchEvent(MotionEvent ev) {
        if (handler == null) {
            return;
        }
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Drops a run still pending from an earlier down, so only one is ever queued.
                handler.removeCallbacks(longPressRunnable);
                downX = x;
                downY = y;
                handler.postDelayed(longPressRunnable, longPressTimeout);
                break;
            case MotionEvent.ACTION_MOVE:
                // Each axis is checked alone, e.g. with slop 8 a 9-pixel move in x cancels. Moving
                // back inside the slop does not reschedule.
                if (Math.abs(downX - x) > touchSlop || Math.abs(downY - y) > touchSlop) {
                    handler.removeCallbacks(longPressRunnable);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(longPressRunnable);
                break;
        }
    }
}
