/*
 * Shows one loading dialog at a time, with an optional message, and tracks it in the static
 * loadingView. show first closes any earlier dialog through dismissLoading, then inflates and
 * shows a new one at 80% of the screen width. dismissLoading closes and clears it, and isLoading
 * reports whether it is still on screen.
 */
package com.ralrotia.ui.loading;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralrotia.commonutils.log.Logger;
import com.ralrotia.ui.R;

/**
 * Only the latest loading dialog is kept in loadingView. show() closes an earlier one before
 * replacing it.
 */
public class UILoadingView extends Dialog {

	/**
	 * A dialog closed by any path other than dismissLoading stays referenced here, which is why
	 * isLoading also checks isShowing.
	 */
	public static UILoadingView loadingView;

	public UILoadingView(Context context, View view, int theme) {
		super(context, theme);
		this.setCanceledOnTouchOutside(false);
		setContentView(view);

		Window dialogWindow = this.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.gravity = Gravity.CENTER;
		dialogWindow.setAttributes(lp);
	}

	/**
	 * True while the latest loading dialog is showing.
	 */
	public static boolean isLoading() {
		return loadingView != null && loadingView.isShowing();
	}

	public static void dismissLoading() {
		if (loadingView == null) {
			return;
		}
		// An exception from dismiss is logged, and loadingView then stays set because the
		// assignment comes after the call.
		try {
			loadingView.dismiss();
			loadingView = null;
		} catch (Exception e) {
			Logger.error("UILoadingView", e.getMessage());
		}
	}

	public static void show(Context context, String message) {

		// Nothing is shown when the context is a finishing Activity.
		if (context instanceof Activity) {
			boolean finish = ((Activity) context).isFinishing();
			if (finish)
				return;
		}

		dismissLoading();
		View view = View.inflate(context, R.layout.loading_view, null);
		UILoadingView dialog = new UILoadingView(context, view, R.style.loadingview);
		dialog.show();

		loadingView = dialog;

		// 按比例设置dialog的宽度
		WindowManager windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);
		int screenWidth = displayMetrics.widthPixels;
		WindowManager.LayoutParams dialogParams = dialog.getWindow().getAttributes();
		// Same 80% rule as StandardDialog: a 720 px wide screen gives 576.
		dialogParams.width = (int) (screenWidth * 0.8); // 设置对话框的宽度
		dialog.getWindow().setAttributes(dialogParams);

		// loading提示文本
		TextView tipMessage = view.findViewById(R.id.loading_message);
		// A null or empty message hides the text; otherwise it is made visible explicitly before
		// being set.
		if (TextUtils.isEmpty(message)) {
			tipMessage.setVisibility(View.GONE);
		} else {
			tipMessage.setVisibility(View.VISIBLE);
			tipMessage.setText(message);
		}
	}
}
