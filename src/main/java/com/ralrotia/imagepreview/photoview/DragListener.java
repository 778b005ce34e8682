package com.ralrotia.imagepreview.photoview;

/**
 * 拖动监听
 */
public interface DragListener {

    /**
     * @param dx 在x轴拖动的距离
     * @param dy 在y轴拖动的距离
     */
    void onDrag(float dx, float dy);
}
