/*
 * A row view that inflates its layout into itself and shows a title next to a check icon. setData
 * binds a PeachItemData, and the icon is picked from that data's checked flag at bind time.
 */
package com.ralrotia.eggplant.security.peach;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.image.SafeImageLoader;

public class PeachItem extends LinearLayout
{
    private TextView titleView;
    private ImageView checkView;

    private PeachItemData data;

    public static class PeachItemData
    {
        public String title = "";
        public boolean checked = false;
        public int order = 0;

        public PeachItemData(String title, int order)
        {
            this.title = title;
            this.order = order;
        }
    }

    public PeachItem(Context context)
    {
        super(context);
        initView(context);
    }

    public PeachItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView(context);
    }

    /**
     * Changing data.checked later does not redraw the icon on its own, because refreshCheckView is
     * private; calling setData again reloads it.
     */
    public void setData(PeachItemData data)
    {
        this.data = data;
        titleView.setText(data.title);
        refreshCheckView();
    }

    private void initView(Context context)
    {
        // Inflating with this as the root attaches the layout's views directly to the row, so the
        // findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.peach_item, this);
        titleView = findViewById(R.id.item_title);
        checkView = findViewById(R.id.item_check);
    }

    private void refreshCheckView()
    {
        // Loads the checked drawable when checked is true and the unchecked one otherwise.
        SafeImageLoader.loadImage(getContext(), (data.checked) ? R.drawable.checked : R.drawable.uncheck, checkView);
    }
}
