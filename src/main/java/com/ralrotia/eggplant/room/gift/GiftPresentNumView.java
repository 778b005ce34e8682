/*
 * TextView that draws its text in a bundled black italic Roboto font for gift counts.
 */
package com.ralrotia.eggplant.room.gift;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class GiftPresentNumView extends TextView
{
    public GiftPresentNumView(Context context)
    {
        this(context, null);
    }

    public GiftPresentNumView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public GiftPresentNumView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        // createFromAsset throws if the asset is missing, so construction would then fail.
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-BlackItalic.ttf"));
    }
}
