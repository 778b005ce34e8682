/*
 * Forwards the data URI of the launching intent to ThirdCallRouter and finishes itself; a missing
 * URI is passed on as null, and any exception is printed.
 */
package com.ralrotia.eggplant.thirdCall;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;

public class ThirdCallDispatchActivity extends Activity {



    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            Uri uri = getIntent().getData();
            this.finish();
            ThirdCallRouter.getInstance().dispatch(this, uri);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }



}
