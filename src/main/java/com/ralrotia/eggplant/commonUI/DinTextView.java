/*
 * TextView that loads the DINAlternate font from the app's assets and applies it in every
 * constructor path.
 */
package com.ralrotia.eggplant.commonUI;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class DinTextView extends TextView {
    public DinTextView(Context context) {
        this(context, null);
    }

    public DinTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DinTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // A new Typeface is read from assets for each view instance.
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/DINAlternate.ttf");
        setTypeface(tf);
    }
}
