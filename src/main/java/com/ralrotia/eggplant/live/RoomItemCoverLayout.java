/*
 * RelativeLayout whose height is always forced to exactly 1.1 times the width it is offered.
 */
package com.ralrotia.eggplant.live;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * 用来将列表View的图片按照手机宽度进行等比例放大
 */

public class RoomItemCoverLayout extends RelativeLayout {
    public RoomItemCoverLayout(Context context) {
        super(context);
    }

    public RoomItemCoverLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoomItemCoverLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is kept and height becomes EXACTLY width*1.1, truncated. For example, 1000 gives
        // 1100, and 333 gives 366. When the width spec carries size 0, the height is also 0.
        super.onMeasure(widthMeasureSpec,
                View.MeasureSpec.makeMeasureSpec((int)(View.MeasureSpec.getSize(widthMeasureSpec)*1.1), View.MeasureSpec.EXACTLY));
    }
}
