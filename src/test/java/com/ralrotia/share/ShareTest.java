/*
 * Robolectric tests drive ShareManager.share from a plain host activity and check what reaches a
 * ShareListener, which records each callback as a "channel:status" string in a shared list. In one
 * path, the share starts an activity named WXEntryActivity under the caller's package. The test
 * answers it by broadcasting ACTION_WX_ONRESULT with that intent's extras. The other paths go
 * through ShareTransparentActivity, which reports by broadcasting ACTION_ONRESULT with a status
 * extra. setUp installs the application context in AppContextHolder before the host activity is
 * built.
 */
package com.ralrotia.share;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.share.utils.ShareTransparentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ShareTest {
    private Activity caller;
    private final List<String> results = new ArrayList<>();
    /**
     * Flattening each callback to "channel:status" lets one toString comparison check order and
     * values together; for example, channel 1 with status 1 gives "[1:1]".
     */
    private final Share.ShareListener listener = (channel, status) -> results.add(channel + ":" + status);
    /**
     * Every test shares this entity, and the third test puts it into an Intent as an extra, so
     * Share.ShareEntity must be a type Intent.putExtra accepts.
     */
    private final Share.ShareEntity link = new Share.ShareEntity("title", "text", "https://example.org/p", null);

    @Before
    public void setUp() {
        AppContextHolder.setAppContext(RuntimeEnvironment.getApplication());
        caller = Robolectric.buildActivity(Activity.class).setup().get();
    }

    // LIB-15: a link shared to a WeChat friend comes back as done when WeChat answers.
    @Test
    public void weChatShareReportsWeChatsAnswer() {
        ShareManager.getInstance().share(caller, link, 1, listener);
        Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The started intent is kept as the answer: its extras are copied into the result
        // broadcast below, and setPackage limits that broadcast to the caller's own package.
        assertEquals(caller.getPackageName() + ".wxapi.WXEntryActivity", answer.getComponent().getClassName());
        // what the app's WXEntryActivity does with WeChat's answer
        caller.sendBroadcast(new Intent("ACTION_WX_ONRESULT").setPackage(caller.getPackageName()).putExtras(answer));
        // idleFor runs main-looper tasks due within 600 ms, so a result posted with a delay up to
        // that reaches the listener before the assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("[1:1]", results.toString());
    }

    // LIB-16: a link shared to QQ runs through the transparent screen and comes back as done.
    @Test
    public void qqShareRunsThroughTransparentActivity() {
        ShareManager.getInstance().share(caller, link, 3, listener);
        // The intent comes from the caller's shadow here, because the transparent screen is
        // started from the caller activity.
        Intent toShare = shadowOf(caller).getNextStartedActivity();
        assertEquals(ShareTransparentActivity.class.getName(), toShare.getComponent().getClassName());
        // Rebuilding the screen from the captured intent replays the launch; setup() takes it
        // through create, start and resume.
        Activity share = Robolectric.buildActivity(ShareTransparentActivity.class, toShare).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[3:1]", results.toString());
        // After reporting, the transparent screen finishes itself.
        assertEquals(true, share.isFinishing());
    }

    @Test
    public void cancelledQqScreenReportsCancel() throws Exception {
        List<Integer> statuses = new ArrayList<>();
        // The receiver listens for ACTION_ONRESULT directly, without going through ShareManager,
        // and records the status extra, or -1 if it is absent.
        caller.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                statuses.add(intent.getIntExtra(ShareTransparentActivity.KEY_SHARE_STATUS, -1));
            }
        }, new android.content.IntentFilter(ShareTransparentActivity.ACTION_ONRESULT));
        // The launch intent is built by hand with the channel and entity extras that the
        // transparent screen reads.
        Intent toShare = new Intent(caller, ShareTransparentActivity.class)
                .putExtra(ShareTransparentActivity.KEY_SHARE_CHANNEL, 4)
                .putExtra(ShareTransparentActivity.KEY_SHARE_ENTITY, link);
        // Only create() runs, so the screen is not resumed when the result arrives.
        Activity share = Robolectric.buildActivity(ShareTransparentActivity.class, toShare).create().get();
        // onActivityResult is protected on Activity, so it is looked up and made accessible by
        // reflection; invoke still dispatches to the subclass override.
        Method onResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        onResult.setAccessible(true);
        // Request code 10104 with RESULT_CANCELED and no data must come out as status 2 in the
        // broadcast.
        onResult.invoke(share, 10104, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, (int) statuses.get(0));
    }
}
