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
import com.ralrotia.eggplant.model.RoomMember;
import com.ralrotia.eggplant.model.UserInfo;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// The room's dialogs on their own: the shared stack and the boxes that need no server.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // UIButton decodes its missing background ids, which only the real BitmapFactory answers
public class RoomDialogsTest {
    private Activity activity;
    private final List<UIDialog> shown = new ArrayList<>();

    @Before
    public void setUp() {
        AppContextHolder.setAppContext(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // DialogManager lives for the whole process: leave no dialog on its stack
        for (UIDialog dialog : shown) {
            dialog.dismiss();
        }
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static RoomMember member(long uid, int role, String nick) {
        UserInfo info = new UserInfo();
        info.userId = uid;
        info.nickName = nick;
        RoomMember m = new RoomMember(role, info);
        m.uid = uid;
        return m;
    }

    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    private <T extends UIDialog> T track(T dialog) {
        shown.add(dialog);
        return dialog;
    }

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
        ConfirmDialog first = track(new ConfirmDialog(activity, "first"));
        first.show(null);
        ConfirmDialog second = track(new ConfirmDialog(activity, "second"));
        second.show(null);
        assertTrue(second.isShowing());
        assertFalse(first.isShowing());

        second.dismiss();
        assertFalse(second.isShowing());
        idle();
        assertTrue(first.isShowing());
    }

    @Test
    public void dialogOfFinishingActivityIsNotShown() {
        activity.finish();
        ConfirmDialog dialog = track(new ConfirmDialog(activity, "late"));
        dialog.show(null);
        assertFalse(dialog.isShowing());
    }

    // RGIFT-03: title, content and two buttons; a button closes the box and answers once.
    @Test
    public void confirmBoxAnswersItsButtons() {
        Confirm answer = new Confirm();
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
        assertEquals(1, answer.cancelled);
    }

    // RGIFT-04: the OK label counts down and the box confirms by itself; cancelling stops the count.
    @Test
    public void timedConfirmConfirmsByItself() throws Exception {
        Confirm auto = new Confirm();
        ConfirmTimedDialog timed = track(new ConfirmTimedDialog(activity, "红娘已经下麦了，是否离开房间？", null, "确定"));
        timed.setTimerCount(0).show(auto);
        assertEquals("确定（0）", ((UIButton) timed.findViewById(R.id.room_dialog_confirm_ok_btn)).getText());

        Confirm stopped = new Confirm();
        ConfirmTimedDialog cancelled = track(new ConfirmTimedDialog(activity, "t", "取消", "确定"));
        cancelled.setTimerCount(0).show(stopped);
        cancelled.findViewById(R.id.room_dialog_confirm_cancel_btn).performClick();

        for (int i = 0; i < 60 && auto.confirmed == 0; i++) {
            Thread.sleep(50);
            idle();
        }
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
        box.setChecked(true);
        dialog.findViewById(R.id.room_dialog_confirm_with_check_ok_btn).performClick();
        assertTrue(got[0]);
        assertTrue(got[1]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void confirmWithCheckWithoutCheckTitleHidesTheBox() {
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
        idle();
        RecyclerView list = dialog.findViewById(R.id.room_dialog_at_recycle_view);
        assertEquals(2, list.getChildCount());
        assertEquals("小柒", ((TextView) list.getChildAt(1).findViewById(R.id.room_dialog_at_name)).getText().toString());
        list.getChildAt(1).performClick();
        assertSame(b, picked[0]);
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
        assertEquals(3, list.getChildCount());
        UIButton rowButton = list.getChildAt(1).findViewById(R.id.room_stage_list_invite_button);
        rowButton.performClick();
        assertEquals(Arrays.asList(b), invited);
        assertEquals(3, rowButton.getState());

        // the sheet's own button sits below the list (the rows hold buttons of the same id)
        ViewGroup sheet = (ViewGroup) list.getParent();
        View inviteAll = sheet.getChildAt(sheet.getChildCount() - 1);
        assertEquals(R.id.room_stage_list_invite_button, inviteAll.getId());
        inviteAll.performClick();
        assertFalse(dialog.isShowing());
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
        assertNotNull(view[0]);
        tap(dialog.findViewById(R.id.room_dialog_live_preview_check));
        dialog.findViewById(R.id.room_dialog_live_preview_ok).performClick();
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
        assertEquals(8, list.getAdapter().getItemCount());
        View first = list.getChildAt(0);
        assertEquals("roomId", ((TextView) first.findViewById(R.id.room_dialog_debug_title)).getText().toString());
        assertEquals("77", ((TextView) first.findViewById(R.id.room_dialog_debug_content)).getText().toString());
        // without a room there is nothing to list
        assertEquals(0, countRows(null, owner));
    }

    private int countRows(ChatRoom room, RoomMember user) {
        RoomDebugDialog empty = track(new RoomDebugDialog(activity, room, user));
        empty.show();
        idle();
        return ((RecyclerView) empty.findViewById(R.id.room_dialog_debug_recycler_view)).getAdapter().getItemCount();
    }
}
