/*
 * Robolectric tests that build the room's dialogs against a real Activity, show them with
 * recording callbacks, and then find views by id, click or tap them and assert on text, visibility
 * and which callbacks ran. A dialog a test constructs goes through track, and one fetched with
 * ShadowDialog.getLatestDialog is added to shown by hand, so that tearDown dismisses it and drains
 * the main looper. The main looper is paused, so posted work runs only when a test calls idle or
 * idleFor. Timers and background work run on real time, so those tests sleep and poll, either
 * inline or through waitUntil.
 */
package com.ralrotia.eggplant.room.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.model.ChatRoom;
import com.ralrotia.eggplant.model.RoomItem;
import com.ralrotia.eggplant.model.RoomMember;
import com.ralrotia.eggplant.model.RoomStats;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.room.core.RoomHelper;
import com.ralrotia.eggplant.room.wxguide.WxGuideManager;
import com.ralrotia.ui.button.UIButton;
import com.tencent.rtmp.ui.TXCloudVideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// The room's dialogs on their own: the shared stack and the boxes that need no server.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // UIButton decodes its missing background ids, which only the real BitmapFactory answers
public class RoomDialogsTest {
    /**
     * A fresh Activity for each test, brought through create, start and resume by setup() so
     * dialogs have a live window to attach to.
     */
    private Activity activity;
    /**
     * Every dialog a test opened, in the order opened; tearDown walks this list, so a dialog
     * missing from it stays up into later tests.
     */
    private final List<UIDialog> shown = new ArrayList<>();

    @Before
    public void setUp() {
        // Set before the activity is built so code that reads the holder while building or showing
        // a dialog gets this test's Application.
        AppContextHolder.setAppContext(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // DialogManager lives for the whole process: leave no dialog on its stack
        for (UIDialog dialog : shown) {
            // Dismisses every dialog a test opened, including ones the test already closed itself.
            dialog.dismiss();
        }
        // Dismissing can post work, such as bringing back the dialog underneath, and that work
        // must run before the next test starts.
        idle();
    }

    static void idle() {
        // Runs every task already due on the paused main looper without moving its clock, so
        // delayed tasks stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The id is written both to the UserInfo and to the member's own uid; the role goes straight
     * to the RoomMember constructor.
     */
    static RoomMember member(long uid, int role, String nick) {
        UserInfo info = new UserInfo();
        info.userId = uid;
        info.nickName = nick;
        RoomMember m = new RoomMember(role, info);
        m.uid = uid;
        return m;
    }

    /**
     * Sends only an ACTION_DOWN at (1,1), with no ACTION_UP, so only a view that acts on the press
     * itself will react, unlike performClick.
     */
    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    /**
     * Returns its argument so a test can register and keep a dialog in one expression.
     */
    private <T extends UIDialog> T track(T dialog) {
        shown.add(dialog);
        return dialog;
    }

    /**
     * Counts each answer rather than flagging it, so a test can check that a button answered
     * exactly once and that the other answer never fired.
     */
    static class Confirm implements ConfirmDialog.ConfirmCallback {
        int confirmed;
        int cancelled;

        @Override
        public void onCancel() {
            cancelled++;
        }

        @Override
        public void onConfirm() {
            confirmed++;
        }
    }

    // RGIFT-01: a new dialog hides the one below it, which comes back once the top one closes.
    @Test
    public void dialogsStackOneAtATime() {
        // A null callback is allowed; these dialogs are only checked for visibility.
        ConfirmDialog first = track(new ConfirmDialog(activity, "first"));
        first.show(null);
        ConfirmDialog second = track(new ConfirmDialog(activity, "second"));
        second.show(null);
        assertTrue(second.isShowing());
        assertFalse(first.isShowing());

        // Dismissing the top dialog hides it at once, but the one below comes back only after
        // idle, so restoring it is posted rather than done inline.
        second.dismiss();
        assertFalse(second.isShowing());
        idle();
        assertTrue(first.isShowing());
    }

    @Test
    public void dialogOfFinishingActivityIsNotShown() {
        // The activity is finished before the dialog is even made, so show must check the
        // activity's state at show time.
        activity.finish();
        ConfirmDialog dialog = track(new ConfirmDialog(activity, "late"));
        dialog.show(null);
        assertFalse(dialog.isShowing());
    }

    // RGIFT-03: title, content and two buttons; a button closes the box and answers once.
    @Test
    public void confirmBoxAnswersItsButtons() {
        Confirm answer = new Confirm();
        // The last label lands on the OK button, as the assert on ok below shows.
        ConfirmDialog dialog = track(new ConfirmDialog(activity, "余额不足", "请充值", "知道了", "充值"));
        dialog.show(answer);
        assertEquals("余额不足", ((TextView) dialog.findViewById(R.id.room_dialog_confirm_title)).getText().toString());
        assertEquals("请充值", ((TextView) dialog.findViewById(R.id.room_dialog_confirm_content)).getText().toString());
        UIButton ok = dialog.findViewById(R.id.room_dialog_confirm_ok_btn);
        assertEquals("充值", ok.getText());
        ok.performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, answer.confirmed);
        assertEquals(0, answer.cancelled);
    }

    @Test
    public void confirmBoxHidesWhatIsNotGiven() {
        Confirm answer = new Confirm();
        // A null content and only one button label leave both the content view and the cancel
        // button GONE.
        ConfirmDialog dialog = track(new ConfirmDialog(activity, "被踢出房间", null, "确定"));
        dialog.show(answer);
        assertEquals(View.GONE, dialog.findViewById(R.id.room_dialog_confirm_cancel_btn).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.room_dialog_confirm_content).getVisibility());
        // the one-title box keeps both default buttons
        ConfirmDialog plain = track(new ConfirmDialog(activity, "t"));
        plain.show(answer);
        UIButton cancel = plain.findViewById(R.id.room_dialog_confirm_cancel_btn);
        assertEquals("取消", cancel.getText());
        cancel.performClick();
        // Shares the Confirm from the first box; only the cancel count is checked here.
        assertEquals(1, answer.cancelled);
    }

