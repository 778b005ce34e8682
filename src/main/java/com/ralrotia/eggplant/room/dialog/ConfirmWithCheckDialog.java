/*
 * Confirmation dialog with a checkbox, which reports the checkbox state to a
 * ConfirmWithCheckCallback when ok is tapped. The constructor fills the text fields, onCreate
 * finds the views, and updateUI applies the texts, hiding the checkbox or a button whose text is
 * null. Both buttons dismiss the dialog before the callback is checked.
 */
package com.ralrotia.eggplant.room.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralrotia.eggplant.R;
import com.ralrotia.ui.base.DensityUtils;
import com.ralrotia.ui.button.UIButton;

public class ConfirmWithCheckDialog extends UIDialog implements View.OnClickListener {

    private String title = "确定执行？";
    private String cancelTitle = "取消";
    private String okTitle = "确定";
    private String checkTitle;
    private ConfirmWithCheckCallback callback;

    private TextView titleTextView;
    private CheckBox checkBox;
    private UIButton cancelBtn;
    private UIButton okBtn;

    /**
     * Every text field is assigned from an argument, so the field defaults are replaced even by
     * null; a null checkTitle, cancelTitle or okTitle hides that view.
     */
    public ConfirmWithCheckDialog(Context context,
                                  String title,
                                  String checkTitle,
                                  String cancelTitle,
                                  String okTitle) {
        super(context);
        this.title = title;
        this.checkTitle = checkTitle;
        this.cancelTitle = cancelTitle;
        this.okTitle = okTitle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleTextView = findViewById(R.id.room_dialog_confirm_with_check_title);
        checkBox = findViewById(R.id.room_dialog_confirm_with_check_checkbox);
        cancelBtn = findViewById(R.id.room_dialog_confirm_with_check_cancel_btn);
        cancelBtn.setOnClickListener(this);
        okBtn = findViewById(R.id.room_dialog_confirm_with_check_ok_btn);
        okBtn.setOnClickListener(this);
        updateUI();
    }

    private void updateUI() {
        if (titleTextView != null) {
            titleTextView.setText(title);
        }

        // Unlike the other views, checkBox is not null-checked, so this method relies on onCreate
        // having found it first.
        if(checkTitle == null){
            checkBox.setVisibility(View.GONE);
        } else {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setText(checkTitle);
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
    }

    @Override
    protected int getMargin() {
        // The 20 dp margin is converted to pixels for the current screen density.
        return DensityUtils.dpToPx(getContext(), 20.0f);
    }

    public void show(ConfirmWithCheckCallback callback) {
        this.callback = callback;
        super.show();
    }

    @Override
    protected boolean isCancelTouchout() {
        return false;
    }

    @Override
    protected int getResId() {
        return R.layout.layout_room_dialog_confirm_with_check;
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
        if (id == R.id.room_dialog_confirm_with_check_cancel_btn) {
            callback.onCancel();
        } else if (id == R.id.room_dialog_confirm_with_check_ok_btn) {
            // The checkbox is read after dismiss; the view keeps its checked state, so the value
            // is the one the user left.
            callback.onConfirm(checkBox.isChecked());
        }
    }

    public interface ConfirmWithCheckCallback {
        void onCancel();
        void onConfirm(boolean isCheck);
    }
}
