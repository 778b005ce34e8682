/*
 * Opens the chat screen by dispatching a fixed chat action through ThirdCallRouter, finishing
 * itself first so it never stays visible; any exception is printed and ignored.
 */
package com.ralrotia.eggplant.thirdCall;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;

public class MeiZuIMCallActivity extends Activity {


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            this.finish();
            Uri data = Uri.parse("intent://com.qz.thirdcall/notify?action=chat");
            ThirdCallRouter.getInstance().dispatch(this, data);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }



}