    // RGIFT-04: the OK label counts down and the box confirms by itself; cancelling stops the count.
    @Test
    public void timedConfirmConfirmsByItself() throws Exception {
        Confirm auto = new Confirm();
        ConfirmTimedDialog timed = track(new ConfirmTimedDialog(activity, "红娘已经下麦了，是否离开房间？", null, "确定"));
        // setTimerCount returns the dialog itself; with a count of 0 the OK label becomes the
        // label followed by the count in full-width parentheses.
        timed.setTimerCount(0).show(auto);
        assertEquals("确定（0）", ((UIButton) timed.findViewById(R.id.room_dialog_confirm_ok_btn)).getText());

        Confirm stopped = new Confirm();
        ConfirmTimedDialog cancelled = track(new ConfirmTimedDialog(activity, "t", "取消", "确定"));
        cancelled.setTimerCount(0).show(stopped);
        // Cancels straight after showing, before the timer can fire, so the timer must be stopped
        // by the click itself.
        cancelled.findViewById(R.id.room_dialog_confirm_cancel_btn).performClick();

        // The countdown runs on real time, so the test polls up to 60 × 50 ms = 3 s and drains the
        // looper each round for the timer's posts.
        for (int i = 0; i < 60 && auto.confirmed == 0; i++) {
            Thread.sleep(50);
            idle();
        }
        // The extra 300 ms gives any late tick time to land, so stopped.confirmed still being 0
        // shows that the cancel really stopped the count.
        Thread.sleep(300);
        idle();
        assertEquals(1, auto.confirmed);
        assertFalse(timed.isShowing());
        assertEquals(0, stopped.confirmed);
        assertEquals(1, stopped.cancelled);
    }

    // RGIFT-05: the "don't remind me" box hands its ticked state to onConfirm.
    @Test
    public void confirmWithCheckPassesTheTick() {
        // Array slots so the anonymous callback can write them: got[0] proves onConfirm ran, and
        // got[1] holds the flag it passed.
        boolean[] got = {false, false};
        ConfirmWithCheckDialog dialog = track(new ConfirmWithCheckDialog(activity, "确定发起破冰游戏吗？", "以后不用再提醒我了！", "算了", "确定"));
        dialog.show(new ConfirmWithCheckDialog.ConfirmWithCheckCallback() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm(boolean isCheck) {
                got[0] = true;
                got[1] = isCheck;
            }
        });
        CheckBox box = dialog.findViewById(R.id.room_dialog_confirm_with_check_checkbox);
        assertEquals("以后不用再提醒我了！", box.getText().toString());
        // Ticked before OK, so the second assertTrue proves that the box's current state, not a
        // default, reaches onConfirm.
        box.setChecked(true);
        dialog.findViewById(R.id.room_dialog_confirm_with_check_ok_btn).performClick();
        assertTrue(got[0]);
        assertTrue(got[1]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void confirmWithCheckWithoutCheckTitleHidesTheBox() {
        // With no check title and no cancel label, both the checkbox and the cancel button end up
        // GONE.
        ConfirmWithCheckDialog dialog = track(new ConfirmWithCheckDialog(activity, "t", null, null, "确定"));
        dialog.show(null);
        assertEquals(View.GONE, dialog.findViewById(R.id.room_dialog_confirm_with_check_checkbox).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.room_dialog_confirm_with_check_cancel_btn).getVisibility());
    }

