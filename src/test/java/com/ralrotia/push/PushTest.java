/*
 * Robolectric tests for the push layer, run against a bare Application. Each setUp registers a
 * listener on the PushController singleton that stores every delivered Bundle in messages, so
 * assertions can read what the receivers handed on. The tray test first resets the controller's
 * private counters through reflection, because the singleton outlives each test's Application.
 * Notifications are checked through the shadow NotificationManager, whose size is the number of
 * notifications still posted.
 */
package com.ralrotia.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.ralrotia.boot.config.BootConfig;
import com.ralrotia.commonutils.AppContextHolder;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PushTest {
    /**
     * Per-test Application, also installed in AppContextHolder, so code that looks the context up
     * globally uses the same NotificationManager the assertions read.
     */
    private Application app;
    private final List<Bundle> messages = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContextHolder.setAppContext(app);
        // A listener is added on every setUp and the singleton keeps earlier ones, but this
        // instance's messages list starts empty, so get(0) is this test's first delivery.
        PushController.getInstance().addMessageListener(new MessageListener() {
            @Override
            public void onMessage(Context context, Bundle bundle) {
                messages.add(bundle);
            }
        });
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // LIB-12: registering and binding the account succeed; coming to the foreground clears the tray.
    @Test
    public void registerBindAndForegroundClearsNotifications() throws Exception {
        // Cleared so the singleton is uninitialized again when init(app) runs on this test's
        // Application.
        Field initialized = PushController.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(PushController.getInstance(), false);
        // started Activities of earlier tests' Applications are still counted on the singleton
        Field started = PushController.class.getDeclaredField("startedActivityCount");
        started.setAccessible(true);
        started.set(PushController.getInstance(), 0);
        // Collects every reported event name; registering and binding must finish without any
        // report being raised.
        List<String> events = new ArrayList<>();
        BootConfig.getInstance().addListener(events::add);
        PushController.getInstance().init(app);
        // Idling runs work queued on the main looper, so the empty-events check sees what init and
        // bindAccount left behind.
        shadowOf(Looper.getMainLooper()).idle();
        PushController.getInstance().bindAccount("42");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.toString(), events.isEmpty());

        // One notification is posted, then starting an Activity (startedActivityCount goes from 0
        // to 1) counts as coming to the foreground and must empty the tray.
        ForegroundTracker.showNotification(app, android.R.drawable.sym_def_app_icon, "title", "hi",
                PendingIntent.getActivity(app, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        assertEquals(1, shadowOf(notifications()).size());
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(0, shadowOf(notifications()).size());
    }

    // LIB-13: a pushed text message and a tapped Mi notification reach the listeners (the system hands
    // the push service's broadcasts to the manifest's receivers).
    @Test
    public void pushedMessagesReachListeners() {
        // Receivers are called directly with the intents the push SDK would broadcast; a text
        // message is expected as KEY_TYPE 1 carrying its custom_content.
        new XGMessageReceiver().onReceive(app, new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE).putExtra("custom_content", "follow"));
        assertEquals(1, messages.get(0).getInt("KEY_TYPE"));
        assertEquals("follow", messages.get(0).getString("KEY_CUSTOM_CONTENT"));

        // A tapped notification arrives as a MiPushMessage under key_message; its content becomes
        // a Uri under KEY_URI in the second Bundle, with KEY_TYPE 2.
        MiPushMessage tapped = new MiPushMessage();
        tapped.setContent("eggplant://chat?userId=7");
        new XMPushReceiver().onReceive(app, new Intent().putExtra("key_message", tapped));
        assertEquals(2, messages.get(1).getInt("KEY_TYPE"));
        assertEquals(Uri.parse("eggplant://chat?userId=7"), messages.get(1).getParcelable("KEY_URI"));
    }

    @Test
    public void shownPushesAreClearedOnForeground() {
        // The notification with id 9 is posted straight to the manager, yet onForeground must
        // remove it too, so clearing is not limited to notifications the receiver reported as
        // shown.
        new XGMessageReceiver().onReceive(app, new Intent(XGPushBaseReceiver.ACTION_SHOWED).putExtra("title", "t"));
        notifications().notify(9, new android.app.Notification());
        PushNotifier.getInstance().onForeground(app);
        assertEquals(0, shadowOf(notifications()).size());
    }
}
