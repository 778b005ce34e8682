/*
 * Tab bar item whose createRoundedDrawable override wraps the bitmap returned by
 * UiUtils.toCircleBitmap in a BitmapDrawable built with the context's resources. Its constructors
 * only pass their arguments through to RoundTabBarItem.
 */
package com.ralrotia.ui.tabbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.ralrotia.ui.base.UiUtils;

public class CircleTabBarItem extends RoundTabBarItem {

    public CircleTabBarItem(Context context) {
        super(context);
    }

    public CircleTabBarItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleTabBarItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected Drawable createRoundedDrawable(Bitmap bitmap) {
        Bitmap circleBitmap = UiUtils.toCircleBitmap(bitmap);
        return new BitmapDrawable(this.getContext().getResources(), circleBitmap);
    }
}
