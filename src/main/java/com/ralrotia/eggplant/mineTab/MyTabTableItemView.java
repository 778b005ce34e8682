/*
 * A single table row: inflates its item layout into itself, and each setter looks up its child by
 * id on every call and sets it.
 */
package com.ralrotia.eggplant.mineTab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrotia.eggplant.R;
import com.ralrotia.ui.imageview.UIImageView;

public class MyTabTableItemView extends LinearLayout {
    public MyTabTableItemView(Context context) {
        this(context, null);
    }

    public MyTabTableItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyTabTableItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.my_tab_table_item, this);
    }

    /**
     * The resource is set as the icon view's background, not as its image source.
     */
    public void setLeftIcon(int res) {
        ((UIImageView)findViewById(R.id.left_icon)).setBackgroundResource(res);
    }

    public void setTitle(String title) {
        ((TextView)findViewById(R.id.item_title)).setText(title);
    }

    public void setSubTitle(String subTitle) {
        ((TextView)findViewById(R.id.item_subtitle)).setText(subTitle);
    }

    /**
     * Toggles the subtitle and the item_go view together. Hiding uses INVISIBLE, so both keep
     * their space and the row layout does not shift.
     */
    public void setSubTitleVisible(boolean visible) {
        if(visible) {
            findViewById(R.id.item_subtitle).setVisibility(VISIBLE);
            findViewById(R.id.item_go).setVisibility(VISIBLE);
        } else {
            findViewById(R.id.item_subtitle).setVisibility(INVISIBLE);
            findViewById(R.id.item_go).setVisibility(INVISIBLE);
        }
    }
}
