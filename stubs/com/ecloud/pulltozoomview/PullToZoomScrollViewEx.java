// Stand-in for the PullZoomView library's PullToZoomScrollViewEx (not served by a registry):
// a ScrollView with a header ("zoom view") above the content that grows while the list is pulled
// down at its top and springs back on release. Only the members the app calls.
package com.ecloud.pulltozoomview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Unlike the library, which animates the header back, release sets the zoom view straight back to
 * the height it had when the pull began. While the list is pulled at its top, the view grows by
 * half the drag, so a 200-pixel drag on a 300-pixel view makes it 400.
 */
public class PullToZoomScrollViewEx extends ScrollView {
    private final LinearLayout root;
    private View zoomView;
    private View contentView;
    private int zoomHeight;
    private float downY = -1;

    public PullToZoomScrollViewEx(Context context) {
        this(context, null);
    }

    public PullToZoomScrollViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        addView(root, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setZoomView(View view) {
        if (zoomView != null) {
            root.removeView(zoomView);
        }
        zoomView = view;
        root.addView(view, 0);
    }

    public void setScrollContentView(View view) {
        if (contentView != null) {
            root.removeView(contentView);
        }
        contentView = view;
        root.addView(view);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (zoomView != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    if (getScrollY() == 0) {
                        if (downY < 0) {
                            downY = ev.getY();
                            zoomHeight = zoomView.getHeight();
                        }
                        float pulled = ev.getY() - downY;
                        if (pulled > 0) {
                            setZoomHeight(zoomHeight + (int) (pulled / 2));
                            return true;
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (downY >= 0) {
                        setZoomHeight(zoomHeight);
                        downY = -1;
                    }
                    break;
                default:
                    break;
            }
        }
        return super.onTouchEvent(ev);
    }

    private void setZoomHeight(int height) {
        ViewGroup.LayoutParams params = zoomView.getLayoutParams();
        params.height = height;
        zoomView.setLayoutParams(params);
    }
}
