/*
 * A text view that asks an overridable hook for a typeface while it is being constructed and
 * applies it only when one is returned. By default the hook returns null, so the inherited font is
 * kept.
 */
package com.ralrotia.ui.text;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class BaseTextView extends AppCompatTextView {

    public BaseTextView(Context context) {
        this(context, null);
    }

    public BaseTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public BaseTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyCustomTypeface(context);
    }

    /**
     * 初始化的时候调用
     */
    private void applyCustomTypeface(Context context) {
        // This runs from the constructor, so a subclass override executes before that subclass's
        // own fields are initialized.
        Typeface typeface = getCustomTypeface();
        if (typeface != null) {
            setTypeface(typeface);
        }
    }

    /**
     * @return 子类实现返回指定typeface
     */
    protected Typeface getCustomTypeface() {
        return null;
    }
}
