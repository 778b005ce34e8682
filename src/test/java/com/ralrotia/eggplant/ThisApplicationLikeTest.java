/*
 * Runs the full start-up of ThisApplicationLike in one Robolectric test against a local Backend
 * server. It seeds two accounts, a post and a like, and saves the author's session on the device.
 * It then calls onBaseContextAttached and onCreate and checks that the session, the account
 * config, the boot event and the IM login come back. Push bundles then go in both through
 * PushController and through onMessage. Last, MainActivity is built to check that a follow push
 * reaches its tab bar. Every step shares process-wide singletons (UserManager, BootConfig,
 * UgcBadgeStore), so the order of steps matters.
 */
package com.ralrotia.eggplant;

import static com.ralrotia.eggplant.mineTab.MineTestSupport.newAccount;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.pointAtBackend;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.signIn;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.ralrotia.account.AccountManager;
import com.ralrotia.boot.config.BootConfig;
import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.eggplant.device.DeviceInfoProvider;
import com.ralrotia.eggplant.im.IMManager;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.eggplant.ugc.UgcBadgeStore;
import com.ralrotia.eggplant.ugc.publish.UgcPostApi;
import com.ralrotia.push.PushController;
import com.ralrotia.ui.tabbar.UITabBarItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import backend.Backend;

// The hot-fix bootstrap, started the way its host starts it, over a plain Application.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThisApplicationLikeTest {

    // APP-02 (and its APP-03 onMessage): the saved session comes back with IM, pushes reach it, and
    // the home screen opens under it
    @Test
    public void startsTheAppAndTakesPushes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The backend is started first, so every later account, post and like call has a server to
        // reach.
        System.setProperty("server.url", Backend.start());
        pointAtBackend();
        // Both accounts share a province and city. The author publishes a post and the fan likes
        // it before start-up.
        UserInfo author = newAccount("热修", 0, "广东", "深圳");
        UserInfo fan = newAccount("粉丝", 1, "广东", "深圳");
        String postId = Backend.get().posts.publish(author.userId, "hi", Arrays.asList("http://127.0.0.1/a.jpg"));
        signIn(fan);
        // The callback may arrive on another thread, so the code goes into an AtomicReference.
        // waitFor polls until any code arrives, whatever its value.
        AtomicReference<Integer> liked = new AtomicReference<>();
        UgcPostApi.likePost(postId, 1, (code, error) -> liked.set(code));
        waitFor(() -> liked.get() != null);
        // the author's session is the one saved on this device
        author.imSig = "sig";
        signIn(author);
        UserManager.getInstance().saveUserInfo();
        // Zeroing the in-memory user id after saving means the later userId assert can only pass
        // if onCreate restores the saved session.
        UserManager.getInstance().userId = 0;
        // The listener is added before onCreate so that eng_app_create is not missed. A
        // copy-on-write list lets events be added from other threads while the test reads it.
        List<String> events = new CopyOnWriteArrayList<>();
        BootConfig.getInstance().addListener(events::add);

        // Built directly with zero and false arguments and a null intent. The two callbacks are
        // then called in the host's order: base context first, then onCreate.
        ThisApplicationLike like = new ThisApplicationLike(app, 0, false, 0, 0, null);
        like.onBaseContextAttached(app);
        like.onCreate();
        assertTrue(AccountManager.getInstance().getConfig() instanceof DeviceInfoProvider);
        assertEquals(author.userId, UserManager.getInstance().userId);
        assertTrue(events.contains("eng_app_create"));
        // IM login finishes asynchronously, so it is polled rather than asserted at once.
        waitFor(IMManager::isLoggedIn);

        Bundle likePush = new Bundle();
        likePush.putInt("KEY_TYPE", 1);
        likePush.putString("KEY_CUSTOM_CONTENT", "{\"ActionID\":\"like\"}");
        // The like counter is reset first, so reaching 1 can only come from this one dispatched
        // like push.
        UgcBadgeStore.getInstance().setLikeUnreadCount(0);
        PushController.getInstance().dispatchMessage(likePush);
        waitFor(() -> UgcBadgeStore.getInstance().getLikeUnreadCount() == 1);

        // a tapped push opens its link through the splash screen; its click is counted
        AppContextHolder.setCurrentActivity(null);
        Bundle link = new Bundle();
        link.putInt("KEY_TYPE", 2);
        link.putParcelable("KEY_URI", Uri.parse("http://127.0.0.1/activity.html"));
        like.onMessage(null, link);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Uri.parse("http://127.0.0.1/activity.html"), started.getData());
        // A type 4 bundle with a push id is expected to emit push_click through the BootConfig
        // listener added before start-up.
        Bundle click = new Bundle();
        click.putInt("KEY_TYPE", 4);
        click.putString("KEY_PUSH_ID", "p1");
        like.onMessage(null, click);
        assertTrue(events.contains("push_click"));

        // the home screen comes up under this start-up, and its follow push marks the Me tab
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bundle follow = new Bundle();
        follow.putInt("KEY_TYPE", 1);
        follow.putString("KEY_CUSTOM_CONTENT", "{\"ActionID\":\"follow\"}");
        like.onMessage(null, follow);
        assertTrue(((UITabBarItem) main.findViewById(R.id.tabbar_item_user)).isShowRedDot());
    }
}
