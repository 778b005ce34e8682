package com.ralrotia.eggplant.Pay;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A popup holding a RechargePanelView; the panel closes it when a recharge starts.
 */
public class RechargePopView extends PopupWindow {

    public RechargePopView(Context context) {
        super(new RechargePanelView(context), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        ((RechargePanelView) getContentView()).setRechargePopView(this);
    }
}
