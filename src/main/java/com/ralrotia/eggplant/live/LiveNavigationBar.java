/*
 * A navigation bar for the live screen that adds a clickable right-hand view to the shared
 * NavigationBar. Constructors chain to the three-argument form, which inflates that view and sets
 * a fixed title and title colour. A click on the view goes to one of two callback methods, chosen
 * by whether the last updateUserInfo marked the user as owner. Until updateUserInfo is called the
 * owner flag is false, so clicks go to onSecondaryAction.
 */
package com.ralrotia.eggplant.live;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.commonUI.NavigationBar;
import com.ralrotia.eggplant.model.UserInfo;

public class LiveNavigationBar extends NavigationBar {
    private View rightView;
    private boolean isOwner;
    private ClickCallback callback;

    public LiveNavigationBar(Context context) {
        this(context, null);
    }

    public LiveNavigationBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LiveNavigationBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initRightView(context);
    }

    private void initRightView(Context context) {
        // Inflated with no parent, so the view's own layout params are replaced by the
        // WRAP_CONTENT params given to setRightView below.
        rightView = LayoutInflater.from(context).inflate(R.layout.layout_live_nav_bar_right_view, null);
        rightView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks do nothing until setCallback has supplied a callback.
                if(callback != null){
                    if(isOwner){
                        callback.onPrimaryAction();
                    }else{
                        callback.onSecondaryAction();
                    }
                }
            }
        });

        // The title colour string is parsed as ARGB hex, with the first byte as alpha.
        setTitle("相亲")
                .setTitleColor(Color.parseColor("#E0000000"))
                .setRightView(rightView,  new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * isOwner becomes true when makeMatcher is any non-zero value; a null userInfo keeps the
     * previous flag.
     */
    public void updateUserInfo(UserInfo userInfo){
        if (userInfo != null) {
            isOwner = userInfo.makeMatcher != 0;
        }
    }

    public void setCallback(ClickCallback callback){
        this.callback = callback;
    }

    public interface ClickCallback{
        void onPrimaryAction();
        void onSecondaryAction();
    }
}
