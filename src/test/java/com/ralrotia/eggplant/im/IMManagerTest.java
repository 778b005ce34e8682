/*
 * Exercises IMManager and IMPushManager under the app's own Application: login with and without a
 * signature, the kicked-offline dialog, a push token that arrives before login, and chat
 * notifications by foreground state. Private state of the IM SDK and of IMPushManager is read
 * through field(), and the SDK's status listener is fired directly. Messages come from
 * ImTestSupport.receive, which logs the receiver in last, so the process stays signed in as ME
 * afterwards. The managers are singletons, so state left by one test is visible to the next.
 */
package com.ralrotia.eggplant.im;

import static com.ralrotia.eggplant.im.ImTestSupport.login;
import static com.ralrotia.eggplant.im.ImTestSupport.receive;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.settle;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.session.UserManager;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMUserConfig;
import com.tencent.imsdk.TIMUserStatusListener;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

// Runs under the app's own Application (ThisApplication), which starts IM and its push.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // UIButton decodes its missing background ids, which only the real BitmapFactory answers
public class IMManagerTest {
    /**
     * IM user ids of the local user and of the sender of chat messages.
     */
    private static final long ME = 720001;
    private static final long PEER = 720002;
    private Application app;

    @Before
    public void setUp() {
        // The Robolectric application, here the app's own, which owns the notification service
        // read below.
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Reads a private field by reflection; getDeclaredField looks only at the owner's own runtime
     * class, so a field inherited from a superclass throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // IMPAY-01: IM starts and logs in; being kicked offline asks to confirm and signs the user out.
    @Test
    public void kickedOfflineConfirmLogsTheUserOut() throws Exception {
        login(ME);
        assertTrue(IMManager.isLoggedIn());
        UserInfo user = new UserInfo();
        user.userId = ME;
        UserManager.getInstance().userInfo = user;
        // The confirmation dialog needs a current activity to be shown on.
        AppContextHolder.setCurrentActivity(Robolectric.buildActivity(Activity.class).setup().get());

        // Fetches the status listener that IMManager registered in the SDK's user config, so
        // onForceOffline can be fired as the SDK would fire it.
        TIMUserConfig config = (TIMUserConfig) field(TIMManager.getInstance(), "userConfig");
        ((TIMUserStatusListener) field(config, "userStatusListener")).onForceOffline();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("其他设备登录了该账号", ((TextView) dialog.findViewById(R.id.room_dialog_confirm_title)).getText().toString());
        // Only confirming the dialog signs the user out, which leaves userId 0.
        dialog.findViewById(R.id.room_dialog_confirm_ok_btn).performClick();
        assertEquals(0, UserManager.getInstance().userInfo.userId);
    }

    @Test
    public void loginWithoutSignatureFails() {
        AtomicInteger code = new AtomicInteger();
        // An empty signature must be refused. onError stores the SDK's code, while onSuccess
        // stores -1 so the wait still ends and the code > 0 assertion fails.
        IMManager.login(String.valueOf(ME), "", new TIMCallBack() {
            @Override
            public void onError(int c, String desc) {
                code.set(c);
            }

            @Override
            public void onSuccess() {
                code.set(-1);
            }
        });
        waitFor(() -> code.get() != 0);
        assertTrue(code.get() > 0);
    }

    // IMPAY-02: a push token that arrives before the IM login is registered once the login succeeds.
    @Test
    public void pushTokenWaitsForTheLoginAndIsMappedToItsBusinessId() throws Exception {
        IMPushManager push = IMPushManager.getInstance();
        // IMPushManager is a singleton that an earlier login in this process may have marked as
        // logged in; resetting the flag sends the token down the before-login path.
        Field loggedIn = IMPushManager.class.getDeclaredField("loggedIn");
        loggedIn.setAccessible(true);
        loggedIn.set(push, false); // as in a process that has not logged in to IM yet
        Bundle token = new Bundle();
        token.putInt("KEY_TYPE", 3);
        token.putString("KEY_TOKEN", "vivo-token");
        token.putInt("KEY_TOKEN_TYPE", 2);
        // With loggedIn false the token is not registered but held as pendingToken.
        push.onMessage(app, token);
        assertEquals("vivo-token", field(push, "pendingToken"));

        login(ME);
        // The registration follows the login, so settle() runs before the SDK's state is read.
        settle();
        Object registered = field(TIMManager.getInstance(), "pushToken");
        // The registered token carries the business id the app sets for this token and the token
        // text; pendingToken is cleared once it has been handed on.
        assertEquals(8241L, field(registered, "bussid"));
        assertEquals("vivo-token", field(registered, "token"));
        assertEquals(null, field(push, "pendingToken"));
    }

    @Test
    public void chatMessageInTheBackgroundGivesOneNotification() {
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        // Pausing and stopping the only activity puts the app in the background.
        screen.pause().stop();
        // Clears notifications from earlier messages so get(0) is this message's; get(0) throws if
        // nothing was posted.
        notifications().cancelAll();
        receive(PEER, ME, "晚上好");
        settle();
        Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("你收到一条新消息", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("晚上好", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Back in the foreground, the same kind of message must post nothing.
        screen.start().resume();
        notifications().cancelAll();
        receive(PEER, ME, "在吗");
        settle();
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
    }

    @Test
    public void rotatedScreenGetsNoNotification() {
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        // recreate() destroys and rebuilds the activity as a rotation does; the app must still
        // count itself in the foreground, so no notification is posted.
        screen.recreate();
        notifications().cancelAll();
        receive(PEER, ME, "在吗");
        settle();
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
    }
}
