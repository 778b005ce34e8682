/*
 * Robolectric tests of the log and APM services after a full boot through FalcoBootTestAccess. The
 * first test sends one logger line to a recording custom appender and removes that appender from
 * the static list afterwards. The second runs one scene through begin and end and then closes the
 * app-wide scene.
 */
package com.tencent.falco.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.falco.base.IAPMService;
import com.tencent.falco.base.ICustomLogAppender;
import com.tencent.falco.base.ILogService;
import com.tencent.falco.framework.Falco;
import com.tencent.falco.framework.FalcoBootTestAccess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FalcoLogTest {

    // FALCO-29: a line logged through the service reaches the app's custom appenders by level
    @Test
    public void loggerFeedsCustomAppenders() {
        FalcoBootTestAccess.boot();
        final List<String> lines = new ArrayList<>();
        // Records only info, warn and error calls as level letter, tag and message; verbose and
        // debug calls are ignored.
        ICustomLogAppender appender = new ICustomLogAppender() {
            @Override
            public int v(String tag, String msg) {
                return 0;
            }

            @Override
            public int d(String tag, String msg) {
                return 0;
            }

            @Override
            public int i(String tag, String msg) {
                lines.add("I/" + tag + ":" + msg);
                return 0;
            }

            @Override
            public int w(String tag, String msg) {
                lines.add("W/" + tag + ":" + msg);
                return 0;
            }

            @Override
            public int e(String tag, String msg) {
                lines.add("E/" + tag + ":" + msg);
                return 0;
            }
        };
        ILogService log = Falco.getService(ILogService.class);
        log.addCustomAppender(appender);
        // The same appender is added a second time; the single recorded line below shows it still
        // receives each line once.
        log.addCustomAppender(appender);
        try {
            // The {} in the pattern is filled with 2, giving "mic 2" under the tag room at warn
            // level.
            log.getLogger("room").warn("mic {}", 2);
            assertEquals(1, lines.size());
            assertEquals("W/room:mic 2", lines.get(0));
        } finally {
            // The appender list is static and outlives the test, so it is cleaned up even when an
            // assertion fails; FalcoBootTest counts its entries.
            LogServiceComponent.sCustomAppenders.remove(appender);
        }
    }

    // FALCO-30: APM starts with the app id and opens and closes scenes
    @Test
    public void apmScenes() {
        FalcoBootTestAccess.boot();
        IAPMService apm = Falco.getService(IAPMService.class);
        // initAPM must succeed before scenes are opened.
        assertTrue(apm.initAPM(RuntimeEnvironment.getApplication(), "42", "1.0", "uuid"));
        assertTrue(apm.beginScene("room", 1));
        assertTrue(apm.endScene("room", 1));
        // A second end of the same scene returns false, since it is no longer open.
        assertTrue(!apm.endScene("room", 1));
        // Closes SCENE_ALL with the configured mode so no scene stays open for later tests in this
        // process.
        apm.endScene("SCENE_ALL", apm.getConfig().mode);
    }
}
