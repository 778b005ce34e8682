/*
 * A TextView that always reports itself as focused, so a marquee ellipsize keeps scrolling even
 * while another view holds focus.
 */
package com.ralrotia.eggplant.commonUI;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class MarqueeTextView extends TextView {
    public MarqueeTextView(Context context) {
        super(context);
    }

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {
        // Only the focus query changes; the actual focus handling stays with TextView.
        return true;
    }

}
