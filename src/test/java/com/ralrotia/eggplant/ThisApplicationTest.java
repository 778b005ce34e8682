package com.ralrotia.eggplant;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ralrotia.account.AccountManager;
import com.ralrotia.commonutils.AppContext;
import com.ralrotia.eggplant.device.DeviceInfoProvider;
import com.tencent.falco.base.IActivityLifeService;
import com.tencent.falco.framework.Falco;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThisApplicationTest {

    // APP-01: the Application named in the manifest starts the app's services
    @Test
    public void startsTheAppInTheMainProcess() {
        ThisApplication app = (ThisApplication) RuntimeEnvironment.getApplication();
        assertSame(app, ThisApplication.getInstance());
        assertSame(app, AppContext.getContext());
        assertTrue(AccountManager.getInstance().getConfig() instanceof DeviceInfoProvider);
        // the service framework is up, so its services can be looked up
        assertNotNull(Falco.getService(IActivityLifeService.class));
    }
}
