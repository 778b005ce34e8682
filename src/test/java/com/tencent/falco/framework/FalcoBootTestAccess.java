package com.tencent.falco.framework;

import android.app.Application;

/** Boots the framework the way the app does, for tests in other packages. */
public class FalcoBootTestAccess {
    /**
     * Robolectric gives each test a new Application, while the web container starts once per
     * process: it is let start again for this test's application.
     */
    public static Application boot() {
        try {
            java.lang.reflect.Field f = com.tencent.okweb.framework.core.manager.OkWebManager.class.getDeclaredField("isInit");
            f.setAccessible(true);
            f.set(com.tencent.okweb.framework.core.manager.OkWebManager.getInstance(), false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return FalcoBootTest.boot();
    }
}