    // RGIFT-09: the @ picker lists the members and reports the one tapped, staying open.
    @Test
    public void atPickerReportsTheTappedMember() {
        RoomMember a = member(11, 0, "阿木");
        RoomMember b = member(12, 0, "小柒");
        AtDialog dialog = track(new AtDialog(activity, 300, 300));
        RoomMember[] picked = {null};
        dialog.show(Arrays.asList(a, b), 0, 0, user -> picked[0] = user);
        // The RecyclerView creates its rows only during layout, which runs when the looper is
        // drained.
        idle();
        RecyclerView list = dialog.findViewById(R.id.room_dialog_at_recycle_view);
        assertEquals(2, list.getChildCount());
        assertEquals("小柒", ((TextView) list.getChildAt(1).findViewById(R.id.room_dialog_at_name)).getText().toString());
        list.getChildAt(1).performClick();
        assertSame(b, picked[0]);
        // Unlike the confirm boxes, a pick leaves the picker open.
        assertTrue(dialog.isShowing());
    }

    // RGIFT-11: each member can be invited once; "invite all" sends only those not yet invited.
    @Test
    public void inviteListInvitesOneByOneOrAll() {
        RoomMember a = member(21, 0, "甲");
        RoomMember b = member(22, 0, "乙");
        RoomMember c = member(23, 0, "丙");
        InviteListDialog dialog = track(new InviteListDialog(activity, Arrays.asList(a, b, c)));
        List<RoomMember> invited = new ArrayList<>();
        List<List<RoomMember>> all = new ArrayList<>();
        dialog.setCallback(new InviteListDialog.InviteCallback() {
            @Override
            public void onReportClick() {
            }

            @Override
            public void onUserItemClick(RoomMember user) {
            }

            @Override
            public void onInviteConfirm(List<RoomMember> userList) {
                all.add(new ArrayList<>(userList));
            }

            @Override
            public void onUserInvite(RoomMember user) {
                invited.add(user);
            }
        });
        dialog.show();
        idle();
        RecyclerView list = dialog.findViewById(R.id.room_stage_list_view);
        // All three members are laid out as rows.
        assertEquals(3, list.getChildCount());
        UIButton rowButton = list.getChildAt(1).findViewById(R.id.room_stage_list_invite_button);
        rowButton.performClick();
        assertEquals(Arrays.asList(b), invited);
        // The row's button moves to state 3 after its own invite, and that member is then left out
        // of the invite-all batch below.
        assertEquals(3, rowButton.getState());

        // the sheet's own button sits below the list (the rows hold buttons of the same id)
        ViewGroup sheet = (ViewGroup) list.getParent();
        // Found by position, not by id, because findViewById would return the first row's button,
        // which has the same id.
        View inviteAll = sheet.getChildAt(sheet.getChildCount() - 1);
        assertEquals(R.id.room_stage_list_invite_button, inviteAll.getId());
        inviteAll.performClick();
        assertFalse(dialog.isShowing());
        // One batch holding a and c: b was already invited on its own, and the batch keeps the
        // list order.
        assertEquals(Arrays.asList(Arrays.asList(a, c)), all);
    }

