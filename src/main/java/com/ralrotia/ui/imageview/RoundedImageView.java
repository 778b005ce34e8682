package com.ralrotia.ui.imageview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Another name of {@link UIImageView}.
 */
public class RoundedImageView extends UIImageView {

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
