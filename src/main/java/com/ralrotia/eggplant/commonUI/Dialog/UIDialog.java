/*
 * Base class for the app's centred dialogs. Subclasses supply a layout id and may override the
 * side margin and whether outside taps cancel the dialog. onCreate inflates that layout under the
 * RoomDialog theme and sizes the window from the width and height fields. show() and dismiss()
 * both pass this dialog to the DialogManager singleton, and the real Dialog calls sit in doShow()
 * and doDismiss().
 */
package com.ralrotia.eggplant.commonUI.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ralrotia.ui.base.DensityUtils;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.room.dialog.DialogManager;

public abstract class UIDialog extends Dialog implements DialogManager.Queued {
    protected Context context;
    /**
     * A width of 0, the default from the one-argument constructor, fits the screen width minus
     * getMargin() on each side. A positive width is used as given in pixels, and a negative one
     * leaves the theme's width. Height is applied only when positive.
     */
    protected int width;
    protected int height;

    public UIDialog(Context context) {
        super(context, R.style.RoomDialog);
        this.context = context;
    }

    public UIDialog(Context context, int width, int height) {
        super(context, R.style.RoomDialog);
        this.context = context;
        this.width = width;
        this.height = height;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = LayoutInflater.from(context).inflate(getResId(), null);
        setContentView(view);
        //是否允许点击外部关闭dialog由子类决定
        setCanceledOnTouchOutside(isCancelTouchOut());

        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        if(height>0) {
            lp.height = height;
        }
        if(width>0) {
            lp.width = width;
        }
        else if(width==0) {
            int margin = getMargin();
            // For example, a 1080 px screen and a 40 px margin give a 1000 px wide window.
            lp.width = (DensityUtils.getScreenWidth()-margin*2);
        }
        window.setAttributes(lp);
    }

    /**
     * The default margin comes from the cfg_common_margin dimension, cut to whole pixels, and is
     * used only when width is 0.
     */
    protected int getMargin() {
        return (int) context.getResources().getDimension(R.dimen.cfg_common_margin);
    }

    @LayoutRes
    protected abstract int getResId();

    @Override
    public Context getHostContext() {
        return context;
    }

    protected boolean isCancelTouchOut(){
        return true;
    }

    @Override
    public void show() {
        // show() only hands the dialog to DialogManager's stack. doShow() is what actually puts the
        // window on screen.
        DialogManager.getInstance().show(this, false);
    }

    /**
     * Calling this directly puts the window on screen without going through DialogManager.
     */
    public void doShow() {
        super.show();
    }

    @Override
    public void dismiss() {
        // dismiss() goes through DialogManager as well. doDismiss() is what actually closes the
        // window.
        DialogManager.getInstance().dismiss(this);
    }

    public void doDismiss() {
        super.dismiss();
    }

}