    // RGIFT-14: the preview hands its video view out, reports the beauty toggle and OK, and ignores Back.
    @Test
    public void livePreviewReportsViewToggleAndOk() {
        List<String> events = new ArrayList<>();
        TXCloudVideoView[] view = {null};
        LivePreviewDialog dialog = track(new LivePreviewDialog(activity));
        dialog.show(new LivePreviewDialog.PreviewCallback() {
            @Override
            public void onPreviewReady(TXCloudVideoView videoView, boolean isFollow) {
                view[0] = videoView;
                events.add("ready " + isFollow);
            }

            @Override
            public void onCheckChanged(boolean isFollow) {
                events.add("beauty " + isFollow);
            }

            @Override
            public void onOk(boolean isFollow) {
                events.add("ok " + isFollow);
            }
        });
        // onPreviewReady fires during show with isFollow false, handing out the video view before
        // any input.
        assertNotNull(view[0]);
        // A press alone flips the check to true, and it is reported as "beauty true"; the OK click
        // then carries the same value.
        tap(dialog.findViewById(R.id.room_dialog_live_preview_check));
        dialog.findViewById(R.id.room_dialog_live_preview_ok).performClick();
        // Back is swallowed: the dialog stays up and adds no event, so the list below holds
        // exactly three entries in order.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        assertEquals(Arrays.asList("ready false", "beauty true", "ok true"), events);
    }

    // RGIFT-17: the hidden debug box lists the room and its people.
    @Test
    public void debugInfoListsRoomAndPeople() {
        RoomMember owner = member(1, 1, "红娘");
        ChatRoom room = new ChatRoom(owner);
        room.roomId = 77;
        room.groupId = "g77";
        RoomDebugDialog dialog = track(new RoomDebugDialog(activity, room, member(5, 0, "我")));
        dialog.show();
        idle();
        RecyclerView list = dialog.findViewById(R.id.room_dialog_debug_recycler_view);
        // A room with an owner, plus a current user, gives eight rows; the first row is roomId
        // with its value, 77.
        assertEquals(8, list.getAdapter().getItemCount());
        View first = list.getChildAt(0);
        assertEquals("roomId", ((TextView) first.findViewById(R.id.room_dialog_debug_title)).getText().toString());
        assertEquals("77", ((TextView) first.findViewById(R.id.room_dialog_debug_content)).getText().toString());
        // without a room there is nothing to list
        assertEquals(0, countRows(null, owner));
    }

    /**
     * Opens another tracked debug dialog for the given room and user, and reports how many rows
     * its adapter holds after layout.
     */
    private int countRows(ChatRoom room, RoomMember user) {
        RoomDebugDialog empty = track(new RoomDebugDialog(activity, room, user));
        empty.show();
        idle();
        return ((RecyclerView) empty.findViewById(R.id.room_dialog_debug_recycler_view)).getAdapter().getItemCount();
    }

