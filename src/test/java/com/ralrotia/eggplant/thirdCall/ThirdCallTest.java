package com.ralrotia.eggplant.thirdCall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.ralrotia.account.AccountManager;
import com.ralrotia.commonutils.AppContext;
import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.eggplant.MainActivity;
import com.ralrotia.eggplant.SplashActivity;
import com.ralrotia.eggplant.device.DeviceInfoProvider;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.eggplant.jsapi.WebBrowserActivity;
import com.ralrotia.eggplant.room.RoomActivity;
import com.ralrotia.eggplant.room.core.RoomHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

// Deep links and push clicks that open a screen of the app.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ThirdCallTest {
    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContextHolder.setAppContext(app);
        AccountManager.getInstance().setDeviceInfoProvider(new DeviceInfoProvider());
    }

    /** Makes the app look running, with one of its activities on top. */
    private Activity running() {
        // A task whose top activity is MainActivity is registered, and the shadow ActivityManager
        // then reports it as the only running task.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, MainActivity.class);
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setTasks(Collections.singletonList(task));
        // Starts from this activity are what the tests then read, so it is made the current
        // activity.
        Activity current = Robolectric.buildActivity(Activity.class).setup().get();
        AppContext.setCurrentActivity(current);
        return current;
    }

    // LOGIN-26: with the app not running, a link starts it from the splash screen with the link.
    @Test
    public void linkStartsTheAppWhenNotRunning() {
        Uri link = Uri.parse("dmscheme://com.qz.thirdcall/notify?action=chat");
        ThirdCallDispatchActivity entry = Robolectric.buildActivity(ThirdCallDispatchActivity.class,
                new Intent(Intent.ACTION_VIEW, link)).setup().get();
        // The entry activity finishes itself once it has handed the link on.
        assertTrue(entry.isFinishing());
        Intent started = shadowOf(entry).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(link, started.getData());
    }

    // A push handled with the application context opens the web page, and enters the room from the
    // current activity.
    @Test
    public void pushOpensScreensWhileRunning() {
        Activity current = running();
        // Parameters in these links are separated by '&&'; the url and title values come back as
        // the url and title extras.
        ThirdCallRouter.getInstance().dispatch(app, Uri.parse(
                "dmscheme://com.qz.thirdcall/notify?action=open_web&&url=https://page.example/a&&title=T"));
        Intent started = shadowOf(current).getNextStartedActivity();
        assertEquals(WebBrowserActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://page.example/a", started.getStringExtra("url"));
        assertEquals("T", started.getStringExtra("title"));

        UserManager.getInstance().userInfo.userId = 7;
        UserManager.getInstance().userInfo.imSig = "sig";
        ThirdCallRouter.getInstance().dispatch(app, Uri.parse("dmscheme://com.qz.thirdcall/notify?action=open_room&&room_id=5"));
        // The main looper is idled so work posted by the room route runs before the started intent
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The room is started for a result, with request code 4097 expected.
        ShadowActivity.IntentForResult room = shadowOf(current).getNextStartedActivityForResult();
        RoomHelper.getInstance().setInRoom(false);
        assertEquals(RoomActivity.class.getName(), room.intent.getComponent().getClassName());
        assertEquals(4097, room.requestCode);
    }

    // LOGIN-27
    @Test
    public void meizuPushClickOpensChat() {
        running();
        // The Meizu entry is built with no intent, yet it is expected to start MainActivity with
        // the query action=chat.
        MeiZuIMCallActivity entry = Robolectric.buildActivity(MeiZuIMCallActivity.class).setup().get();
        Intent started = shadowOf(entry).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("action=chat", started.getData().getQuery());
    }
}
