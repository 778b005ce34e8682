/*
 * Shows a bottom-anchored live preview dialog with a video view, a check toggle and an OK button,
 * and passes user actions to a caller-supplied PreviewCallback. show(PreviewCallback) stores the
 * callback before calling show(), and the first show() runs onCreate. onCreate binds the views and
 * then gives the video view to onPreviewReady. Because of that order, onPreviewReady only fires
 * when the callback was set through show(PreviewCallback) before the first display. Taps on the
 * check toggle and OK report the toggle's current state, with state 1 meaning checked.
 */
package com.ralrotia.eggplant.room.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ralrotia.commonutils.ScreenUtils;
import com.ralrotia.eggplant.R;
import com.ralrotia.ui.button.UIButton;
import com.ralrotia.ui.button.UITapButton;
import com.tencent.rtmp.ui.TXCloudVideoView;

public class LivePreviewDialog extends UIDialog implements View.OnClickListener {

    private TXCloudVideoView videoView;
    private UITapButton checkBtn;
    private UIButton okBtn;

    private PreviewCallback callback;

    public LivePreviewDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoView = findViewById(R.id.room_dialog_live_preview_video);
        checkBtn = findViewById(R.id.room_dialog_live_preview_check);
        checkBtn.setOnClickListener(this);
        okBtn = findViewById(R.id.room_dialog_live_preview_ok);
        okBtn.setOnClickListener(this);

        if (callback != null) {
            // The toggle's starting state is read here so the caller knows the initial follow
            // choice along with the video view.
            boolean isChecked = (checkBtn.getState() == 1);
            callback.onPreviewReady(videoView, isChecked);
        }
    }

    /**
     * The empty body swallows the back key, so the dialog stays open and the caller's callback is
     * the way forward.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected boolean isCancelTouchout() {
        // Returns false to UIDialog's touch-outside check.
        return false;
    }

    @Override
    protected int getResId() {
        return R.layout.layout_room_dialog_live_preview;
    }

    @Override
    public void onClick(View v) {
        // With no callback there is nowhere to report a tap, so clicks do nothing.
        if (callback == null) return;
        boolean isFollow = (checkBtn.getState() == 1);
        switch (v.getId()) {
            case R.id.room_dialog_live_preview_ok:
                callback.onOk(isFollow);
                break;

            case R.id.room_dialog_live_preview_check:
                callback.onCheckChanged(isFollow);
                break;
        }
    }

    /**
     * The callback must be assigned before show(), because the first show() runs onCreate, which
     * reads it to call onPreviewReady.
     */
    public void show(PreviewCallback callback) {
        this.callback = callback;
        Window window = getWindow();
        WindowManager.LayoutParams lpWin = window.getAttributes();
        window.setGravity(Gravity.BOTTOM);
        // Lifts the window by the navigation bar height so the bottom-anchored dialog sits above
        // that bar.
        lpWin.y = ScreenUtils.getNavigationBarHeight();
        window.setAttributes(lpWin);
        // 去掉背景变暗效果
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        show();
    }

    public interface PreviewCallback {
        void onPreviewReady(TXCloudVideoView videoView, boolean isFollow);

        void onCheckChanged(boolean isFollow);

        void onOk(boolean isFollow);
    }
}
