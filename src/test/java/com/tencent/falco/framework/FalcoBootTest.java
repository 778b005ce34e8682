/*
 * Robolectric tests of the service framework's boot. boot() runs the config initialization and
 * then the auto-register step on the test Application, after which Falco.getService finds services
 * by interface. The tests check each module's config values, the activity life service, lookups
 * that yield null, retries after a failed onLoad, the login paths that hand the uid to APM and the
 * use-case log, and cutting a dependency cycle between deferred services. Static state such as
 * QAPM's properties, LogServiceComponent.sCustomAppenders and BrokenService.loads can outlive a
 * test, which is why one test takes its appender off again.
 */
package com.tencent.falco.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.tencent.falco.AppAutoRegisterService;
import com.tencent.falco.AppConfigInitialization;
import com.tencent.falco.base.IAPMService;
import com.tencent.falco.base.IActivityLifeService;
import com.tencent.falco.base.IAppTest;
import com.tencent.falco.base.IDownLoaderService;
import com.tencent.falco.base.IFalcoLoginService;
import com.tencent.falco.base.ILogService;
import com.tencent.falco.base.IService;
import com.tencent.falco.base.IShareService;
import com.tencent.falco.base.IUseCaseLogService;
import com.tencent.falco.base.IWebViewService;
import com.tencent.falco.base.context.FalcoContext;
import com.tencent.falco.base.login.ILoginService;
import com.tencent.falco.base.login.LoginInfo;
import com.tencent.falco.base.login.LoginType;
import com.tencent.falco.log.LogServiceComponent;
import com.tencent.falco.login.LoginListener;
import com.tencent.falco.login.LoginServiceComponent;
import com.tencent.qapmsdk.QAPM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FalcoBootTest {

    /**
     * Runs both bootloaders in this order on the Robolectric Application and returns it, for tests
     * that also need the app's shadow.
     */
    static Application boot() {
        Application app = RuntimeEnvironment.getApplication();
        new AppConfigInitialization().run(app);
        new AppAutoRegisterService().run(app);
        return app;
    }

    // FALCO-01: the bootloaders register every module's service with its config
    @Test
    public void bootRegistersEachModuleWithItsConfig() {
        boot();
        // The QQ login config is read from LoginServiceComponent's static field rather than
        // through a service getter.
        assertEquals("falco/log", Falco.getService(ILogService.class).getConfig().logFilePath);
        assertEquals("falco/offline/", Falco.getService(IWebViewService.class).getConfig().WEB_OFFLINE_DIR);
        assertEquals("YOUR_WX_SHARE_APP_ID", Falco.getService(IShareService.class).getConfig().wxShare_AppID);
        assertNotNull(Falco.getService(IAPMService.class).getConfig());
        assertNotNull(Falco.getService(IUseCaseLogService.class));
        assertNotNull(Falco.getService(IAppTest.class));
        assertNotNull(Falco.getService(IDownLoaderService.class));
        assertEquals("YOUR_QQ_APP_ID", LoginServiceComponent.loginConfig.qq_openSDK_AppID);
    }

    // FALCO-02: a looked-up service answers for the app (the activity on top)
    @Test
    public void activityLifeServiceGivesTheTopActivity() {
        boot();
        IActivityLifeService life = Falco.getService(IActivityLifeService.class);
        // setup() takes each activity to its resumed state in turn, so the later one must be
        // reported on top, and finishAllActivity must mark both as finishing.
        Activity first = Robolectric.buildActivity(Activity.class).setup().get();
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        assertSame(second, life.getTopActivity());
        life.finishAllActivity();
        assertTrue(first.isFinishing() && second.isFinishing());
    }

    @Test
    public void unregisteredServiceIsNull() {
        boot();
        // The RTMP service interface exists but boot never registers it, so the lookup must give
        // null rather than throw.
        assertNull(Falco.getService(com.tencent.falco.base.IRTMPService.class));
    }

    public interface IBrokenService extends IService {
    }

    public static class BrokenService implements IBrokenService {
        /**
         * Counts every onLoad call, so the test can tell whether a failed instance was kept or
         * loaded again.
         */
        static int loads;

        @Override
        public void onLoad(FalcoContext context) {
            loads++;
            throw new IllegalStateException("no config");
        }

        @Override
        public void onUnload() {
        }
    }

    // FALCO-02: a service whose load fails is not handed out half loaded, and the next look-up tries again
    @Test
    public void failedLoadIsNotHandedOut() {
        // A separate ServiceCenter built with a null argument, so this test leaves Falco's booted
        // registry untouched. Registering by class names defers loading until getService.
        ServiceCenter center = new ServiceCenter(null);
        center.registerServiceWithoutBound(IBrokenService.class.getName(), BrokenService.class.getName());
        assertNull(center.getService(IBrokenService.class));
        assertNull(center.getService(IBrokenService.class));
        // Two lookups and two loads means the half-loaded instance was dropped both times. Because
        // loads is static, this count holds only while no other test in the same JVM has loaded
        // BrokenService.
        assertEquals(2, BrokenService.loads);
    }

    // FALCO-03: each login hands the uid to APM and the use-case log, once per listener
    @Test
    public void loginHandsUidToApmAndUseCaseLog() {
        Application app = boot();
        // The ILoginService found by lookup is cast to the concrete component to call login with a
        // listener.
        LoginServiceComponent login = (LoginServiceComponent) Falco.getService(ILoginService.class);
        final LoginInfo[] got = new LoginInfo[1];
        LoginListener listener = new LoginListener() {
            @Override
            public void onSucceed(LoginInfo loginInfo) {
                got[0] = loginInfo;
            }

            @Override
            public void onFail(int errorCode, String message) {
                fail(message);
            }
        };
        // Two rounds on the same listener. The appender count of 1 checked afterwards shows the
        // second login did not add a second use-case appender.
        for (int round = 0; round < 2; round++) {
            login.login(LoginType.QQ, false, listener);
            // Robolectric records the started intent instead of launching the screen, so the test
            // builds QQLoginActivity from that intent itself.
            Intent started = shadowOf(app).getNextStartedActivity();
            Robolectric.buildActivity(com.tencent.falco.login.QQLoginActivity.class, started).setup();
            // Waits at most 50 rounds of idling the main looper plus 20 ms of sleep, about one
            // second, for the listener to be called.
            for (int i = 0; i < 50 && got[0] == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                sleep();
            }
            assertNotNull(got[0]);
            got[0] = null;
        }
        // APM began its scene for the user, and the use-case appender was added once
        assertTrue(QAPM.endScene("SCENE_ALL", 0));
        assertEquals(1, LogServiceComponent.sCustomAppenders.size());
    }

    // FALCO-03: a login through the framework's login service reaches the same listeners: APM gets the uid
    @Test
    public void ticketLoginHandsUidToApm() throws Exception {
        boot();
        IFalcoLoginService.LoginTickets tickets = new IFalcoLoginService.LoginTickets();
        tickets.auth_openid = "openid-7";
        tickets.auth_token = "token-7";
        Falco.getService(IFalcoLoginService.class).loginWithTickets(IFalcoLoginService.LoginType.QQ, tickets, null);
        // The uid handed to APM is read by reflection from QAPM's private static sProperties map,
        // under key 102.
        java.lang.reflect.Field properties = QAPM.class.getDeclaredField("sProperties");
        properties.setAccessible(true);
        assertEquals("openid-7", ((java.util.Map<?, ?>) properties.get(null)).get(102));
        assertTrue(QAPM.endScene("SCENE_ALL", 0));
        // the use-case log heard it too (its appender is taken off again for the other tests)
        assertTrue(LogServiceComponent.sCustomAppenders.remove(Falco.getService(IUseCaseLogService.class).getICustomLogAppender()));
    }

    /**
     * On load, Cycle1 asks the global center for Cycle2Api, and Cycle2 asks back for Cycle1Api,
     * closing the loop Cycle1Api, Cycle2Api, Cycle1Api. CycleOne adds the Cycle1Api interface so
     * the implementation can be registered under it.
     */
    static class Cycle1 implements IService {
        @Override
        public void onLoad(FalcoContext context) {
            Falco.getServiceCenter().getService(Cycle2Api.class);
        }

        @Override
        public void onUnload() {
        }
    }

    public interface Cycle1Api extends IService {
    }

    public interface Cycle2Api extends IService {
    }

    public static class Cycle2 implements Cycle2Api {
        @Override
        public void onLoad(FalcoContext context) {
            Falco.getServiceCenter().getService(Cycle1Api.class);
        }

        @Override
        public void onUnload() {
        }
    }

    public static class CycleOne extends Cycle1 implements Cycle1Api {
    }

    // a dependency cycle between deferred services is cut (and reported), not recursed into
    @Test
    public void dependencyCycleIsCut() {
        boot();
        ServiceCenter center = Falco.getServiceCenter();
        // Both cycle services are registered by name on Falco's global center, so neither is built
        // until first asked for.
        center.registerServiceWithoutBound(Cycle1Api.class.getName(), CycleOne.class.getName());
        center.registerServiceWithoutBound(Cycle2Api.class.getName(), Cycle2.class.getName());
        // The outer lookup must finish and give the CycleOne instance, instead of recursing until
        // the stack overflows. The request that gets cut is the inner one for Cycle1Api made while
        // Cycle2 loads.
        assertTrue(center.getService(Cycle1Api.class) instanceof CycleOne);
    }

    public interface UnboundApi extends IService {
    }

    // a service that cannot be made answers null each time, not a cycle error
    @Test
    public void unmadeServiceIsNullAgain() {
        boot();
        ServiceCenter center = Falco.getServiceCenter();
        // UnboundApi has no registered implementation. Asking twice checks that the first failure
        // leaves nothing behind that the second lookup would take for a cycle.
        assertNull(center.getService(UnboundApi.class));
        assertNull(center.getService(UnboundApi.class));
    }

    /**
     * Sleeps 20 ms. On interrupt it restores the thread's interrupt flag and returns, so the
     * caller's polling loop carries on.
     */
    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
