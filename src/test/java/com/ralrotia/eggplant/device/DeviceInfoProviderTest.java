/*
 * Checks what DeviceInfoProvider reports to AccountManager: the server URL, app version, the
 * signed-in user's phone and id, and how the debug environment picks the host. setUp saves the
 * server.url system property and the current account config. tearDown restores both and resets
 * launchCount, because all three are process-wide and would leak into other tests.
 */
package com.ralrotia.eggplant.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralrotia.account.AccountManager;
import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.eggplant.debug.DebugSettings;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.session.UserManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// APP-19: what the app tells the account and RPC layer about itself.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DeviceInfoProviderTest {
    private String savedUrl;
    private com.ralrotia.account.AppConfig savedConfig;

    @Before
    public void setUp() {
        AppContextHolder.setAppContext(RuntimeEnvironment.getApplication());
        // May be null when the property was unset. tearDown then clears the property, since
        // System.setProperty rejects a null value.
        savedUrl = System.getProperty("server.url");
        savedConfig = AccountManager.getInstance().getConfig();
    }

    @After
    public void tearDown() {
        if (savedUrl == null) {
            System.clearProperty("server.url");
        } else {
            System.setProperty("server.url", savedUrl);
        }
        DebugSettings.getInstance().launchCount = 0;
        AccountManager.getInstance().setDeviceInfoProvider(savedConfig);
    }

    // APP-19
    @Test
    public void accountLayerSeesTheAppAndTheUser() {
        DeviceInfoProvider provider = new DeviceInfoProvider();
        AccountManager.getInstance().setDeviceInfoProvider(provider);
        // A set server.url system property is what AccountManager returns through the provider.
        System.setProperty("server.url", "http://127.0.0.1:4567");
        assertEquals("http://127.0.0.1:4567", AccountManager.getInstance().getServerUrl());
        assertEquals("1.1.4.1093", provider.getAppVersion());

        UserInfo user = new UserInfo();
        user.phoneNumber = "86-13900000000";
        // The provider reads the phone from UserManager's userInfo and the id from its separate
        // userId field, so both are set here.
        UserManager.getInstance().userInfo = user;
        UserManager.getInstance().userId = 42;
        assertEquals("86-13900000000", provider.getUserPhone());
        assertEquals(42, provider.getUserId());
        assertEquals(1400279321, BuildInfo.getBuildId());
    }

    @Test
    public void debugEnvironmentPicksTheHost() {
        // With the property cleared, the URL comes from launchCount alone.
        System.clearProperty("server.url");
        DeviceInfoProvider provider = new DeviceInfoProvider();
        DebugSettings.getInstance().launchCount = 0;
        // Traced through the cases: 0 gives an https host, 1 and 2 give two different http hosts,
        // and -1 gives the same host as 2.
        assertTrue(provider.getServerUrl().startsWith("https://"));
        DebugSettings.getInstance().launchCount = 1;
        String test = provider.getServerUrl();
        DebugSettings.getInstance().launchCount = 2;
        String dev = provider.getServerUrl();
        assertTrue(test.startsWith("http://"));
        assertTrue(!test.equals(dev));
        DebugSettings.getInstance().launchCount = -1;
        assertEquals(dev, provider.getServerUrl());
    }
}
