/*
 * Wires the app into the service framework. run creates the framework once for a given
 * Application. Each initDefault* method registers one service interface with its implementation,
 * and where it takes a config it passes that config to the instance the registry returns.
 * loadService registers the downloader by class name, loads the registered services, and attaches
 * the login-driven init hooks only when a login service exists. Call order matters:
 * initDefaultLogin must run before loadService for the hooks to attach. initDefaultWebView,
 * initDefaultActivityLife and initDefaultUseCaseLog must run before initDefaultTestToolkit, or the
 * test page lacks those options.
 */
package com.tencent.falco.framework;

import android.app.Application;

import com.tencent.falco.activitylife.ActivityLifeService;
import com.tencent.falco.apm.APMService;
import com.tencent.falco.base.IAPMService;
import com.tencent.falco.base.IActivityLifeService;
import com.tencent.falco.base.IAppTest;
import com.tencent.falco.base.IFalcoLoginService;
import com.tencent.falco.base.ILogService;
import com.tencent.falco.base.IMidasService;
import com.tencent.falco.base.IShareService;
import com.tencent.falco.base.IUseCaseLogService;
import com.tencent.falco.base.IWebViewService;
import com.tencent.falco.base.config.APMConfig;
import com.tencent.falco.base.config.FalcoWebViewConfig;
import com.tencent.falco.base.config.LogConfig;
import com.tencent.falco.base.config.LoginConfig;
import com.tencent.falco.base.config.MidasConfig;
import com.tencent.falco.base.config.ShareConfig;
import com.tencent.falco.base.login.ILoginService;
import com.tencent.falco.framework.loginInit.ApmInit;
import com.tencent.falco.framework.loginInit.BeaconInit;
import com.tencent.falco.framework.loginInit.CrashReportInit;
import com.tencent.falco.framework.loginInit.UseCaseLogServiceInit;
import com.tencent.falco.log.LogServiceComponent;
import com.tencent.falco.login.LoginServiceComponent;
import com.tencent.falco.midas.MidasServiceComponent;
import com.tencent.falco.share.ShareServiceComponent;
import com.tencent.falco.test.FalcoAppTestService;
import com.tencent.falco.usecaselog.UseCaseLogService;
import com.tencent.falco.webview.WebViewService;

/**
 * Starts the service framework for the app (run, from Application.onCreate), registers each
 * module's service with its config (initDefault*), and loads the self-registering services
 * (loadService). A module whose service is not part of this build registers nothing.
 */
public class AppBootloader {

    public void run(Application app) {
        // Compares by identity. A second run with the same Application keeps the existing
        // ServiceCenter and its registrations; a different Application makes init build a fresh,
        // empty center.
        if (Falco.getApplication() != app) {
            Falco.init(app);
        }
    }

    /**
     * Loads the services registered for deferred creation, then hooks the login listeners
     * (APM, Beacon, crash report, use-case log) onto the login service.
     */
    protected void loadService() {
        ServiceCenter center = Falco.getServiceCenter();
        // Interface and implementation are given as strings, so this class refers to neither type
        // directly.
        center.registerServiceWithoutBound("com.tencent.falco.base.IDownLoaderService",
                "com.tencent.txdownloader.OfflineDownLoader");
        // Runs after the registration above, so the downloader is among the services loaded.
        center.loadRegisterService();
        // The four init hooks attach to the login service, so they are skipped entirely when
        // initDefaultLogin was not called.
        if (Falco.getService(ILoginService.class) != null) {
            ApmInit.init();
            BeaconInit.init();
            CrashReportInit.init();
            UseCaseLogServiceInit.init();
        }
    }

    /**
     * Registers impl for service, then returns what the registry hands back for service. The
     * result is cast without a check to the T that the caller gives as a type argument.
     */
    private <T> T register(Class<? extends com.tencent.falco.base.IService> service, Class<?> impl) {
        Falco.getServiceCenter().registerService(service, impl);
        return (T) Falco.getService(service);
    }

    protected void initDefaultMonitor() {
    }

    protected void initDefaultMidas(MidasConfig config) {
        // setConfig is called on the instance returned by the registry right after registration.
        // The same pattern is used by the Log, WebView, Share and APM initializers.
        this.<IMidasService>register(IMidasService.class, MidasServiceComponent.class).setConfig(config);
    }

    protected void initDefaultLog(LogConfig config) {
        this.<ILogService>register(ILogService.class, LogServiceComponent.class).setConfig(config);
    }

    protected void initDefaultStorage() {
    }

    protected void initDefaultImage() {
    }

    protected void initDefaultUtils() {
    }

    protected void initDefaultWidget() {
    }

    protected void initDefaultWebView(FalcoWebViewConfig config) {
        this.<IWebViewService>register(IWebViewService.class, WebViewService.class).setConfig(config);
    }

    protected void initDefaultLogin(LoginConfig config) {
        // Set before registering, because LoginServiceComponent reads this static field when it
        // creates its QQ login helpers and when it checks whether QQ is installed.
        LoginServiceComponent.loginConfig = config;
        // The same implementation class is registered under both ILoginService and
        // IFalcoLoginService.
        register(ILoginService.class, LoginServiceComponent.class);
        register(IFalcoLoginService.class, LoginServiceComponent.class);
    }

    protected void initDefaultShare(ShareConfig config) {
        this.<IShareService>register(IShareService.class, ShareServiceComponent.class).setConfig(config);
    }

    protected void initDefaultRTMP() {
    }

    protected void initDefaultActivityLife() {
        register(IActivityLifeService.class, ActivityLifeService.class);
    }

    protected void initDefaultAPM(APMConfig config) {
        this.<IAPMService>register(IAPMService.class, APMService.class).setConfig(config);
    }

    protected void initDefaultCoroutine_life_cycle() {
    }

    protected void initDefaultUseCaseLog() {
        register(IUseCaseLogService.class, UseCaseLogService.class);
    }

    /**
     * The test page offers clearing the web cache and uploading the use-case log when those
     * services are there.
     */
    protected void initDefaultTestToolkit() {
        // T is inferred as IAppTest from the assignment.
        IAppTest appTest = register(IAppTest.class, FalcoAppTestService.class);
        IWebViewService web = Falco.getService(IWebViewService.class);
        IActivityLifeService life = Falco.getService(IActivityLifeService.class);
        // Clearing the web cache needs both the WebView and activity-lifecycle services. If either
        // is missing, the option stays off.
        if (web != null && life != null) {
            appTest.enableClearWebViewCache(web, life);
        }
        IUseCaseLogService useCaseLog = Falco.getService(IUseCaseLogService.class);
        // Uploading the use-case log is offered only when that service was registered earlier.
        if (useCaseLog != null) {
            appTest.enableUseCaseLogService(useCaseLog);
        }
    }
}
