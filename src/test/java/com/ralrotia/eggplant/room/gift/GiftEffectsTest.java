/*
 * Robolectric tests for what gifts do in a room: GiftBatcher merging repeated sends into one
 * request, GiftPresentQueue laying out "sender 送给 receiver ×N" banners in two slots with a waiting
 * queue, and GiftPAGView playing an effect downloaded as a zip. Time moves only when advance steps
 * the paused main looper in 16 ms frames. The banner tests also pause the Choreographer, so
 * animation frames follow that same clock. The effect test serves its pack from a local HttpServer
 * and polls with real sleeps, because the download happens off the looper.
 */
package com.ralrotia.eggplant.room.gift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.model.RoomMember;
import com.ralrotia.eggplant.model.UserInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

// What a sent or received gift does in the room: batching, banners and the full-screen effect.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GiftEffectsTest {

    @Before
    public void setUp() {
        // Each test runs with a fresh Application, so the holder is reset to it.
        AppContextHolder.setAppContext(RuntimeEnvironment.getApplication());
    }

    /** Frames wait for the clock, so the banners' animations take their real length. */
    private static Activity bannerHost() {
        ShadowChoreographer.setPaused(true);
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Moves the clock frame by frame, so animators see every step. */
    static void advance(long ms) {
        // Example: advance(50) idles for 16, 16, 16 and then 2 ms, so a task due at any
        // millisecond is reached in the step that covers it.
        for (long left = ms; left > 0; left -= 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, left)));
        }
    }

    static RoomMember member(long uid, String nick) {
        UserInfo info = new UserInfo();
        info.userId = uid;
        info.nickName = nick;
        // Every member gets role 2; only the id and nickname differ.
        return new RoomMember(2, info);
    }

    static GiftItem gift(long id, long price) {
        GiftItem gift = new GiftItem();
        gift.giftId = id;
        gift.name = "gift" + id;
        gift.price = price;
        return gift;
    }

    // RGIFT-19: repeated sends of one gift to one person within the window go out as one request.
    @Test
    public void repeatedSendsAreMergedIntoOneBatch() {
        List<String> batches = new ArrayList<>();
        // Each flush is recorded as "uid:giftIdxcount", so both the grouping and the merged count
        // are visible.
        GiftBatcher batcher = new GiftBatcher((user, gift, count) -> batches.add(user.uid + ":" + gift.giftId + "x" + count));
        RoomMember her = member(7, "她");
        RoomMember him = member(8, "他");
        GiftItem rose = gift(1, 10);
        batcher.sendGift(her, rose);
        batcher.sendGift(her, rose);
        batcher.sendGift(her, rose);
        batcher.sendGift(him, rose);
        // At 499 ms nothing has gone out; at 500 ms both groups flush, in the order of their first
        // sends: 7:1x3, then 8:1x1.
        advance(499);
        assertTrue(batches.isEmpty());
        advance(1);
        assertEquals(Arrays.asList("7:1x3", "8:1x1"), batches);

        // a send after the window starts a new batch
        batcher.sendGift(her, rose);
        advance(500);
        assertEquals("7:1x1", batches.get(2));
    }

    @Test
    public void comboSendsWaitTheLongerWindow() {
        List<Integer> counts = new ArrayList<>();
        GiftBatcher batcher = new GiftBatcher((user, gift, count) -> counts.add(count));
        GiftItem combo = gift(2, 1);
        // A comboCount stretches the window: nothing has gone out by 600 ms, but by 1000 ms the
        // two sends leave as one batch of 2.
        combo.comboCount = 3;
        batcher.sendGift(member(7, "她"), combo);
        batcher.sendGift(member(7, "她"), combo);
        advance(600);
        assertTrue(counts.isEmpty());
        advance(400);
        assertEquals(Arrays.asList(2), counts);
    }

    // RGIFT-20: banners "A 送给 B ×N" use two slots; a third present waits and merges repeats.
    @Test
    public void bannersShowInTwoSlotsAndQueueTheRest() {
        Activity activity = bannerHost();
        ViewGroup content = activity.findViewById(android.R.id.content);
        GiftPresentQueue queue = new GiftPresentQueue(activity, 600);
        List<String> events = new ArrayList<>();
        RoomMember b = member(2, "B");
        queue.enqueue(member(1, "A"), b, gift(1, 10), true, listener("A", events));
        queue.enqueue(member(3, "C"), b, gift(1, 10), false, listener("C", events));
        queue.enqueue(member(4, "D"), b, gift(1, 10), false, listener("D", events));
        // This send from D to B with the same gift is merged into D's waiting entry, so the D2
        // listener never starts.
        queue.enqueue(member(4, "D"), b, gift(1, 10), false, listener("D2", events));
        // After 100 ms only A and C hold slots, each showing a count of 1, and D is still waiting.
        advance(100);
        List<GiftPresentView> banners = banners(content);
        assertEquals(2, banners.size());
        assertEquals("送给B", text(banners.get(0), R.id.room_gift_present_view_txt_content));
        assertEquals("A", text(banners.get(0), R.id.room_gift_present_view_txt_name));
        assertEquals("1", text(banners.get(0), R.id.room_gift_present_view_num_layout_num));
        assertEquals(Arrays.asList("A start", "C start"), events);

        // the first slot to free up plays D once, counting its two sends
        advance(5000);
        assertTrue(events.toString(), events.contains("A end"));
        assertTrue(events.toString(), events.contains("D start"));
        assertFalse(events.contains("D2 start"));
        // Another 5 s lets D's banner finish too, after which no banner remains in the content
        // view.
        advance(5000);
        assertTrue(events.toString(), events.contains("D end"));
        assertTrue(banners(content).isEmpty());
    }

    @Test
    public void repeatOfTheShowingPresentCountsOnInPlace() {
        Activity activity = bannerHost();
        ViewGroup content = activity.findViewById(android.R.id.content);
        GiftPresentQueue queue = new GiftPresentQueue(activity, 600);
        RoomMember a = member(1, "A");
        RoomMember b = member(2, "B");
        GiftItem rose = gift(1, 10);
        queue.enqueue(a, b, rose, true, null);
        advance(700);
        GiftItem again = gift(1, 10);
        again.comboCount = 2;
        // The repeat joins the banner already showing instead of opening a second one; after 3 s
        // its count reads 4.
        queue.enqueue(a, b, again, false, null);
        advance(3000);
        List<GiftPresentView> banners = banners(content);
        assertEquals(1, banners.size());
        assertEquals("4", text(banners.get(0), R.id.room_gift_present_view_num_layout_num));
    }

    @Test
    public void aNewFirstPresentCountsFromItsOwnStart() {
        Activity activity = bannerHost();
        ViewGroup content = activity.findViewById(android.R.id.content);
        GiftPresentQueue queue = new GiftPresentQueue(activity, 600);
        RoomMember a = member(1, "A");
        RoomMember b = member(2, "B");
        queue.enqueue(a, b, gift(1, 10), true, null);
        advance(700);
        queue.enqueue(a, b, gift(1, 10), false, null);
        advance(5000);
        // A different gift sent as a first present opens a new banner, and its repeat brings the
        // count to 2 rather than carrying on from gift 1's total.
        queue.enqueue(a, b, gift(2, 10), true, null);
        advance(700);
        queue.enqueue(a, b, gift(2, 10), false, null);
        advance(1000);
        assertEquals("2", text(banners(content).get(0), R.id.room_gift_present_view_num_layout_num));
    }

    /**
     * Records each callback as "who start", "who cancel" or "who end", so the tests can check both
     * which banner played and in what order.
     */
    private static GiftPresent.PresentListener listener(String who, List<String> events) {
        return new GiftPresent.PresentListener() {
            @Override
            public void onStart() {
                events.add(who + " start");
            }

            @Override
            public void onCancel() {
                events.add(who + " cancel");
            }

            @Override
            public void onEnd() {
                events.add(who + " end");
            }
        };
    }

    /**
     * Banners are added as direct children of the activity's content view; any other child there
     * is skipped.
     */
    private static List<GiftPresentView> banners(ViewGroup content) {
        List<GiftPresentView> found = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof GiftPresentView) {
                found.add((GiftPresentView) content.getChildAt(i));
            }
        }
        return found;
    }

    private static String text(View banner, int id) {
        return ((TextView) banner.findViewById(id)).getText().toString();
    }

    // RGIFT-21: a big gift's pack is fetched, its animation plays full screen and the view hides after.
    @Test
    public void pagEffectPlaysThenHides() throws Exception {
        // Bound to a local port for this test alone and stopped in finally even when an assert
        // fails.
        HttpServer server = packServer();
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            GiftPAGView view = new GiftPAGView(activity);
            // Starts hidden, so the visibility recorded at the animation's start shows that
            // playGift made the view visible before playing.
            view.setVisibility(View.GONE);
            List<Boolean> started = new ArrayList<>();
            view.addListener(new org.libpag.PAGView.PAGViewListener() {
                @Override
                public void onAnimationStart(org.libpag.PAGView pagView) {
                    started.add(pagView.getVisibility() == View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(org.libpag.PAGView pagView) {
                }

                @Override
                public void onAnimationCancel(org.libpag.PAGView pagView) {
                }

                @Override
                public void onAnimationRepeat(org.libpag.PAGView pagView) {
                }
            });
            GiftItem big = gift(9, 1314);
            big.resType = 2;
            big.resUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/gift9.zip";
            view.playGift(big);
            // The download runs on real time, so the test polls up to 400 × 10 ms ≈ 4 s, draining
            // the looper each round for posted callbacks.
            for (int i = 0; i < 400 && started.isEmpty(); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(Arrays.asList(true), started);
            // One more drain lets the end of playback run; after it the view is hidden again and
            // no longer playing.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.GONE, view.getVisibility());
            assertFalse(view.isPlaying());
        } finally {
            server.stop(0);
        }
    }

    private static HttpServer packServer() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // A single three-byte entry inside a folder named after the gift.
            zip.putNextEntry(new ZipEntry("gift9/effect.pag"));
            zip.write(new byte[]{'P', 'A', 'G'});
            zip.closeEntry();
        }
        byte[] pack = bytes.toByteArray();
        // Port 0 lets the system pick a free port, which the test reads back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every path gets the same zip with its exact length, so the download URL's file name
            // is never checked.
            exchange.sendResponseHeaders(200, pack.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(pack);
            }
            exchange.close();
        });
        server.start();
        return server;
    }
}
