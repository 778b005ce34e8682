/*
 * Confirmation dialog with a title, optional content text and optional cancel and ok buttons,
 * which passes the tapped button to a ConfirmCallback. The constructors store the texts in fields,
 * and updateUI copies them to the views when onCreate runs. Either button dismisses the dialog
 * before the callback is checked.
 */
package com.ralrotia.eggplant.room.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralrotia.eggplant.R;
import com.ralrotia.ui.base.DensityUtils;
import com.ralrotia.ui.button.UIButton;

public class ConfirmDialog extends UIDialog implements View.OnClickListener {

    protected String title;
    protected String content;
    /**
     * Default labels kept by the one-argument constructor; the other constructors overwrite them,
     * and a null label hides its button.
     */
    protected String cancelTitle = "取消";
    protected String okTitle = "确定";
    protected ConfirmCallback callback;

    private TextView titleTextView;
    private TextView contentTextView;
    protected UIButton cancelBtn;
    protected UIButton okBtn;

    public ConfirmDialog(Context context, String title) {
        super(context);
        this.title = title;
    }

    public ConfirmDialog(Context context, String title, String cancelTitle, String okTitle) {
        super(context);
        this.title = title;
        // Null content makes updateUI hide the content view.
        this.content = null;
        this.cancelTitle = cancelTitle;
        this.okTitle = okTitle;
    }

    public ConfirmDialog(Context context, String title, String content, String cancelTitle, String okTitle) {
        super(context);
        this.title = title;
        this.content = content;
        this.cancelTitle = cancelTitle;
        this.okTitle = okTitle;
    }

    @Override
    protected int getMargin() {
        // The 20 dp margin is converted to pixels for the current screen density.
        return DensityUtils.dpToPx(getContext(), 20.0f);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleTextView = findViewById(R.id.room_dialog_confirm_title);
        contentTextView = findViewById(R.id.room_dialog_confirm_content);
        cancelBtn = findViewById(R.id.room_dialog_confirm_cancel_btn);
        cancelBtn.setOnClickListener(this);
        okBtn = findViewById(R.id.room_dialog_confirm_ok_btn);
        okBtn.setOnClickListener(this);
        updateUI();
    }

    /**
     * Each view is null-checked, so a call before onCreate has found the views does nothing
     * instead of crashing.
     */
    private void updateUI() {
        if (titleTextView != null) {
            titleTextView.setText(title);
        }

        if (cancelBtn != null) {
            if (cancelTitle == null) {
                cancelBtn.setVisibility(View.GONE);
            } else {
                cancelBtn.setVisibility(View.VISIBLE);
                cancelBtn.setText(cancelTitle);
            }
        }

        if (okBtn != null) {
            if (okTitle == null) {
                okBtn.setVisibility(View.GONE);
            } else {
                okBtn.setVisibility(View.VISIBLE);
                okBtn.setText(okTitle);
            }
        }

        if (contentTextView != null) {
            // An empty string is treated like null, so "" hides the content view instead of
            // leaving a blank line.
            if (content == null || content.length() == 0) {
                contentTextView.setVisibility(View.GONE);
            } else {
                contentTextView.setVisibility(View.VISIBLE);
                contentTextView.setText(content);
            }
        }
    }

    public void show(ConfirmCallback callback) {
        this.callback = callback;
        super.show();
    }

    @Override
    protected int getResId() {
        return R.layout.layout_room_dialog_confirm;
    }

    @Override
    public void onClick(View v) {
        // Dismisses before checking the callback, so a tap closes the dialog even when no callback
        // was given.
        dismiss();
        if (null == callback) {
            return;
        }

        int id = v.getId();
        // Only the two button ids are handled; taps from any other view just dismiss.
        if (id == R.id.room_dialog_confirm_cancel_btn) {
            callback.onCancel();
        } else if (id == R.id.room_dialog_confirm_ok_btn) {
            callback.onConfirm();
        }
    }

    @Override
    protected boolean isCancelTouchout() {
        return false;
    }

    public interface ConfirmCallback {
        void onCancel();

        void onConfirm();
    }
}
