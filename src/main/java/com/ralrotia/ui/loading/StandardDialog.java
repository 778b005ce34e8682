/*
 * Builds and shows a single shared confirm/cancel dialog. Its text, icon, optional embedded view
 * and button behaviour come from a DialogParams. showSpan inflates the layout and stores the new
 * dialog in the static mDialog, dismissing any earlier one. It then fills the views and attaches
 * one touch listener to both buttons. That listener swaps pressed and normal backgrounds and calls
 * the DialogCallback. It then either dismisses the dialog and clears mDialog, or disables confirm
 * and may show a loading drawable on it. reset, setWarnConfirm and hideDialog act on whatever
 * mDialog currently holds, so they only take effect after a show call.
 */
package com.ralrotia.ui.loading;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ralrotia.commonutils.AppContext;
import com.ralrotia.commonutils.ResourceUtil;
import com.ralrotia.ui.R;

public class StandardDialog extends Dialog {
	/**
	 * Set true when cancelText is empty; it picks which background drawables the touch listener
	 * uses for confirm.
	 */
	public boolean singleButton = false;
	public Button cancel;// 取消
	public Button confirm;// 确定
	/**
	 * Copied from dismissOnButton; when true, releasing either button dismisses the dialog and
	 * clears mDialog.
	 */
	public boolean dismiss;
	public DialogCallback callback;
	/**
	 * Copied from params.loading and read only when dismiss is false: it decides between
	 * re-enabling confirm and showing the loading drawable.
	 */
	public boolean isLoading = true;
	/**
	 * The one dialog that the static helpers and the touch listener act on; each showSpan replaces
	 * it, and hideDialog or a dismissing button press sets it to null.
	 */
	public static StandardDialog mDialog;

	public StandardDialog(Context context, View view, int theme) {
		super(context, theme);

		this.setCanceledOnTouchOutside(false);
		setContentView(view);
		Window dialogWindow = this.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.gravity = Gravity.CENTER;
		dialogWindow.setAttributes(lp);
	}

	/**
	 * Acts on mDialog rather than on this instance: it sets the given label, removes the loading
	 * drawable and re-enables confirm, which undoes the loading state set by the touch listener.
	 */
	public void reset(String buttonName) {
		if (mDialog == null) return;
		if (mDialog.confirm == null) return;
		mDialog.confirm.setText(buttonName);

		mDialog.confirm.setCompoundDrawables(null, null, null, null);
		mDialog.confirm.setEnabled(true);
	}

	public static void hideDialog() {
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}

	public static void setWarnConfirm() {
		if (mDialog != null && mDialog.confirm != null) {
			mDialog.confirm.setTextColor(ResourceUtil.getColor(R.color.TC_Stress));
		}
	}

	/**
	 * A null params shows nothing; otherwise all the work is done by showSpan.
	 */
	public static void show(Context context, DialogParams params, DialogCallback callback) {

		if (params == null) {
			return;
		}

		showSpan(context, params, callback);
	}

	public static void showSpan(Context context, DialogParams params, DialogCallback callback) {

		// Nothing is shown when the context is a finishing Activity; any other context goes on.
		if (context instanceof Activity) {
			boolean finish = ((Activity) context).isFinishing();
			if (finish)
				return;
		}
		// Any earlier dialog is dismissed and dropped, so mDialog only ever holds the newest one.
		if (mDialog != null) {
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
			mDialog = null;
		}

		View view = View.inflate(context, R.layout.standard_dialog, null);
		StandardDialog dialog = new StandardDialog(context, view, R.style.dialog);
		dialog.show();
		mDialog = dialog;
		mDialog.callback = callback;
		mDialog.dismiss = params.dismissOnButton;
		mDialog.singleButton = false;
		mDialog.isLoading = params.loading;

		// 按比例设置dialog的宽度
		WindowManager windowManager = (WindowManager) context.getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);
		int screenWidth = displayMetrics.widthPixels;
		WindowManager.LayoutParams dialogParams = dialog.getWindow().getAttributes();
		// The width is 80% of the screen's pixel width, truncated: 1080 px gives 864.
		dialogParams.width = (int) (screenWidth * 0.8); // 设置对话框的宽度
		dialog.getWindow().setAttributes(dialogParams);

		// title
		TextView title = view.findViewById(R.id.query_dialog_title);
		if (TextUtils.isEmpty(params.title)) {
			title.setVisibility(View.GONE);
		} else {
			title.setText(params.title);
		}

		// message
		TextView message = view.findViewById(R.id.query_dialog_message);
		// An empty message hides the view; otherwise LinkMovementMethod makes any link spans in
		// the text tappable.
		if (params.message.length() == 0) {
			message.setVisibility(View.GONE);
		} else {
			message.setText(params.message);
			message.setMovementMethod(LinkMovementMethod.getInstance());
		}

		// confirm
		Button confirm = view.findViewById(R.id.query_dialog_confirm);
		mDialog.confirm = confirm;
		confirm.setText(params.confirmText);

