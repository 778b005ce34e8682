/*
 * Abstract hook that changes a page view for a given scroll offset.
 */
package com.ralrotia.ui.dmviewpager;

import android.view.View;

public abstract class PageTransformer {
    public abstract void transformPage(View page, float offset);
}
