/*
 * Covers the settings fetcher and the bit-flag helper. fetch runs the fetcher over the given paths
 * and waits until its callback stores either the config map on success or the integer code on
 * failure, so callers tell the outcome apart by type. The failure test swaps the account's device
 * provider for a proxy whose server address points at port 1, and points back at the backend
 * afterwards.
 */
package com.ralrotia.eggplant.common;

import static com.ralrotia.eggplant.mineTab.MineTestSupport.pointAtBackend;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrotia.account.AccountManager;
import com.ralrotia.account.AppConfig;
import com.ralrotia.config.BaseConfigProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CommonTest {

    private static AtomicReference<Object> fetch(String... paths) {
        AtomicReference<Object> result = new AtomicReference<>();
        new TconfFetcher().fetchConfig(Arrays.asList(paths), new BaseConfigProvider.ConfigCallback() {
            @Override
            public void onSuccess(String requestId, HashMap<String, String> config) {
                result.set(config);
            }

            @Override
            public void onFailure(String requestId, int code) {
                result.set(code);
            }
        });
        waitFor(() -> result.get() != null);
        return result;
    }

    // APP-18: the settings under the asked paths come back as key -> value.
    @Test
    public void fetchesSettingsUnderThePaths() throws Exception {
        pointAtBackend();
        Backend.get().records.putSetting("root.qz.test.a", "1");
        Backend.get().records.putSetting("root.qz.other.b", "2");
        Object config = fetch("root.qz.test").get();
        assertEquals("1", ((HashMap<?, ?>) config).get("root.qz.test.a"));
        // A setting under another path prefix must not appear in the result.
        assertFalse(((HashMap<?, ?>) config).containsKey("root.qz.other.b"));
    }

    @Test
    public void unreachableServerReportsFailure() throws Exception {
        // The proxy answers getServerUrl with a local port where nothing listens, returns 0 for
        // long methods, "QZ" for other String methods and null for everything else.
        AccountManager.getInstance().setDeviceInfoProvider((AppConfig) Proxy.newProxyInstance(
                AppConfig.class.getClassLoader(), new Class<?>[]{AppConfig.class},
                (proxy, method, args) -> method.getName().equals("getServerUrl") ? "http://127.0.0.1:1"
                        : method.getReturnType() == long.class ? 0L
                        : method.getReturnType() == String.class ? "QZ" : null));
        try {
            assertTrue(fetch("root.qz.test").get() instanceof Integer);
        } finally {
            // This runs in finally so that later tests do not keep the unreachable provider even
            // when the assertion fails.
            pointAtBackend();
        }
    }

    // APP-36: the flag test looks at bit 10 alone.
    @Test
    public void flagIsBitTen() {
        // 0x400 is bit 10 alone; 0x401|0x800 still contains it, while 0x3FF (bits 0 to 9) and
        // 0x800 (bit 11) do not.
        assertTrue(BitFlags.isFlagSet(0x400));
        assertTrue(BitFlags.isFlagSet(0x401 | 0x800));
        assertFalse(BitFlags.isFlagSet(0x3FF));
        assertFalse(BitFlags.isFlagSet(0x800));
    }
}
