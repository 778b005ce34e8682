/*
 * Builds a confirm dialog with a title, optional content and cancel and OK buttons from the layout
 * given by getResId. The strings are passed to the constructors and written into the views once,
 * by updateUI at the end of onCreate. show(callback) stores the callback before showing. A click
 * on either button first dismisses the dialog and then reports which button was pressed through
 * ConfirmCallback.
 */
package com.ralrotia.eggplant.commonUI.Dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralrotia.eggplant.R;
import com.ralrotia.ui.base.DisplayUtils;
import com.ralrotia.ui.button.UIButton;

/**
 * 确认对话框
 */

public class ConfirmDialog extends UIDialog implements View.OnClickListener {

    protected String title;
    protected String content;

    /**
     * A null here hides the cancel button, so passing null through a constructor gives a dialog
     * with only the OK button.
     */
    protected String cancelTitle = "取消";
    protected String okTitle = "确定";

    private TextView titleTextView;
    private TextView contentTextView;
    protected UIButton cancelBtn;
    protected UIButton okBtn;

    protected ConfirmCallback callback;

    /**
     * Leaves content null, so the content view is hidden, and keeps the default cancel and OK
     * titles.
     */
    public ConfirmDialog(Context context, String title) {
        super(context);
        this.title = title;
    }

    public ConfirmDialog(Context context, String title, String cancelTitle, String okTitle) {
        super(context);
        this.title = title;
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
        // A 20 dp margin, converted to pixels for the current screen density.
        return DisplayUtils.dipToPx(getContext(),20);
    }

    @Override
    protected boolean isCancelTouchOut() {
        return false;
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

        // Fields are copied to the views only here, so changing title or content after the dialog
        // has been created does not update what is shown.
        updateUI();
    }

    /**
     * Each view is null-checked because updateUI can only fill views that onCreate has already
     * looked up.
     */
    private void updateUI(){
        if(titleTextView!= null) {
            titleTextView.setText(title);
        }
        if(cancelBtn!=null) {
            if(cancelTitle == null) {
                cancelBtn.setVisibility(View.GONE);
            }
            else {
                cancelBtn.setVisibility(View.VISIBLE);
                cancelBtn.setText(cancelTitle);
            }
        }

        if(okBtn!=null) {
            if(okTitle == null) {
                okBtn.setVisibility(View.GONE);
            }
            else {
                okBtn.setVisibility(View.VISIBLE);
                okBtn.setText(okTitle);
            }
        }

        if(contentTextView != null) {
            // A null or empty content hides the content view, so the title and buttons are laid
            // out without a blank row.
            if(content == null || content.length() == 0) {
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
    public void onClick(View view) {
        // Dismisses before the callback runs, so the dialog also closes when no callback was set.
        dismiss();
        if(callback==null) {
            return;
        }
        int id = view.getId();
        // Button ids pick the callback: a cancel click calls onCancel, an OK click calls onOk, and
        // any other id calls neither.
        if(id == R.id.room_dialog_confirm_cancel_btn) {
            callback.onCancel();
        }
        else if(id == R.id.room_dialog_confirm_ok_btn) {
            callback.onOk();
        }
    }

    @Override
    protected int getResId() {
        return R.layout.layout_room_dialog_confirm;
    }

    public interface ConfirmCallback {
        void onOk();
        void onCancel();
    }
}
