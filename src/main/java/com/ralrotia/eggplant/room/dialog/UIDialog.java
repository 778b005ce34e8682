/*
 * The base for the room dialogs. It applies the RoomDialog style, inflates the layout from
 * getResId in onCreate, sets whether outside touches cancel, and sizes a centered window. Positive
 * width or height values are used as given. A width of 0 means the screen width minus getMargin on
 * each side. show and dismiss hand the dialog to DialogManager instead of calling Dialog directly;
 * only doShow and doDismiss reach Dialog's own methods.
 */
package com.ralrotia.eggplant.room.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ralrotia.commonutils.ScreenUtils;
import com.ralrotia.eggplant.R;

public abstract class UIDialog extends Dialog implements DialogManager.Queued {
    protected int width;
    /**
     * Subclasses set this before onCreate. 0 or a negative value leaves the height from the style.
     */
    protected int height;
    protected Context context;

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
        // Inflating with a null parent drops the root's layout params, so the window size is set
        // explicitly below.
        final View contentView = LayoutInflater.from(context).inflate(getResId(), null);
        setContentView(contentView);
        setCanceledOnTouchOutside(isCancelTouchout());

        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.CENTER;
        if (height > 0){
            lp.height = height;
        }
        if (width > 0) {
            lp.width = width;
        } else if(width == 0){
            int margin = getMargin();
            lp.width = ScreenUtils.getScreenWidth() - margin*2;
        }
        dialogWindow.setAttributes(lp);
    }

    /**
     * By default the margin is the common margin dimension. Subclasses such as LiveResultDialog
     * override it.
     */
    protected int getMargin(){
        return (int)context.getResources().getDimension(R.dimen.cfg_common_margin);
    }

    @LayoutRes
    protected abstract int getResId();

    @Override
    public Context getHostContext() {
        return context;
    }

    /**
     * Outside touches cancel by default. Dialogs that must be closed explicitly return false.
     */
    protected boolean isCancelTouchout(){
        return true;
    }

    @Override
    public void show() {
        DialogManager.getInstance().show(this, false);
    }

    public void doShow(){
        super.show();
    }

    @Override
    public void dismiss() {
        DialogManager.getInstance().dismiss(this);
    }

    public void doDismiss(){
        super.dismiss();
    }
}
