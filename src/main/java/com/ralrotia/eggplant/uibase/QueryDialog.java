/*
 * Shows a modal two-button confirmation dialog built from a layout resource. The static show
 * methods build the dialog, center it, widen it to 80% of the screen and fill in the title,
 * message and button labels. Button taps go to an optional listener and may close the dialog. A
 * shared static field tracks the dialog shown most recently.
 */
package com.ralrotia.eggplant.uibase;

import android.app.Dialog;
import android.content.Context;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralrotia.eggplant.R;
import com.ralrotia.ui.button.UIButton;

public class QueryDialog extends Dialog {

    /**
     * Set by showSpan to the newest dialog, so code elsewhere can reach whichever dialog is
     * currently on screen.
     */
    public static QueryDialog mDialog;

    public QueryDialog(Context context, View layout, int style) {
        super(context, style);
        this.setCanceledOnTouchOutside(false);
        this.setContentView(layout);
        Window window = this.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // 17 is Gravity.CENTER, which places the window in the middle of the screen on both axes.
        layoutParams.gravity = 17;
        window.setAttributes(layoutParams);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cleared only when this dialog is still the tracked one, so an older dialog detaching
        // late does not wipe out the reference to a newer one.
        if (mDialog == this) {
            mDialog = null;
        }
    }

    public static void show(boolean dismissOnClick, Context context, String title, String message, String confirmBtnCopy, String cancelBtnCopy, QueryDialogListener listener) {
        // Wraps plain text in a SpannableString so both entry points share a single setup path.
        showSpan(dismissOnClick, context, title, new SpannableString(message), confirmBtnCopy, cancelBtnCopy, listener);
    }

    public static void showSpan(boolean dismissOnClick, Context context, String title, SpannableString message, String confirmBtnCopy, String cancelBtnCopy, QueryDialogListener listener) {
        View dialogView = View.inflate(context, R.layout.query_dialog, null);
        QueryDialog dialog = new QueryDialog(context, dialogView, R.style.dialog);
        dialog.show();
        mDialog = dialog;

        WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
        // Example: a 1080-pixel-wide display gives 864 pixels; the int cast drops any fraction.
        p.width = (int) (width * 0.8);//设置dialog宽度为屏幕的0.8
        dialog.getWindow().setAttributes(p);

        TextView titleView = dialogView.findViewById(R.id.query_dialog_title);
        titleView.setText(title);

        TextView messageView = dialogView.findViewById(R.id.query_dialog_message);
        messageView.setText(message);
        // Without LinkMovementMethod, clickable spans in the message would not react to taps.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());

        UIButton cancelBtn = dialogView.findViewById(R.id.query_dialog_cancel);
        cancelBtn.setText(cancelBtnCopy);
        // An empty cancel label hides the button and leaves a one-button dialog; the label must
        // not be null, because its length is read here.
        if (cancelBtnCopy.length() <= 0) {
            cancelBtn.setVisibility(View.GONE);
        }

        UIButton confirmButton = dialogView.findViewById(R.id.query_dialog_confirm);
        confirmButton.setText(confirmBtnCopy);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onCancel();
                }
                // When dismissOnClick is false the dialog stays open after the callback, and the
                // caller must close it.
                if (dismissOnClick) {
                    dialog.dismiss();
                }
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmButton.setState(2);
                if (null != listener) {
                    listener.onConfirm();
                }
                if (dismissOnClick) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * The callbacks run before any dismissal; passing a null listener makes both buttons skip
     * straight to that step.
     */
    public interface QueryDialogListener {
        void onConfirm();
        void onCancel();
    }
}
