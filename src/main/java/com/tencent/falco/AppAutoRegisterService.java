/*
 * Bootloader step that runs the base startup first and then loads services.
 */
package com.tencent.falco;

import android.app.Application;

import com.tencent.falco.framework.AppBootloader;

public class AppAutoRegisterService extends AppBootloader {


    @Override
    public void run(Application app) {
        super.run(app);
        loadService();
    }

}
