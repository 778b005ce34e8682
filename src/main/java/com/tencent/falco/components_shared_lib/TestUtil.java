/*
 * Each ConfigFlag is a test switch whose state is whether a file named after the flag exists under
 * the app's files folder in "falco_test_flags". check and get read that state, switchState creates
 * or deletes the file, and hasAnyTestFlag scans every declared flag. Until Falco.init has stored
 * the Application, no flag file can be located: every check is false and switchState throws.
 */
package com.tencent.falco.components_shared_lib;

import android.app.Application;

import com.tencent.falco.base.ConfigPoint;
import com.tencent.falco.framework.Falco;

import java.io.File;
import java.io.IOException;

/**
 * The switches of the hidden test page. Each is on while its flag file exists in the app's
 * files folder, so it survives the restart that applies it.
 */
public class TestUtil {

    /**
     * get() and check() give the same answer. The Boolean from get() comes from the file system on
     * every call and is never cached.
     */
    public static class ConfigFlag implements ConfigPoint<Boolean> {
        public static final ConfigFlag Test = new ConfigFlag("test_env", "测试环境");
        public static final ConfigFlag Http = new ConfigFlag("web_http", "网页使用http");
        public static final ConfigFlag Pay = new ConfigFlag("pay_sandbox", "支付沙箱");
        public static final ConfigFlag WebViewUrlFastest = new ConfigFlag("web_fastest", "网页fastest加速");
        public static final ConfigFlag DebugLog = new ConfigFlag("debug_log", "调试日志");
        public static final ConfigFlag WaitForDebugger = new ConfigFlag("wait_for_debugger", "启动时等待调试器");
        public static final ConfigFlag ForbidOfflineWeb = new ConfigFlag("forbid_offline_web", "禁用离线包");

        /**
         * hasAnyTestFlag scans only this array, so a new flag must be added here as well as
         * declared above.
         */
        private static final ConfigFlag[] ALL = {Test, Http, Pay, WebViewUrlFastest, DebugLog, WaitForDebugger, ForbidOfflineWeb};

        /**
         * Used as the flag's file name. Two flags sharing a name would read and toggle the same
         * file.
         */
        private final String name;
        private final String description;

        private ConfigFlag(String name, String description) {
            this.name = name;
            this.description = description;
        }

        public static boolean hasAnyTestFlag() {
            for (ConfigFlag flag : ALL) {
                if (flag.check()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns null while Falco has no Application, which is before AppBootloader.run has
         * called Falco.init.
         */
        private File file() {
            Application app = Falco.getApplication();
            return app == null ? null : new File(new File(app.getFilesDir(), "falco_test_flags"), name);
        }

        @Override
        public String description() {
            return description;
        }

        @Override
        public boolean check() {
            File f = file();
            // Before the framework starts, file() is null and the flag reads as off.
            return f != null && f.exists();
        }

        @Override
        public void switchState() throws IOException {
            File f = file();
            // Fails loudly, because a toggle with no folder to store it would otherwise be lost
            // without any sign.
            if (f == null) {
                throw new IOException("framework not started");
            }
            if (f.exists()) {
                if (!f.delete()) {
                    throw new IOException("cannot clear " + f);
                }
            } else {
                // Creates the folder first, since createNewFile fails when the parent folder is
                // missing.
                f.getParentFile().mkdirs();
                // createNewFile returns false when the file already exists, for example if it
                // appeared after the exists() check. That case is reported as an IOException.
                if (!f.createNewFile()) {
                    throw new IOException("cannot set " + f);
                }
            }
        }

        @Override
        public Boolean get() {
            return check();
        }
    }
}
