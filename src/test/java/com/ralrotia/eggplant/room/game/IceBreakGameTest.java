/*
 * Exercises the ice-break game with Robolectric: the wheel panel inside a plain activity, the game
 * message packet, the task manager that loads tasks from a backend, and the task card dialog.
 * Panel tests pause the choreographer and step the main looper in 16 ms slices, so the wheel's
 * three-second spin runs its real course. The sector on top is then read back from the view's
 * rotation. Callbacks are recorded as strings and compared in order.
 */
package com.ralrotia.eggplant.room.game;

import static com.ralrotia.eggplant.mineTab.MineTestSupport.pointAtBackend;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.waitFor;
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
import com.ralrotia.ui.button.UIButton;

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

// The ice-break game: its panel and wheel, its task data and the task card.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IceBreakGameTest {
    private Activity activity;

    @Before
    public void setUp() {
        // Set before any view or manager is created, since they may reach the app context through
        // this holder.
        AppContextHolder.setAppContext(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void advance(long ms) {
        // Steps in 16 ms slices, about one frame each, and the last slice is shorter. For example,
        // 20 ms becomes 16 + 4 and 3100 ms becomes 193 slices of 16 plus one of 12.
        for (long left = ms; left > 0; left -= 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, left)));
        }
    }

    /** The sector under the pointer at the top of the wheel. */
    private static int sectorOnTop(View wheel) {
        // Six sectors of 60° each, so the rotation is rounded to whole sectors.
        int turned = Math.round(wheel.getRotation() / 60f);
        // Java's % keeps the sign, hence the +6 and the second %6. For example, rotation -60 gives
        // turned -1 and sector 1; rotation 120 gives turned 2 and (-2 + 6) % 6 = 4; rotation -420
        // gives 7 % 6 = 1.
        return ((-turned) % 6 + 6) % 6;
    }

    /**
     * Builds a panel, fills the content view with it at a height of 1000 px, and logs every
     * callback into events.
     */
    private GamePanelView panel(List<String> events) {
        // frames wait for the clock, so the wheel turns for its real 3 s
        ShadowChoreographer.setPaused(true);
        GamePanelView panel = new GamePanelView(activity);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(panel,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1000));
        panel.setCallback(new GamePanelView.GamePanelCallback() {
            @Override
            public void onSelect(int index, String value) {
                events.add(index + " " + value);
            }

            @Override
            public void onStart() {
                events.add("start");
            }

            @Override
            public void onTimeout() {
                events.add("timeout");
            }
        });
        // Lets the first layout and frames run, so the views exist before the test reads them.
        advance(20);
        return panel;
    }

    // RGIFT-23: start is pressed once, then the wheel stops on the drawn slot and reports its label.
    @Test
    public void wheelStopsOnTheDrawnSlot() {
        List<String> events = new ArrayList<>();
        GamePanelView panel = panel(events);
        // The panel's own countdown starts at 15.
        assertEquals("15", ((TextView) panel.findViewById(R.id.game_left_timer)).getText().toString());
        UIButton start = panel.findViewById(R.id.play_game_start_btn);
        start.performClick();
        assertEquals(3, start.getState());

        // The drawn slot must be set before startLottery, which spins to it.
        panel.setLotteryResultIndex(1);
        panel.startLottery();
        // Starting the lottery counts both players as ready and changes the left player's status
        // text.
        assertTrue(panel.isBothReady());
        assertEquals("已自动开始", ((TextView) panel.findViewById(R.id.game_gg_state_view)).getText().toString());
        // 3100 ms covers the 3 s spin with a margin.
        advance(3100);
        // onStart fires once, then onSelect reports the drawn index with that slot's label.
        assertEquals(Arrays.asList("start", "1 快问快答"), events);
        View wheel = panel.findViewById(R.id.lottery_rotate_view);
        assertEquals(1, sectorOnTop(wheel));
    }

    @Test
    public void everySlotAndASecondSpinLandWhereDrawn() {
        List<String> events = new ArrayList<>();
        GamePanelView panel = panel(events);
        // Stopped so the 15 s timer cannot fire a timeout during the six spins, which take 6 × 3.1
        // s = 18.6 s.
        panel.stopCountdown();
        EMLotteryView wheel = panel.findViewById(R.id.lottery_rotate_view);
        for (int index = 0; index < 6; index++) {
            // Each spin starts from where the previous one stopped, so every pass after the first
            // also checks a repeated spin.
            wheel.spinTo(index);
            advance(3100);
            assertEquals("slot " + index, index, sectorOnTop(wheel));
        }
    }

    @Test
    public void playersReadyByHandOrByTimeout() {
        GamePanelView panel = panel(new ArrayList<>());
        panel.stopCountdown();
        assertFalse(panel.isBothReady());
        // One side being ready is not enough for isBothReady.
        panel.setGGState(GamePanelView.PlayerState.Ready);
        assertFalse(panel.isBothReady());
        // Fills in the other side as AutoReady, leaves the left side's Ready as it was, and hides
        // the right timer.
        panel.autoReadyIfPreparing();
        assertTrue(panel.isBothReady());
        assertEquals(GamePanelView.PlayerState.Ready, panel.ggState);
        assertEquals(GamePanelView.PlayerState.AutoReady, panel.mmState);
        assertEquals(View.GONE, panel.findViewById(R.id.game_right_timer).getVisibility());
    }

    // RGIFT-24: a game packet survives the trip through the room's message text.
    @Test
    public void gamePacketRoundTrips() {
        // The two arguments become type and userRole.
        GameMessage sent = new GameMessage(1, 2);
        sent.lotteryIndex = 4;
        sent.gameInfo = "{\"song\":\"x\"}";
        String packet = sent.toPacketString();
        assertTrue(packet.startsWith("##"));
        // The receiving constructor takes the body after the two-character "##" prefix.
        GameMessage got = new GameMessage(packet.substring(2));
        assertEquals(1, got.type);
        assertEquals(2, got.userRole);
        assertEquals(4, got.lotteryIndex);
        assertEquals(sent.gameInfo, got.gameInfo);
        // An object with type 3 is expected to come back with type -1.
        assertEquals(-1, new GameMessage("{\"type\":3}").type);
    }

    // RGIFT-25: the three tasks come from the server, map onto the wheel, and travel as JSON.
    @Test
    public void tasksComeFromServerAndTravelAsJson() throws Exception {
        // The fetch below needs the backend set up by this shared helper.
        pointAtBackend();
        GameInfoManager manager = new GameInfoManager();
        // Before anything is loaded, the manager serializes to an empty string.
        assertEquals("", manager.toJsonString());
        // The fetch is asynchronous, so waitFor polls until the select question has arrived.
        manager.fetchInvestigations();
        waitFor(() -> manager.getSelectQuestion() != null);
        // Task indices follow the wheel slots: slots 3 and 0 are songs, 1 is a question and 5 is a
        // select question.
        assertEquals(InteractiveTask.QuestionType.SONG, manager.getTask(3).getType());
        assertEquals(InteractiveTask.QuestionType.QUESTION, manager.getTask(1).getType());
        assertEquals(InteractiveTask.QuestionType.SELECT_QUESTION, manager.getTask(5).getType());
        assertEquals("陈奕迅", manager.getTask(0).getChoice("原唱"));

        GameInfoManager other = new GameInfoManager();
        // A fresh manager rebuilt from the first one's JSON should yield the same tasks.
        other.fromJsonString(manager.toJsonString());
        InteractiveTask song = other.getTask(0);
        assertEquals(manager.getSong().getTitle(), song.getTitle());
        assertEquals(manager.getSong().getPrompt(), song.getPrompt());
        assertEquals(2, other.getTask(2).getChoices().size());

        // The draw must fall inside the wheel's items, from 0 to length - 1.
        int drawn = manager.drawRandomIndex();
        assertTrue(drawn >= 0 && drawn < manager.getLotteryItems().length);
    }

    @Test
    public void missingTaskFallsBackToADefaultSong() {
        // A manager that has never fetched still answers, with a default song task.
        InteractiveTask task = new GameInfoManager().getTask(1);
        assertEquals(InteractiveTask.QuestionType.SONG, task.getType());
        assertEquals("《十年》", task.getTitle());
        // A choice key the task lacks gives an empty string, not null.
        assertEquals("", task.getChoice("翻唱"));
        // a broken packet leaves the tasks as they were
        GameInfoManager manager = new GameInfoManager();
        // An empty song field is rejected and nothing is loaded, so the manager still serializes
        // to an empty string.
        manager.fromJsonString("{\"song\":\"\"}");
        assertEquals("", manager.toJsonString());
    }

    private GameDialog card(InteractiveTask task, List<String> events) {
        // The callback supplies the answerer's name by side: the left name when left is true,
        // otherwise the right one.
        GameDialog dialog = new GameDialog(activity, task);
        dialog.show(new GameDialog.GameDialogCallback() {
            @Override
            public void onClose() {
                events.add("close");
            }

            @Override
            public String getAnswerText(boolean left) {
                return left ? "阿强" : "小美";
            }
        });
        return dialog;
    }

    // RGIFT-26: the task card shows the prompt, the question and who answers; close reports back.
    @Test
    public void taskCardShowsSongAndWhoSings() {
        List<String> events = new ArrayList<>();
        // A song task (type 0) with whoAnswer 1. Its choices are a nested JSON string, escaped
        // twice.
        InteractiveTask song = new InteractiveTask("{\"id\":\"6\",\"question\":\"《十年》\",\"choiceJsonStr\":\"{\\\"原唱\\\":\\\"陈奕迅\\\"}\",\"whoAnswer\":1,\"type\":0}");
        GameDialog dialog = card(song, events);
        assertEquals("互动任务：请女嘉宾为男嘉宾唱一首歌", text(dialog, R.id.game_title_text_view));
        assertEquals("《十年》", text(dialog, R.id.game_answer_text_view));
        assertEquals("陈奕迅", text(dialog, R.id.game_item_content1));
        // whoAnswer 1 picks the right-hand name, so the dialog asked getAnswerText with left
        // false.
        assertEquals("小美", text(dialog, R.id.game_item_content2));
        // Closing both reports onClose and dismisses the dialog.
        dialog.findViewById(R.id.game_dialog_close).performClick();
        assertEquals(Arrays.asList("close"), events);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void taskCardListsOptionsOfAQuickQuestion() {
        // A quick question (type 2) with only options A and B.
        InteractiveTask quick = new InteractiveTask("{\"id\":\"8\",\"question\":\"周末你更喜欢？\",\"choiceJsonStr\":\"{\\\"A\\\":\\\"宅在家\\\",\\\"B\\\":\\\"出去玩\\\"}\",\"whoAnswer\":0,\"type\":2}");
        GameDialog dialog = card(quick, new ArrayList<>());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.game_select_answer_view).getVisibility());
        assertEquals("A：", text(dialog, R.id.game_item_select_a));
        assertEquals("出去玩", text(dialog, R.id.game_item_answer_b));
        // With no third option, the C row is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.game_item_answer_c).getVisibility());
        dialog.dismiss();
    }

    private static String text(GameDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
