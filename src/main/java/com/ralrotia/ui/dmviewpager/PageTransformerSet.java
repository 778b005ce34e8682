/*
 * Groups PageTransformers by page index and runs the ones registered for a page, in list order,
 * against one shared view.
 */
package com.ralrotia.ui.dmviewpager;

import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

public class PageTransformerSet {

    private HashMap<Integer, ArrayList<PageTransformer>> transformers;
    private View view;

    public void transform(int pageIndex, float offset) {
        ArrayList<PageTransformer> pageTransformers = transformers.get(pageIndex);
        // A page with no registered list is ignored.
        if (pageTransformers == null) {
            return;
        }

        for (PageTransformer transformer : pageTransformers) {
            transformer.transformPage(view, offset);
        }
    }
}
