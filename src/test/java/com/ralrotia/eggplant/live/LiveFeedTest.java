/*
 * Exercises the Live tab's room feed. RoomListView loads rooms from the backend, reports a tapped
 * room to its callback, and drops a room named by a "ROOM_NOT_EXIST" local broadcast.
 * ExposeDetector reports each position once as new and once again after a long look. Loading the
 * feed posts the feed_loaded and feed_live_room_impression events. setUp adds a BootConfig
 * listener that appends every event name to a list, which the tests poll with waitFor.
 */
package com.ralrotia.eggplant.live;

import static com.ralrotia.eggplant.mineTab.MineTestSupport.newAccount;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.openRoom;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.pointAtBackend;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralrotia.boot.config.BootConfig;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.model.RoomItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

// The Live tab's room feed.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // UIButton decodes its background ids, which only the real BitmapFactory answers
public class LiveFeedTest {
    /**
     * A CopyOnWriteArrayList can be read by the polling test while the listener appends to it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        pointAtBackend();
        // A new listener is added in each setUp, appending every event name so the tests can wait
        // for a given one.
        BootConfig.getInstance().addListener(events::add);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Makes a RoomListView the content view of the plain activity; the tests then wait for its
     * rooms and events to arrive.
     */
    private RoomListView showFeed() {
        RoomListView list = new RoomListView(activity);
        activity.setContentView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return list;
    }

    // APP-09: the feed lists the open rooms, a tap hands on the room, and a room that is gone is removed.
    @Test
    public void feedListsRoomsAndOpensTheTappedOne() throws Exception {
        // Opens one room so the feed has at least one entry; nanoTime % 10000 gives a suffix from
        // 0 to 9999 so that names differ between runs.
        openRoom(newAccount("红娘" + System.nanoTime() % 10000, 1, "广东", "深圳"));
        RoomListView list = showFeed();
        AtomicReference<RoomItem> tapped = new AtomicReference<>();
        // Only the item is kept, and it is read right after the click, so the callback is expected
        // to run during performClick.
        list.setCallback((root, item, position) -> tapped.set(item));
        waitFor(() -> events.contains("feed_loaded") && list.getRoomCount() > 0);
        // Saved so that removal of exactly one room can be checked after the broadcast.
        int count = list.getRoomCount();

        // child 0 is the banner, the rooms follow
        RecyclerView recycler = list.findViewById(R.id.layout_live_room_recycler_view);
        recycler.getChildAt(1).performClick();
        assertTrue(tapped.get().roomId > 0);
        assertTrue(tapped.get().ownerInfo.userId > 0);

        // Names the tapped room's id under "roomID"; the feed is then expected to hold one room
        // fewer, for example 3 becoming 2.
        Intent gone = new Intent("ROOM_NOT_EXIST").putExtra("roomID", tapped.get().roomId);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(gone);
        waitFor(() -> list.getRoomCount() == count - 1);
    }

    // APP-13: rooms that show are reported once as seen, and again after a long look.
    @Test
    public void exposureIsReportedOncePerPosition() throws Exception {
        // The detector gets a bare RecyclerView with no adapter, since the tests pass visible
        // ranges straight to its collect methods.
        RecyclerView recycler = new RecyclerView(activity);
        Map<Object, Long> longLooks = new HashMap<>();
        List<Integer> seen = new ArrayList<>();
        ExposeDetector detector = new ExposeDetector(recycler, new ExposeDetector.ExposeListener() {
            @Override
            public void onTopReached() {
            }

            @Override
            public void onExposed(List<Integer> positions) {
                seen.addAll(positions);
            }

            @Override
            public void onLongExposed(Map<Object, Long> items) {
                longLooks.putAll(items);
            }
        });
        // Ranges are inclusive: 0 to 2 yields 0, 1 and 2, and the next range 1 to 3 yields only 3,
        // because 1 and 2 were already reported.
        assertEquals(Arrays.asList(0, 1, 2), detector.collectNewPositions(0, 2));
        assertEquals(Arrays.asList(3), detector.collectNewPositions(1, 3));

        // This call starts timing positions 0 to 3; none has been in view long enough yet, so
        // nothing is returned.
        assertTrue(detector.collectLongExposures(0, 3).isEmpty());
        Thread.sleep(1250);
        // 0 and 1 are still in view, 2 and 3 went away after the threshold: all four count once
        Map<Object, Long> result = detector.collectLongExposures(0, 1);
        // Each value is a time in milliseconds; after 1250 ms of sleep, position 0 is expected to
        // report at least 1200.
        assertEquals(4, result.size());
        assertTrue(result.get(0) >= 1200);
        // All four were just reported, so the same range yields nothing more.
        assertTrue(detector.collectLongExposures(0, 3).isEmpty());
        // After reset, position 0 counts as new again.
        detector.reset();
        assertEquals(Arrays.asList(0), detector.collectNewPositions(0, 0));
    }

    // APP-13: loading the feed reports what was loaded and the rooms in view.
    @Test
    public void loadedFeedReportsImpressions() throws Exception {
        // Two rooms are opened before the feed is shown so that a load has rooms to report.
        openRoom(newAccount("红娘" + System.nanoTime() % 10000, 1, "北京", "北京"));
        openRoom(newAccount("红娘" + System.nanoTime() % 10000, 1, "北京", "北京"));
        showFeed();
        waitFor(() -> events.contains("feed_loaded"));
        waitFor(() -> events.contains("feed_live_room_impression"));
    }
}
