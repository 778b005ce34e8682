/*
 * Drives GiftPanel inside a Robolectric activity with the choreographer paused, so animations and
 * timers move only when advance steps the main looper clock. setUp offers a single gift to one
 * receiver with a balance of 2 and picks that gift. The callback records each panel event as a
 * string in events, so each test compares the exact order of sends, combo reports, balance
 * warnings, recharges and hiding. Sent and combo events carry the item's comboCount at the moment
 * of the call.
 */
package com.ralrotia.eggplant.room.gift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.model.RoomMember;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// The gift panel's combo: a small gift can be re-sent while the ring runs, and the run is told once.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GiftPanelTest {
    private GiftPanel panel;
    /**
     * Append-only log written by the callback below; tests compare the whole list, so an extra or
     * missing event fails them.
     */
    private final List<String> events = new ArrayList<>();
    private RoomMember her;

    @Before
    public void setUp() {
        AppContextHolder.setAppContext(RuntimeEnvironment.getApplication());
        // Written with commit, so the value is stored synchronously before GiftPanel is
        // constructed.
        RuntimeEnvironment.getApplication().getSharedPreferences("ROOM_STORE_KEY", Context.MODE_PRIVATE)
                .edit().putBoolean("SEND_GIFT_TIP", false).commit();
        // While frames are paused, frame callbacks run only as the looper clock moves, which puts
        // the combo timing under the test's control.
        ShadowChoreographer.setPaused(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        panel = new GiftPanel(activity);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(panel,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1200));
        panel.setCallback(new GiftPanel.GiftPanelCallback() {
            @Override
            public void onRecharge() {
                events.add("recharge");
            }

            @Override
            public void onGiftSent(RoomMember receiver, GiftItem item) {
                events.add("sent " + item.comboCount);
            }

            @Override
            public void onBalanceInsufficient() {
                events.add("poor");
            }

            @Override
            public void onComboFinished(RoomMember receiver, GiftItem item) {
                events.add("combo " + item.comboCount);
            }

            @Override
            public void onPanelHidden() {
                events.add("hidden");
            }
        });
        her = GiftEffectsTest.member(7, "她");
        GiftItem rose = GiftEffectsTest.gift(1, 1);
        panel.setGifts(her, new ArrayList<>(), null, Arrays.asList(rose));
        // Balance 2 pays for exactly two sends of this gift: after one send it reads 1, after two
        // it reads 0, and a third attempt is reported as "poor".
        panel.setBalance(2);
        // Lets the grid lay out its cells; without a layout pass, getChildAt(0) below has no view
        // to click.
        advance(50);
        GridView grid = panel.findViewById(R.id.layout_room_panel_gift_grid_view);
        // Picks the gift, so every test starts with it selected.
        grid.getChildAt(0).performClick();
    }

    /**
     * Steps the clock at most 16 ms at a time, about one frame, so each paused frame gets its
     * turn; advance(50) idles for 16, 16, 16 and then 2 ms.
     */
    private static void advance(long ms) {
        for (long left = ms; left > 0; left -= 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, left)));
        }
    }

    // RGIFT-18: send, then re-send through the combo button; the run is reported once with its count.
    @Test
    public void comboResendsThenReportsTheRunOnce() {
        assertSame(her, ((android.widget.Spinner) panel.findViewById(R.id.room_gift_panel_spinner)).getSelectedItem());
        // The first send reports comboCount 0 and lowers the balance from 2 to 1.
        panel.findViewById(R.id.room_gift_panel_send).performClick();
        assertEquals("余额:1", ((TextView) panel.findViewById(R.id.room_gift_panel_balance)).getText().toString());
        ComboButton combo = panel.findViewById(R.id.room_gift_panel_combo_btn);
        // Gives the combo button time to appear after the send.
        advance(200);
        assertEquals(View.VISIBLE, combo.getVisibility());
        // The re-send reports comboCount 1, and the panel reports itself hidden while the combo
        // still runs.
        combo.performClick();
        assertEquals(Arrays.asList("sent 0", "sent 1", "hidden"), events);
        // After 3.5 s with no further tap the run ends and is reported once, with the count of the
        // last re-send.
        advance(3500);
        assertEquals(Arrays.asList("sent 0", "sent 1", "hidden", "combo 1"), events);
        // The panel's visibility turns GONE only after some more frames.
        advance(200);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void comboBeyondTheBalanceStopsAndCountsOnlyWhatWasPaid() {
        panel.findViewById(R.id.room_gift_panel_send).performClick();
        advance(200);
        ComboButton combo = panel.findViewById(R.id.room_gift_panel_combo_btn);
        // The first tap spends the last unit of balance. The second finds the balance at 0, so the
        // run closes with count 1 before "poor" is reported, and no third send is recorded.
        combo.performClick();
        combo.performClick();
        assertEquals(Arrays.asList("sent 0", "sent 1", "hidden", "combo 1", "poor"), events);
        assertEquals("余额:0", ((TextView) panel.findViewById(R.id.room_gift_panel_balance)).getText().toString());
    }

    @Test
    public void unpickingTheGiftWhileTheComboWaitsStillReportsTheSentGift() {
        panel.findViewById(R.id.room_gift_panel_send).performClick();
        GridView grid = panel.findViewById(R.id.layout_room_panel_gift_grid_view);
        // Unpicking ends the waiting combo at once, without advancing the clock, and reports it
        // with the first send's count of 0.
        grid.getChildAt(0).performClick();
        assertEquals(Arrays.asList("sent 0", "combo 0"), events);
    }

    @Test
    public void sendWithoutAGiftOrReceiverDoesNothing() {
        GridView grid = panel.findViewById(R.id.layout_room_panel_gift_grid_view);
        grid.getChildAt(0).performClick(); // tapping the picked gift again unpicks it
        // With nothing picked, the send tap records no event.
        panel.findViewById(R.id.room_gift_panel_send).performClick();
        // A null receiver and a null gift list switch the loading label to its failure text.
        panel.setGifts(null, new ArrayList<>(), null, null);
        assertEquals("礼物加载失败", ((TextView) panel.findViewById(R.id.room_gif_panel_loading)).getText().toString());
        // Recharge still works and is the only recorded event; the send button stays visible.
        panel.findViewById(R.id.room_gift_panel_recharge).performClick();
        assertEquals(Arrays.asList("recharge"), events);
        assertTrue(panel.findViewById(R.id.room_gift_panel_send).getVisibility() == View.VISIBLE);
    }
}
