/*
 * Tests the heartbeat scheduler against an HttpServer on a free local port, which parses and keeps
 * every ping it receives and answers with the current answer field or with one unparsable byte. An
 * AppConfig proxy points the app's server URL at that port. Each step moves the main looper's
 * clock forward with idleFor so that a scheduled ping fires, then waits in real time until the
 * HTTP round trip has reached the server. tearDown resets the singleton scheduler and stops the
 * server, so no loop carries over into the next test.
 */
package com.ralrotia.eggplant.ping;

import static com.ralrotia.eggplant.mineTab.MineTestSupport.settle;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.ralrotia.account.AccountManager;
import com.ralrotia.account.AppConfig;
import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.eggplant.userRegister.UserRegistActivity;
import com.ralrotia.ui.button.UIButton;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import bellenor.FcgiPing;
import bellenor.FcgiPingComand;

// Runs under the app's own Application (ThisApplication), whose main handler the heartbeat uses.
// The pings go to a server of the test's own, which keeps them and answers with a set command.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // UIButton decodes its missing background ids, which only the real BitmapFactory answers
public class PingSchedulerTest {
    /**
     * The server's handler thread adds pings while the test thread reads them, so the list has to
     * be safe for that.
     */
    private final List<FcgiPing.FcgiPingReq> pings = new CopyOnWriteArrayList<>();
    /**
     * Volatile because a test sets it while the server thread reads it; the default answer tells
     * the client to do nothing.
     */
    private volatile FcgiPing.FcgiPingRsp answer = FcgiPing.FcgiPingRsp.newBuilder()
            .setCmdCode(FcgiPingComand.PingCommand.DO_NOTHING).build();
    /**
     * When true, the reply body is a single 0xFF byte, which the client cannot parse as a ping
     * answer.
     */
    private volatile boolean garbled;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which is then read back to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/fcgi/ping/postinfo", exchange -> {
            pings.add(FcgiPing.FcgiPingReq.parseFrom(exchange.getRequestBody().readAllBytes()));
            byte[] body = garbled ? new byte[]{(byte) 0xFF} : answer.toByteArray();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        // getServerUrl returns the local server, every other String method returns "QZ", and
        // everything else gets null.
        AccountManager.getInstance().setDeviceInfoProvider((AppConfig) Proxy.newProxyInstance(
                AppConfig.class.getClassLoader(), new Class<?>[]{AppConfig.class},
                (proxy, method, args) -> method.getName().equals("getServerUrl") ? url
                        : method.getReturnType() == String.class ? "QZ" : null));
    }

    @After
    public void tearDown() {
        // The scheduler is a process-wide singleton, so its loop has to be stopped before the next
        // test calls start.
        PingScheduler.getInstance().reset();
        server.stop(0);
    }

    /**
     * Moves the looper clock forward by millis so that any ping due by then fires, waits until the
     * server holds at least expectedPings, then lets the answer reach the looper. For example,
     * after(5000, 2) passes one 5000 ms interval and expects the second ping.
     */
    private void after(long millis, int expectedPings) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        waitFor(() -> pings.size() >= expectedPings);
        settle();
    }

    // IMPAY-20: the heartbeat goes at once, carries the room tag, and comes again at its interval.
    @Test
    public void heartbeatCarriesTheRoomTagAtItsInterval() {
        PingScheduler scheduler = PingScheduler.getInstance();
        scheduler.start();
        // The first ping goes as soon as start runs, with no clock advance.
        after(0, 1);
        List<PingSender.PingTag> tags = new ArrayList<>();
        tags.add(new PingSender.PingTag("1", "100123"));
        scheduler.setArgsList(tags).setIntervalMillis(5000);
        after(5000, 2);
        // Index 1 is the first ping sent after the tag list was set, so it is the first one to
        // carry the tag.
        assertEquals("1", pings.get(1).getDMTags(0).getScene());
        assertEquals("100123", pings.get(1).getDMTags(0).getDMTag());

        // a second start (a new main screen) does not start a second loop
        scheduler.start();
        // A second start is expected to send one ping at once (the third) without starting another
        // loop.
        after(0, 3);
        after(5000, 4);
        // The extra 100 ms and the settle give any ping from a second loop time to arrive; the
        // count has to stay at 4.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        settle();
        assertEquals(4, pings.size());
    }

    // IMPAY-20: an answer that does not parse still books the next heartbeat.
    @Test
    public void unreadableAnswerKeepsTheHeartbeat() {
        garbled = true;
        PingScheduler.getInstance().start();
        after(0, 1);
        // Three minutes of clock are expected to cover the scheduler's default interval, so the
        // second ping proves the loop was booked again after the garbled reply.
        after(3 * 60 * 1000, 2);
        assertEquals(2, pings.size());
    }

    @Test
    public void loginFailedAsksToSignInAgain() {
        answer = FcgiPing.FcgiPingRsp.newBuilder().setCmdCode(FcgiPingComand.PingCommand.LOGIN_FAILED)
                .setMsg("account is signed in elsewhere").build();
        UserInfo user = new UserInfo();
        user.userId = 42;
        // A signed-in user and a current activity are set first, so the failure has a user to
        // clear and an activity to show its dialog on.
        UserManager.getInstance().userInfo = user;
        AppContextHolder.setCurrentActivity(Robolectric.buildActivity(Activity.class).setup().get());
        PingScheduler.getInstance().start();
        after(0, 1);

        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog text is the msg field of the server's answer.
        assertEquals("account is signed in elsewhere", ((TextView) dialog.findViewById(R.id.room_dialog_confirm_content)).getText().toString());
        UIButton ok = dialog.findViewById(R.id.room_dialog_confirm_ok_btn);
        assertEquals("确定", ok.getText());
        ok.performClick();
        // Confirming clears the signed-in uid to 0 and starts the registration screen on a new,
        // cleared task.
        assertEquals(0, UserManager.getInstance().userInfo.userId);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UserRegistActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());

        // no heartbeat after a failed login
        after(3 * 60 * 1000, 1);
        // Three minutes later there is still only the first ping, so the failed login stopped the
        // loop.
        assertEquals(1, pings.size());
    }
}
