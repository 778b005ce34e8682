package com.ralrotia.eggplant.userRegister;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ralrotia.login.LoginManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * The login tests' way to play Android: activities the app starts are launched from the intent it
 * sent, and the QQ/WeChat helpers of LoginManager are made again for each test's application.
 */
public final class LoginTestSupport {
    private LoginTestSupport() {
    }

    public static void resetLoginSdk() throws Exception {
        LoginManager manager = LoginManager.getInstance();
        manager.context = RuntimeEnvironment.getApplication();
        for (String name : new String[]{"wxLogin", "qqLogin"}) {
            Field field = LoginManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(manager, null);
        }
    }

    /** Launches the next activity the app started, or returns null when it started none. */
    public static Activity launchStarted() throws ClassNotFoundException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
