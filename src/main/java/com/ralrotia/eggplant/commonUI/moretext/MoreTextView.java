/*
 * Keeps opened, the line limit and the ellipsis in step through fold and toggle. The click
 * listener the constructor sets drives toggle, and the OpenCloseListener hears only the changes a
 * tap makes.
 */
package com.ralrotia.eggplant.commonUI.moretext;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * A text shown folded to a few lines; a tap unfolds it and a second tap folds it again.
 */
public class MoreTextView extends AppCompatTextView {
    static final int FOLDED_LINES = 2;

    public interface OpenCloseListener {
        void onOpen();

        void onClose();
    }

    private boolean opened;
    private OpenCloseListener listener;

    public MoreTextView(Context context) {
        this(context, null);
    }

    public MoreTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fold();
        // A later setOnClickListener from outside replaces this one, and tapping then no longer
        // toggles.
        setOnClickListener(v -> toggle());
    }

    public void setOriginalText(String text) {
        setText(text);
        // New text always starts folded, and onClose is not called for it.
        fold();
    }

    public void setOpenCloseListener(OpenCloseListener listener) {
        this.listener = listener;
    }

    public boolean isOpened() {
        return opened;
    }

    private void toggle() {
        if (opened) {
            fold();
            if (listener != null) {
                listener.onClose();
            }
        } else {
            opened = true;
            // Integer.MAX_VALUE lifts the line limit; ellipsize null keeps the last line from
            // being cut.
            setMaxLines(Integer.MAX_VALUE);
            setEllipsize(null);
            if (listener != null) {
                listener.onOpen();
            }
        }
    }

    private void fold() {
        opened = false;
        setMaxLines(FOLDED_LINES);
        setEllipsize(TextUtils.TruncateAt.END);
    }
}
