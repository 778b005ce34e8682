/*
 * Builds its row in code: a fixed-width label, a single-line text field that fills the remaining
 * width, and a hidden "?" view. The label and hint come from the inputTitle and inputHint
 * attributes. Both listener fields are read only when an event happens, so they can be set or
 * replaced at any time after construction. setNoticeListener also shows or hides the "?".
 */
package com.ralrotia.eggplant.wallet.bank;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrotia.eggplant.R;

/**
 * One field of a form: a label (inputTitle), a text field with a hint (inputHint) and, once a
 * notice listener is set, a "?" that asks for an explanation. Every change of the text goes to the
 * edit listener.
 */
public class InputView extends LinearLayout {

    public interface EditListener {
        void onEdit(InputView inputView, String content);
    }

    public interface NoticeListener {
        void onNotice();
    }

    private final EditText inputEt;
    private final TextView noticeView;
    private EditListener editListener;
    private NoticeListener noticeListener;

    public InputView(Context context) {
        this(context, null);
    }

    public InputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 16dp converted to pixels, e.g. 48 px at density 3.0; half of it later spaces the "?"
        // from the field.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        setPadding(padding, 0, padding, 0);

        // Read for the label and the hint, then recycled once both are taken.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.InputView);
        TextView titleView = new TextView(context);
        titleView.setText(ta.getString(R.styleable.InputView_inputTitle));
        titleView.setTextColor(Color.parseColor("#222222"));
        // 80dp wide, so the fields of rows with labels of different lengths line up.
        addView(titleView, new LayoutParams(Math.round(80 * getResources().getDisplayMetrics().density), LayoutParams.WRAP_CONTENT));

        inputEt = new EditText(context);
        inputEt.setHint(ta.getString(R.styleable.InputView_inputHint));
        inputEt.setSingleLine(true);
        // Width 0 with weight 1 gives the field all the space left between the label and the "?".
        addView(inputEt, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        ta.recycle();

        noticeView = new TextView(context);
        noticeView.setText("?");
        noticeView.setTextColor(Color.parseColor("#F41A8A"));
        noticeView.setPadding(padding / 2, 0, 0, 0);
        // Hidden until a notice listener is set.
        noticeView.setVisibility(GONE);
        noticeView.setOnClickListener(v -> {
            if (noticeListener != null) {
                noticeListener.onNotice();
            }
        });
        addView(noticeView);

        inputEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires on every change, including text set from code, with the full current text.
                if (editListener != null) {
                    editListener.onEdit(InputView.this, s.toString());
                }
            }
        });
    }

    public EditText getInputEt() {
        return inputEt;
    }

    public String getInputText() {
        return inputEt.getText().toString();
    }

    public void setEditListener(EditListener listener) {
        editListener = listener;
    }

    public void setNoticeListener(NoticeListener listener) {
        noticeListener = listener;
        // Passing null hides the "?" again and makes taps on it do nothing.
        noticeView.setVisibility(listener != null ? VISIBLE : GONE);
    }
}
