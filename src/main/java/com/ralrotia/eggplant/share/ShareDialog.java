/*
 * A base share dialog that spans the screen width, sits at the bottom with a bottom offset and no
 * dimming, and uses the share_dialog layout. That layout provides a title view and a content frame
 * that subclasses fill. Callers set shareInfo and the result listener before showing it.
 */
package com.ralrotia.eggplant.share;

import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralrotia.commonutils.ScreenUtils;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.room.dialog.UIDialog;

public class ShareDialog extends UIDialog{

    protected ShareInfo shareInfo;
    protected ShareResultListener iShareResultListener;

    public ShareDialog(Context context) {
        super(context);
        // width is inherited from UIDialog and is set to the full screen width at construction.
        width = ScreenUtils.getScreenWidth();
    }

    public void setShareInfo(ShareInfo shareInfo) {
        this.shareInfo = shareInfo;
    }

    public void setIShareResultListener(ShareResultListener iShareResultListener) {
        this.iShareResultListener = iShareResultListener;
    }

    @Override
    public void show(){
        // The window's gravity, offset and flags are set before super.show(), so the dialog first
        // appears already in place.
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.BOTTOM);
        // With bottom gravity, y lifts the dialog up from the bottom edge by the screen's bottom
        // offset.
        params.y = ScreenUtils.getBottomOffset();
        window.setAttributes(params);

        // 去掉背景变暗
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        super.show();
    }
    public FrameLayout getContentView() {
        // The frame is looked up on each call rather than cached.
        return (FrameLayout)findViewById(R.id.share_content);
    }

    public TextView getTitleView() {
        return (TextView)findViewById(R.id.share_title);
    }

    @Override
    protected int getResId() {
        return R.layout.share_dialog;
    }
}
