/*
 * Checks under Robolectric that ABTestApi, given a null app key, does not start: the experiments
 * listener gets error 1001, lookups return their defaults and the dev guid, and the unknown_error
 * string resource resolves to its text.
 */
package com.tencent.mtt.abtestsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ABTestApiTest {

    // FALCO-38: without an app key the SDK does not start: requests fail with 1001 and values
    // fall back to their defaults
    @Test
    public void notStartedWithoutAppKey() {
        ABTestApi.init(RuntimeEnvironment.getApplication(), null);
        // A one-element array lets the anonymous listener write the code back. It stays 0 unless
        // the failure callback has run by the time getSourceExperiments returns.
        final int[] code = {0};
        ABTestApi.getSourceExperiments(new OnUpdateExperimentsListener() {
            @Override
            public void updateExperimentsSucceed() {
            }

            @Override
            public void updateExperimentsFailed(int errorCode, String errorMessage) {
                code[0] = errorCode;
            }
        });
        assertEquals(1001, code[0]);
        assertEquals("guid_dev", ABTestApi.getConfig().getGuid());
        // With no experiments loaded, getInteger returns the default it was given, 5 here.
        assertEquals(5, ABTestApi.getInteger("anything", 5));
        assertFalse(ABTestApi.isObtainExperimentsSucceed());
        assertEquals("未知错误", RuntimeEnvironment.getApplication().getString(R.string.unknown_error));
    }
}
