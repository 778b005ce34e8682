package com.ralrotia.imagepreview.photoview;

import android.view.View;

/**
 *  点击监听类
 */
public interface ViewTapListener {
    /**
     * 单击view时回调
     *
     * @param view 被点击的view
     * @param x    点击的x坐标
     * @param y    点击的y坐标
     */
    void onViewTap(View view, float x, float y);
}
