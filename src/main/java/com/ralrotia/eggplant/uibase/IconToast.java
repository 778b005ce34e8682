/*
 * Shows a short message with an optional icon as a custom toast centred on screen. Each call moves
 * to the main thread, cancels the toast still showing and builds a fresh view, so only the newest
 * message stays visible; the one static field is shared by all calls.
 */
package com.ralrotia.eggplant.uibase;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrotia.commonutils.ThreadUtil;
import com.ralrotia.eggplant.R;
import com.ralrotia.commonutils.AppContext;
import com.ralrotia.ui.imageview.UIImageView;

public class IconToast {

    /**
     * The toast on screen, or the one last shown; it is only read and written inside the
     * main-thread runnable.
     */
    private static Toast toast;

    public static final void show(String text, ToastType type) {
        showToast(text, type, Toast.LENGTH_SHORT);
    }

    public static final void showToast(
            final String text, final ToastType type, final int duration) {
        // Views and toasts are built on the main thread here, so callers may call from any thread.
        ThreadUtil.runOnUiThread(
                new Runnable() {
                    public void run() {
                        // Cancelling first makes a new message replace the old one at once instead
                        // of waiting behind it.
                        if (toast != null) {
                            toast.cancel();
                            toast = null;
                        }

                        View toastView =
                                LayoutInflater.from(AppContext.getContext())
                                        .inflate(
                                                R.layout.layout_toast_view_with_image,
                                                null
                                        );

                        TextView toastContentText = toastView.findViewById(R.id.toast_content_text);
                        toastContentText.setText(text);

                        UIImageView toastContentImage = toastView.findViewById(R.id.toast_content_image);
                        // OK sets no image here, so the image view keeps whatever the layout gives
                        // it.
                        if (type == ToastType.ERROR) {
                            toastContentImage.setImageResource(R.drawable.toast_content_error);
                        } else if (type == ToastType.ALERT) {
                            toastContentImage.setImageResource(R.drawable.toast_content_alert);
                        }

                        LinearLayout contentLayout = toastView.findViewById(R.id.toast_content);
                        // A fixed box of 220 by 90 dp, converted to pixels for this screen.
                        RelativeLayout.LayoutParams contentParams =
                                new RelativeLayout.LayoutParams((int) dpToPx(AppContext.getContext(), 220), (int) dpToPx(AppContext.getContext(), 90));
                        contentLayout.setLayoutParams(contentParams);

                        toast = new Toast(AppContext.getContext());

                        toast.setDuration(duration);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.setView(toastView);
                        toast.show();
                    }
                }
        );
    }

    /**
     * 单位转换 dp-px
     */
    public static float dpToPx(Context context, int dp) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Multiplies by the screen density; for example 90 dp at density 3 gives 270 px, and
        // callers cut the float to an int.
        return dp * dm.density;
    }

    public enum ToastType {
        OK,
        ERROR,
        ALERT
    }

}
