/*
 * Receives drag deltas, a fling's start point and velocity, and pinch scale with focus.
 */
package com.ralrotia.imagepreview.photoview;

interface GestureListener {
    void onDrag(float dx, float dy);

    void onFling(float startX, float startY, float velocityX,
                 float velocityY);

    void onScale(float scaleFactor, float focusX, float focusY);
}
