/*
 * Shows a cancelable bottom sheet built from a fixed layout, whose one button reports a confirm to
 * an optional listener and then closes the sheet. Callers construct it, may set a listener and a
 * button state, and then call show.
 */
package com.ralrotia.eggplant.mineTab;

import android.content.Context;
import android.support.design.widget.BottomSheetDialog;
import android.view.View;

import com.ralrotia.eggplant.R;
import com.ralrotia.ui.button.UIButton;

public class BottomOptionDialog {
    private BottomSheetDialog dialog;
    private ConfirmListener listener;
    private UIButton confirmButton;

    public BottomOptionDialog(Context context) {
        dialog = new BottomSheetDialog(context);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.layout_bottom_option_select);

        confirmButton = dialog.findViewById(R.id.bottom_button);
        confirmButton.setOnClickListener(v -> onConfirmButtonClicked(v));
    }

    private void onConfirmButtonClicked(View view) {
        if (listener != null) {
            listener.onConfirm();
        }
        // The sheet closes on every tap, with or without a listener, and only after the listener
        // has run.
        dialog.cancel();
    }

    public void show() {
        dialog.show();
    }

    public void setButtonState(int state) {
        confirmButton.setState(state);
    }

    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    public interface ConfirmListener {
        void onConfirm();
    }
}
