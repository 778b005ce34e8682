/*
 * Navigation bar for the mine tab: the constructor sets a fixed title in mostly opaque black.
 * setCallBack stores a NavigationCallback, an interface with no methods.
 */
package com.ralrotia.eggplant.mineTab;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.ralrotia.eggplant.commonUI.NavigationBar;

public class MyTabNavigationBar extends NavigationBar {
    private NavigationCallback callBack;

    public MyTabNavigationBar(Context context) {
        this(context, null);
    }

    public MyTabNavigationBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyTabNavigationBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setTitle("我的")
                .setTitleColor(Color.parseColor("#E0000000"));
    }

    public void setCallBack(NavigationCallback listener) {
        this.callBack = listener;
    }

    public interface NavigationCallback {

    }
}
