// Stand-in for Tencent's internal appx library (com.tencent.component.appx, not served by any
// registry): an activity that receives an in-process object from whoever started it.
package com.tencent.component.appx.utils.activityinterface;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class InterfaceActivity<T> extends FragmentActivity {
    protected T theInterface;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        theInterface = (T) InterfaceActivityHelper.get(getIntent().getLongExtra(InterfaceActivityHelper.KEY, -1));
        super.onCreate(savedInstanceState);
    }
}
