package com.ralrotia.imagepreview.photoview;

import android.view.MotionEvent;

/**
 * 滑动（fling）手势监听
 */
public interface FlingListener {
    /**
     * @param e1        手势开始的触摸事件
     * @param e2        当前的触摸事件
     * @param velocityX X轴方向的速度
     * @param velocityY Y轴方向的速度
     * @return 如果事件被消费则返回true
     */
    boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                    float velocityY);
}