    private static String text(android.app.Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Reads the text of the latest toast's custom layout; it fails with a NullPointerException if
     * no toast has been shown since the last reset.
     */
    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_content_text)).getText().toString();
    }

    /**
     * Polls up to 400 × 20 ms ≈ 8 s of real time, draining the main looper each round so results
     * posted from other threads get delivered, then fails with "timed out".
     */
    private static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    // RGIFT-02: a short toast with the message, its icon chosen by type.
    @Test
    public void toastShowsMessageWithItsIcon() {
        // The ERROR type picks the error drawable, which is checked through the resource id it was
        // created from.
        new ToastMessage(activity, "关注失败, 请重试", ToastMessage.ToastType.ERROR).show();
        assertEquals("关注失败, 请重试", toast());
        assertEquals(R.drawable.toast_content_error, shadowOf(((android.widget.ImageView) ShadowToast.getLatestToast().getView()
                .findViewById(R.id.toast_content_image)).getDrawable()).getCreatedFromResId());
        // The two-argument form takes a default type; only its message is checked.
        new ToastMessage(activity, "已复制到剪贴板").show();
        assertEquals("已复制到剪贴板", toast());
    }

    // RGIFT-12: the mic list splits guests by side; pushing an applicant up asks first.
    @Test
    public void micListSplitsSidesAndPushesAfterAsking() {
        // Role and gender are set per member; only the single role-4 member of gender 0 counts as
        // an applicant on the first page.
        RoomMember seatedMan = member(31, 2, "男嘉宾");
        seatedMan.userInfo.gender = 0;
        RoomMember applicantMan = member(32, 4, "申请男");
        applicantMan.userInfo.gender = 0;
        RoomMember applicantWoman = member(33, 4, "申请女");
        applicantWoman.userInfo.gender = 1;
        RoomMember viewer = member(34, 0, "观众");
        viewer.userInfo.gender = 1;
        List<String> done = new ArrayList<>();
        LiveListDialog dialog = track(new LiveListDialog(activity));
        dialog.show(Arrays.asList(seatedMan, applicantMan, applicantWoman, viewer), new LiveListDialog.LiveListCallback() {
            @Override
            public void onUserPullDown(RoomMember user) {
                done.add("down " + user.userInfo.nickName);
            }

            @Override
            public void onUserPushUp(RoomMember user) {
                done.add("up " + user.userInfo.nickName);
            }
        });
        idle();
        android.support.v4.view.ViewPager pager = dialog.findViewById(R.id.room_dialog_live_list_viewpager);
        View gg = pager.getChildAt(0);
        assertEquals("男嘉宾", ((TextView) gg.findViewById(R.id.room_dialog_live_list_panel_info_name)).getText().toString());
        // The count is per side: two members have role 4, but this page shows one.
        assertEquals("申请列表（1人）", ((TextView) gg.findViewById(R.id.room_dialog_live_list_panel_tip)).getText().toString());
        View mm = pager.getChildAt(1);
        assertEquals("暂无女嘉宾", ((TextView) mm.findViewById(R.id.room_dialog_live_list_panel_info_name)).getText().toString());
        // No one is seated on the second page, so it shows the placeholder name and hides the
        // pull-down button.
        assertEquals(View.GONE, mm.findViewById(R.id.room_dialog_live_list_push_down_btn).getVisibility());

        RecyclerView applicants = gg.findViewById(R.id.room_dialog_live_list_panel_recycler_view);
        // Applicant rows reuse the invite-row layout, so the button is found by the same id as in
        // the invite list.
        UIButton up = applicants.getChildAt(0).findViewById(R.id.room_stage_list_invite_button);
        assertEquals("抱上麦", up.getText());
        // The push does not call back at once: it opens a ConfirmDialog, and onUserPushUp fires
        // only after OK is clicked there.
        up.performClick();
        ConfirmDialog ask = (ConfirmDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("你确定要把嘉宾抱上麦吗？", text(ask, R.id.room_dialog_confirm_title));
        ask.findViewById(R.id.room_dialog_confirm_ok_btn).performClick();
        assertEquals(Arrays.asList("up 申请男"), done);
        // Confirming the push also closes the mic list.
        assertFalse(dialog.isShowing());
    }

    // RGIFT-13: the feed's invitation names the matchmaker; "ignore" closes it and is reported.
    @Test
    public void invitationNamesTheMatchmaker() {
        List<String> events = new ArrayList<>();
        // Collects every event name that BootConfig reports, so the order of the impression and
        // deny events can be checked.
        com.ralrotia.boot.config.BootConfig.getInstance().addListener(events::add);
        RoomItem item = new RoomItem(901);
        item.roomName = "周末相亲";
        item.ownerInfo = member(41, 1, "小丽").userInfo;
        RoomHelper.getInstance().showInvitePrompt(activity, item);
        LiveInviteDialog dialog = (LiveInviteDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        shown.add(dialog);
        assertEquals("红娘小丽邀请你来相亲", text(dialog, R.id.live_invite_title));
        assertEquals("小丽", text(dialog, R.id.live_invite_user_text));
        // With only an owner given, the second user slot is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.live_invite_user2).getVisibility());
        UIButton ignore = dialog.findViewById(R.id.live_invite_button_left);
        assertEquals("忽略", ignore.getText());
        ignore.performClick();
        assertFalse(dialog.isShowing());
        // The impression is reported when the prompt shows, and the deny when ignore is clicked.
        assertEquals(Arrays.asList("invite_prompt_impression", "invite_prompt_deny"), events);
    }

    // RGIFT-15: the session card shows the numbers and saves itself as a picture.
    @Test
    public void sessionResultShowsNumbersAndSaves() throws Exception {
        // The field names do not match what the card shows: count feeds the first row, kind the
        // second, score the duration and updateTime the earnings.
        RoomStats stats = new RoomStats();
        stats.count = 3;
        stats.kind = 2;
        stats.score = 125;
        stats.updateTime = 1234;
        LiveResultDialog.Builder builder = new LiveResultDialog.Builder();
        builder.data = stats;
        LiveResultDialog dialog = track(builder.create(activity));
        dialog.show();
        idle();
        assertEquals("3人", text(dialog, R.id.live_result_dialog_table_gg_count));
        assertEquals("2人", text(dialog, R.id.live_result_dialog_table_mm_count));
        // 125 is read as minutes: 125 = 2 × 60 + 5, giving "2时5分", while 1234 is shown divided by
        // 100 as "12.34元".
        assertEquals("2时5分", text(dialog, R.id.live_result_dialog_table_duration));
        assertEquals("12.34元", text(dialog, R.id.live_result_dialog_table_earns));
        // Cleared so waitUntil waits for the save's toast and not one left from earlier.
        ShadowToast.reset();
        dialog.findViewById(R.id.live_result_dialog_save_photo).performClick();
        // Saving finishes asynchronously, so the test polls for its toast instead of draining the
        // looper once.
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("保存图片成功", toast());
        dialog.findViewById(R.id.live_result_dialog_ok_btn).performClick();
        assertFalse(dialog.isShowing());
    }

    // RGIFT-16: leaving a room shows the WeChat-group guide once; its button copies the id.
    @Test
    public void wxGuideShowsOnceAndCopiesTheId() throws Exception {
        com.ralrotia.eggplant.mineTab.MineTestSupport.pointAtBackend();
        // The setting holds a wxid field and a picture URL field; the id shown and copied below
        // comes from the wxid field.
        backend.Backend.get().records.putSetting("root.qz.wxguide", "wxid:eggplant_club wximageurl:http://127.0.0.1/qr.png");
        com.ralrotia.config.ConfigCenter.getInstance().addFetcher(new com.ralrotia.eggplant.common.TconfFetcher());
        AppContextHolder.setCurrentActivity(activity);
        WxGuideManager guide = new WxGuideManager();
        // The real-time sleep, the idle and settle give background loading time to finish before
        // the guide is asked for.
        Thread.sleep(500);
        idle();
        com.ralrotia.eggplant.mineTab.MineTestSupport.settle();
        guide.showGuideDialog();
        // The guide appears only after a delay, so the looper clock is moved forward 600 ms rather
        // than just drained.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        WxGroupGuideDialog dialog = (WxGroupGuideDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        shown.add(dialog);
        assertEquals("eggplant_club", text(dialog, R.id.dialog_tips_wx_id));
        dialog.findViewById(R.id.room_dialog_ok_btn).performClick();
        assertFalse(dialog.isShowing());
        android.content.ClipboardManager clip = (android.content.ClipboardManager) activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("eggplant_club", clip.getPrimaryClip().getItemAt(0).getText().toString());
        // Copying also shows a toast, with the same text as the default toast checked earlier.
        assertEquals("已复制到剪贴板", toast());

        // once shown, a later exit shows nothing
        WxGuideManager later = new WxGuideManager();
        later.showGuideDialog();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(700));
        // The latest dialog is still the first one, so the second manager shows nothing even after
        // 700 ms.
        assertSame(dialog, org.robolectric.shadows.ShadowDialog.getLatestDialog());
    }

    // Tapping "save" before the group picture has loaded leaves the guide open.
    @Test
    public void wxGuideSaveBeforeThePictureLoadsKeepsItOpen() {
        WxGroupGuideDialog dialog = track(new WxGroupGuideDialog(activity, "eggplant_club", ""));
        dialog.show();
        idle();
        dialog.findViewById(R.id.room_dialog_save_image_label).performClick();
        // Drains anything the save tap posted before checking that the guide is still up.
        idle();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void memberListGivesTheHostRemoveButtonsButNotForHerself() {
        // The current user is the host, so her own row hides the remove button while the guest's
        // row shows it.
        com.ralrotia.eggplant.session.UserManager.getInstance().userId = 51;
        RoomMember host = member(51, 1, "红娘");
        RoomMember guest = member(52, 0, "观众");
        RoomMember[] removed = {null};
        RoomUserListDialog dialog = track(new RoomUserListDialog(activity, Arrays.asList(host, guest), true, new RoomUserListDialog.Callback() {
            @Override
            public void onUserClick(RoomMember member) {
            }

            @Override
            public void onRemoveUser(RoomMember member) {
                removed[0] = member;
            }
        }));
        dialog.show();
        idle();
        RecyclerView rows = dialog.findViewById(R.id.room_dialog_userlist_recycler_view);
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.room_dialog_user_remove_btn).getVisibility());
        View remove = rows.getChildAt(1).findViewById(R.id.room_dialog_user_remove_btn);
        assertEquals(View.VISIBLE, remove.getVisibility());
        remove.performClick();
        assertSame(guest, removed[0]);
        // A removal is reported through onRemoveUser and also closes the list.
        assertFalse(dialog.isShowing());
    }
}