		// cancel
		Button cancel = view.findViewById(R.id.query_dialog_cancel);
		mDialog.cancel = cancel;
		cancel.setText(params.cancelText);
		// An empty cancelText switches to a one-button layout: cancel and its divider line are
		// hidden, and singleButton is set. Confirm also gets the full-width bottom background
		// instead of the right-corner one.
		if (params.cancelText.length() <= 0) {
			cancel.setVisibility(View.GONE);
			view.findViewById(R.id.query_dialog_line).setVisibility(View.GONE);
			mDialog.singleButton = true;
			confirm.setBackground(AppContext.getContext().getDrawable(R.drawable.dialog_bottom_bkg));
		}
		// 图标
		ImageView icon = view.findViewById(R.id.dialog_icon);
		if (params.icon != null) {
			Glide.with(context).load(params.icon).into(icon);
		} else {
			icon.setVisibility(View.GONE);
		}

		// content view
		FrameLayout layout = view.findViewById(R.id.frame_layout);
		// A supplied contentView is added to the frame at full width and wrapped height; without
		// one the frame is hidden.
		if (params.contentView == null) {
			layout.setVisibility(View.GONE);
		} else {
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			layout.addView(params.contentView, param);
			layout.setVisibility(View.VISIBLE);
		}

		// Both buttons share one listener, which tells them apart by comparing the touched view
		// with mDialog's buttons.
		cancel.setOnTouchListener(mDialog.touchListener);
		confirm.setOnTouchListener(mDialog.touchListener);
	}

	private View.OnTouchListener touchListener = (v, event) -> {
		if (mDialog == null) {
			return true;
		}
		// Returning true on ACTION_DOWN keeps the gesture, so the ACTION_UP that fires the
		// callbacks is delivered here.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (v == mDialog.cancel) {
				mDialog.cancel.setBackground(AppContext.getContext()
						.getDrawable(R.drawable.dialog_left_bottom_bkg_press));
			} else if (v == mDialog.confirm) {
				if (mDialog.singleButton) {
					mDialog.confirm.setBackground(AppContext.getContext()
							.getDrawable(R.drawable.dialog_bottom_bkg_press));
				} else {
					mDialog.confirm.setBackground(AppContext.getContext()
							.getDrawable(R.drawable.dialog_right_bottom_bkg_press));
				}
			}
			return true;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (v == mDialog.cancel) {
				mDialog.cancel.setBackground(AppContext.getContext()
						.getDrawable(R.drawable.dialog_left_bottom_bkg));
			} else if (v == mDialog.confirm) {
				if (mDialog.singleButton) {
					mDialog.confirm.setBackground(AppContext.getContext()
							.getDrawable(R.drawable.dialog_bottom_bkg));
				} else {
					mDialog.confirm.setBackground(AppContext.getContext()
							.getDrawable(R.drawable.dialog_right_bottom_bkg));
				}
			}


			// After the normal background is restored, the release runs the matching callback.
			if (v == mDialog.cancel) {
				if (mDialog.callback != null) {
					mDialog.callback.onCancel();
				}
				// If the callback cleared mDialog, for example through hideDialog, nothing more is
				// done.
				if (mDialog == null) {
					return true;
				}
				if (mDialog.dismiss) {
					mDialog.dismiss();
					mDialog = null;
				}
				return false;
			} else if (v == mDialog.confirm) {
				if (mDialog.callback != null) {
					mDialog.callback.onConfirm();
				}
				if (mDialog == null) {
					return true;
				}
				// 防止重复点击
				mDialog.confirm.setEnabled(false);
				// When dismiss is true the disabled button goes away with the dialog; otherwise it
				// stays disabled in the loading path until reset re-enables it.
				if (mDialog.dismiss) {
					mDialog.dismiss();
					mDialog = null;
				} else {
					// With loading off, confirm is re-enabled and its normal background restored
					// at once, so the dialog stays usable.
					if (!isLoading) {
						mDialog.confirm.setEnabled(true);
						mDialog.confirm.setBackground(AppContext.getContext()
								.getDrawable(mDialog.singleButton ? R.drawable.dialog_bottom_bkg
										: R.drawable.dialog_right_bottom_bkg));
						return true;
					}
					// 显示加载动画
					mDialog.confirm.setText("");
					Drawable loadingDrawable = AppContext.getContext().getResources().getDrawable(R.drawable.dialog_loading);
					// Icon size is 24 dp in pixels, rounded: at density 2.0 that is 48.5, cast to
					// 48.
					int lrpadding = (int) ((24 * AppContext.getContext().getResources()
							.getDisplayMetrics().density) + 0.5f);
					loadingDrawable.setBounds(0, 0, lrpadding, lrpadding);
					mDialog.confirm.setCompoundDrawables(loadingDrawable, null, null, null);

					// The cast needs R.drawable.dialog_loading to be an Animatable drawable; it is
					// started if idle, or stopped if already running.
					Animatable animatable = (Animatable) loadingDrawable;
					if (!animatable.isRunning()) {
						animatable.start();
					} else {
						animatable.stop();
					}
				}
			}
		}
		return false;
	};

	public interface DialogCallback {
		void onConfirm();

		void onCancel();
	}

	/**
	 * With the defaults the title and message are hidden and only the confirm button is shown.
	 * Buttons dismiss the dialog and no loading drawable is used.
	 */
	public static class DialogParams {
		public String title = "";
		public boolean dismissOnButton = true;
		public String message = "";
		public String confirmText = "";
		public String cancelText = "";
		public Drawable icon;
		public View contentView = null;
		public boolean loading = false;

		public DialogParams() {
		}
	}
}
