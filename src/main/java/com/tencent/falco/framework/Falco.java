/*
 * Holds process-wide static state: init stores the Application and builds one ServiceCenter around
 * an AppFalcoContext, and getService reads that center, so it returns null until init has run.
 * AppFalcoContext is what services get from the center: the application as context, a version
 * name, and a log service looked up through the same static getService.
 */
package com.tencent.falco.framework;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import com.tencent.component.appx.utils.FalcoUtils;
import com.tencent.falco.base.ILogService;
import com.tencent.falco.base.IService;
import com.tencent.falco.base.context.FalcoContext;

/**
 * The service framework: one ServiceCenter for the app, started by the bootloader.
 */
public class Falco {
    private static Application sApplication;
    private static ServiceCenter sServiceCenter;

    /**
     * Synchronized and replaces both fields; a second call builds a new ServiceCenter, and
     * getService from then on answers only from the new one.
     */
    static synchronized void init(Application app) {
        sApplication = app;
        sServiceCenter = new ServiceCenter(new AppFalcoContext(app));
    }

    static ServiceCenter getServiceCenter() {
        return sServiceCenter;
    }

    /**
     * The service registered for clazz, or null (also before the bootloader ran).
     */
    public static <T extends IService> T getService(Class<T> clazz) {
        // Reads the static field once into a local, so the null check and the lookup use the same
        // center.
        ServiceCenter center = sServiceCenter;
        return center == null ? null : center.getService(clazz);
    }

    public static Application getApplication() {
        return sApplication;
    }

    private static class AppFalcoContext implements FalcoContext {
        private final Application app;

        AppFalcoContext(Application app) {
            this.app = app;
        }

        @Override
        public Context getApplicationContext() {
            return app;
        }

        @Override
        public AppEnvironment getAppEnvironment() {
            // The version is worked out on each call, not cached: AppConfig's name first, then the
            // package's own versionName, and an empty string if the package manager cannot find
            // the app's own package.
            return () -> {
                String name = FalcoUtils.AppConfig.versionName();
                if (name != null) {
                    return name;
                }
                try {
                    return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    return "";
                }
            };
        }

        @Override
        public ILogService getLogService() {
            // Goes through the static getService, so while the ServiceCenter constructor is still
            // running (sServiceCenter not yet assigned) this returns null.
            return getService(ILogService.class);
        }
    }
}
