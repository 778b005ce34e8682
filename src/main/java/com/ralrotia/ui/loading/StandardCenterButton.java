/*
 * Draws the button content shifted right whenever a left compound drawable is set, so a 24dp icon
 * lands near the horizontal middle of the button; without one it draws like a plain Button.
 */
package com.ralrotia.ui.loading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.ralrotia.commonutils.AppContext;

public class StandardCenterButton extends android.widget.Button {
    public StandardCenterButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public StandardCenterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StandardCenterButton(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable[] drawables = getCompoundDrawables();
        if (drawables != null && drawables[0] != null) { //left
            // centre a 24dp left drawable horizontally
            float drawableWidth = (24 * AppContext.getContext().getResources().getDisplayMetrics().density) + 0.5f;
            // The shift is half of the space the icon leaves. For example, at density 2
            // drawableWidth is 48.5px, so a 300px-wide button shifts by 125.75px. The width is a
            // fixed 24dp and is never read from the drawable.
            canvas.translate((getWidth() - drawableWidth) / 2, 0);
        }
        super.onDraw(canvas);
    }
}
