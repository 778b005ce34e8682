/*
 * Gives a view type a hook to read its styled attributes from a TypedArray.
 */
package com.ralrotia.eggplant.mineTab;

import android.content.res.TypedArray;
import android.view.View;

public interface ViewAttrsCallback<T extends View> {

    void applyAttributes(TypedArray ta);
}
