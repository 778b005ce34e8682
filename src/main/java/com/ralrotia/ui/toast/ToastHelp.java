/*
 * Shows short messages as toasts, either a text toast near the top of the screen or a fixed-size
 * toast in the center. It also defines a loading dialog whose icon spins while it is shown. Both
 * toast paths share one static Toast field, and each new toast cancels and replaces the one held
 * there.
 */
package com.ralrotia.ui.toast;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.ui.base.DensityUtils;
import com.ralrotia.commonutils.ResourceHelper;
import com.ralrotia.commonutils.AsyncTasks;
import com.ralrotia.ui.R;

public class ToastHelp {

    /**
     * A dialog holding a centered loading icon on a padded background; show() starts a continuous
     * rotation and places the window at the top, and dismiss() clears the rotation.
     */
    static class ToastDialog extends Dialog {
        ImageView iconView;

        private ToastDialog(Context context) {
            super(context, R.style.loading_toast);
            FrameLayout layout = new FrameLayout(context);
            layout.setBackgroundColor(0);
            layout.setBackground(ResourceHelper.getDrawable(R.drawable.top_toast_bkg));
            layout.setPadding(DensityUtils.dp2px(60), DensityUtils.dp2px(30), DensityUtils.dp2px(60), DensityUtils.dp2px(30));
            layout.setMinimumWidth(DensityUtils.dp2px(80));
            layout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            iconView = new ImageView(context);
            iconView.setColorFilter(Color.BLACK);
            iconView.setImageResource(R.drawable.icon_loading);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            layout.addView(iconView, params);
            setContentView(layout);
            setCanceledOnTouchOutside(false);
        }

        private void startAnimation() {
            // The icon turns a full 360 degrees about its own center (0.5, 0.5 relative to itself)
            // every 800 ms and repeats until stopAnimation clears it.
            Animation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(800);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            iconView.startAnimation(rotateAnimation);
        }

        private void stopAnimation() {
            iconView.clearAnimation();
        }

        @Override
        public void show() {
            super.show();
            startAnimation();
            // The window is placed at the top, horizontally centered, 38 dp down, which is the
            // same offset showTopToast uses.
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            attributes.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            attributes.y = DensityUtils.dp2px(38);
            getWindow().setAttributes(attributes);
        }

        @Override
        public void dismiss() {
            super.dismiss();
            stopAnimation();
        }
    }

    /**
     * Holds the most recent toast from either show method so that the next call can cancel it
     * before building a replacement.
     */
    private static Toast toast;

    public static final void showTopToast(final String message) {
        // The work is posted to the UI thread, so callers need not be on it.
        AsyncTasks.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null or empty message shows nothing and leaves any current toast untouched,
                // because the return comes before the cancel.
                if (TextUtils.isEmpty(message))
                 return;
                if (toast != null) {
                    toast.cancel();
                    toast = null;
                }
                View view = LayoutInflater.from(AppContextHolder.getAppContext()).inflate(R.layout.top_toast_view, null);
                view.findViewById(R.id.toast_image).setVisibility(View.GONE);
                ((TextView)view.findViewById(R.id.toast_text)).setText(message);
                toast = new Toast(AppContextHolder.getAppContext());
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP, 0, DensityUtils.dp2px(38));
                toast.setView(view);
                toast.show();
            }
        });
    }

    public static final void showToast(Context context, String message) {
        // createToastView cancels the previous toast and stores the new one in toast, so
        // toast.show() below shows that new one; an empty message keeps the layout's own text.
        View view = createToastView(context, false);
        if (!TextUtils.isEmpty(message)) {
            ((TextView)view.findViewById(R.id.toast_text)).setText(message);
        }
        toast.show();
    }

    /**
     * When wait is true the toast gets LENGTH_LONG, otherwise LENGTH_SHORT. The view is returned
     * unshown so the caller can set its text first.
     */
    private static View createToastView(Context context, boolean wait) {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        View view = LayoutInflater.from(context).inflate(R.layout.toast_view, null);
        LinearLayout linear = view.findViewById(R.id.toast_linear);
        // Fixes the content box at 220 by 90 dp.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DensityUtils.dp2px(220), DensityUtils.dp2px(90));
        linear.setLayoutParams(params);
        toast = new Toast(context);
        if (wait) {
            toast.setDuration(Toast.LENGTH_LONG);
        } else {
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setView(view);
        return view;
    }
}
