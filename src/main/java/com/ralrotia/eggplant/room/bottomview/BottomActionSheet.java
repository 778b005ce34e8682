package com.ralrotia.eggplant.room.bottomview;

import android.app.Activity;
import android.support.design.widget.BottomSheetDialog;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A bottom sheet with a message, a confirm button and a cancel button. While it shows, a back
 * press that the activity hands to BottomViewHelper closes it.
 */
public class BottomActionSheet {

    public interface OnConfirmListener {
        void onConfirm();
    }

    private final Activity activity;
    private final BottomSheetDialog dialog;
    private final TextView messageView;
    private final Button confirmButton;
    private OnConfirmListener listener;

    public BottomActionSheet(Activity activity) {
        this.activity = activity;
        dialog = new BottomSheetDialog(activity);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        messageView = new TextView(activity);
        messageView.setGravity(Gravity.CENTER);
        messageView.setPadding(0, 48, 0, 48);
        confirmButton = new Button(activity);
        confirmButton.setText("确定");
        confirmButton.setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.onConfirm();
            }
        });
        Button cancelButton = new Button(activity);
        cancelButton.setText("取消");
        cancelButton.setOnClickListener(v -> dismiss());
        content.addView(messageView);
        content.addView(confirmButton);
        content.addView(cancelButton);
        dialog.setContentView(content);
        dialog.setOnDismissListener(d -> BottomViewHelper.onDismissed(activity, this));
    }

    public BottomActionSheet setMessage(String message) {
        messageView.setText(message);
        return this;
    }

    public BottomActionSheet setConfirmText(String text) {
        confirmButton.setText(text);
        return this;
    }

    public BottomActionSheet setConfirmColor(int color) {
        confirmButton.setTextColor(color);
        return this;
    }

    public BottomActionSheet setOnConfirmListener(OnConfirmListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        BottomViewHelper.onShown(activity, this);
        dialog.show();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
