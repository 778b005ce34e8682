/*
 * Startup step that, after the base run, calls each default initializer in a fixed order, passing
 * the app's own config objects to login, share, log, payment, web view and APM. The build code and
 * version string are registered last.
 */
package com.tencent.falco;

import android.app.Application;

import com.tencent.component.appx.utils.FalcoUtils;
import com.tencent.falco.framework.AppBootloader;

public class AppConfigInitialization extends AppBootloader {
    @Override
    public void run(Application app) {
        super.run(app);
        initDefaultMonitor();
        initDefaultMidas(new FalcoMidasConfig());
        initDefaultLog(new FalcoLogConfig());
        initDefaultStorage();
        initDefaultImage();
        initDefaultUtils();
        initDefaultWidget();
        initDefaultWebView(new FalcoFalcoWebViewConfig());
        initDefaultLogin(new FalcoLoginConfig());
        initDefaultShare(new FalcoShareConfig());
        initDefaultRTMP();
        initDefaultActivityLife();
        initDefaultAPM(new FalcoAPMConfig());
        initDefaultCoroutine_life_cycle();
        initDefaultUseCaseLog();
        initDefaultTestToolkit();


        // Runs only after every default initializer above; the numeric code 1001029 matches the
        // last segment of the version string "1.0.0.1029".
        FalcoUtils.AppConfig.init(false, 1001029, "1.0.0.1029");
    }


}
