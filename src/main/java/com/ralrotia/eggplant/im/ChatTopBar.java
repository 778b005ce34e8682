/*
 * A NavigationBar subclass that adds no behavior; the one- and two-argument constructors chain to
 * the three-argument one with null attributes and style 0.
 */
package com.ralrotia.eggplant.im;

import android.content.Context;
import android.util.AttributeSet;

import com.ralrotia.eggplant.commonUI.NavigationBar;

public class ChatTopBar extends NavigationBar {

    public ChatTopBar(Context context) {
        this(context, null);
    }

    public ChatTopBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChatTopBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
