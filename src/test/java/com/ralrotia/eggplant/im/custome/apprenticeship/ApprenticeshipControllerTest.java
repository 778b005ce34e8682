/*
 * Drives ApprenticeshipController through the dialogs of an apprenticeship invite: ID entry,
 * confirmation and outcome, using backend accounts and a user logged in to IM. Each stage reuses
 * the static StandardDialog.mDialog, so a stage is recognised by a view id that only its layout
 * has. The invite is a local text MessageInfo whose custom int becomes 100 on success and stays 0
 * when refused. Buttons are pressed with touch events, and waits that depend on delayed posts use
 * advanceUntil so the main looper's clock moves.
 */
package com.ralrotia.eggplant.im.custome.apprenticeship;

import static com.ralrotia.eggplant.im.ImTestSupport.advanceUntil;
import static com.ralrotia.eggplant.im.ImTestSupport.login;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.newAccount;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.pointAtBackend;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.signIn;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.im.DMChatLayout;
import com.ralrotia.eggplant.im.IMManager;
import com.ralrotia.eggplant.im.MasterRecruitRequest;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.ui.loading.StandardDialog;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.qcloud.tim.uikit.modules.message.MessageInfo;
import com.tencent.qcloud.tim.uikit.modules.message.MessageInfoUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ApprenticeshipControllerTest {
    /**
     * master is the account whose ID must be typed; me is signed in and logged in to IM as the
     * apprentice.
     */
    private UserInfo master;
    private UserInfo me;
    private Activity activity;
    private MessageInfo invite;

    @Before
    public void setUp() throws Exception {
        pointAtBackend();
        master = newAccount("师傅", 1, "广东", "广州");
        me = newAccount("徒弟", 0, "广东", "深圳");
        signIn(me);
        // A plain Application is configured, so the app context and IM are set up here.
        AppContextHolder.setAppContext(RuntimeEnvironment.getApplication());
        IMManager.init(RuntimeEnvironment.getApplication(), 1400000001);
        login(me.userId);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Built locally and never sent; the tests read only its custom int.
        invite = MessageInfoUtil.buildTextMessage("拜师邀请");
        StandardDialog.hideDialog(); // one left by an earlier test
    }

    private void openInvite(DMChatLayout chat) {
        // The chat layout may be null, as it is in the error and refusal tests.
        new ApprenticeshipController(master.userId, invite, activity, chat).handleMessage();
        waitFor(() -> dialogShows(R.id.input_id));
    }

    /**
     * All three conditions are needed: a dialog from an earlier stage may still be set or showing,
     * and only the view id tells which layout it holds.
     */
    private static boolean dialogShows(int viewId) {
        return StandardDialog.mDialog != null && StandardDialog.mDialog.isShowing()
                && StandardDialog.mDialog.findViewById(viewId) != null;
    }

    private static View inDialog(int viewId) {
        return StandardDialog.mDialog.findViewById(viewId);
    }

    private static void typeAndConfirm(String id) {
        ((EditText) inDialog(R.id.input_id)).setText(id);
        confirm();
    }

    /** The dialog's buttons answer a touch that goes down and up. */
    private static void confirm() {
        View button = StandardDialog.mDialog.confirm;
        // A down and then an up at the same point make a click; each MotionEvent.obtain call takes
        // down time, event time, action, x, y and meta state.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    // IMPAY-07: typing the master's ID and confirming makes the user the apprentice and tells the master.
    @Test
    public void acceptedInviteMarksTheMessageAndTellsTheMaster() {
        DMChatLayout chat = new DMChatLayout(activity);
        openInvite(chat);
        // The dialog names the master passed as the controller's first argument.
        assertEquals("ID:" + master.userId, ((TextView) inDialog(R.id.user_id)).getText().toString());
        typeAndConfirm(String.valueOf(master.userId));
        // Checking the typed ID involves posts that may be delayed, so the looper clock is
        // advanced rather than only waited on.
        advanceUntil(() -> dialogShows(R.id.ship_check_tip));
        assertEquals("确认拜师傅为师吗？", ((TextView) inDialog(R.id.ship_check_tip)).getText().toString());
        assertEquals("徒弟(ID:" + me.userId + ")", ((TextView) inDialog(R.id.apprentice_info)).getText().toString());
        confirm();

        // 100 marks the invite as accepted.
        advanceUntil(() -> invite.getCustomInt() == 100);
        assertEquals("恭喜你拜师成功！", ((TextView) inDialog(R.id.query_dialog_message)).getText().toString());
        assertEquals("ID:" + master.userId, ((TextView) inDialog(R.id.user_id)).getText().toString());
        // The note to the master is sent in the C2C conversation with the master's id and read
        // back as that conversation's last message.
        advanceUntil(() -> TIMManager.getInstance().getConversation(TIMConversationType.C2C, String.valueOf(master.userId)).getLastMsg() != null);
        TIMMessage told = TIMManager.getInstance().getConversation(TIMConversationType.C2C, String.valueOf(master.userId)).getLastMsg();
        assertEquals("恭喜你拜师成功！你已经成为师傅(ID:" + master.userId + ")的徒弟！", ((TIMTextElem) told.getElement(0)).getText());
    }

    @Test
    public void anotherOrNonNumericIdShowsTheErrorTipAndKeepsTheDialog() {
        openInvite(null);
        // Typing one's own ID is refused like any ID other than the master's.
        typeAndConfirm(String.valueOf(me.userId));
        // Checked right after the click, so the tip is shown synchronously.
        assertEquals(View.VISIBLE, inDialog(R.id.id_error_tip).getVisibility());
        // Non-numeric input gets the same tip.
        typeAndConfirm("师傅");
        assertEquals(View.VISIBLE, inDialog(R.id.id_error_tip).getVisibility());
        assertEquals(true, StandardDialog.mDialog.isShowing());
    }

    @Test
    public void aSecondMasterIsRefused() {
        UserInfo first = newAccountUnchecked("老师傅");
        AtomicReference<String> done = new AtomicReference<>();
        // Makes first the master of me directly through the backend request, so me already has a
        // master before the dialog flow starts.
        MasterRecruitRequest.recruitApprentice(first.userId, me.userId, new MasterRecruitRequest.MasterRecruitCallback() {
            @Override
            public void onError(int code, String msg) {
                done.set("error " + code);
            }

            @Override
            public void onSuccess(long masterId, long apprenticeId) {
                done.set(masterId + "/" + apprenticeId);
            }
        });
        waitFor(() -> done.get() != null);
        // The callback reports the master and apprentice ids, joined here as
        // masterId/apprenticeId.
        assertEquals(first.userId + "/" + me.userId, done.get());

        openInvite(null);
        typeAndConfirm(String.valueOf(master.userId));
        advanceUntil(() -> dialogShows(R.id.ship_check_tip));
        confirm();
        // The wait also checks the message text, because the same message view may show other
        // outcomes.
        advanceUntil(() -> dialogShows(R.id.query_dialog_message)
                && ((TextView) inDialog(R.id.query_dialog_message)).getText().toString().equals("你已经有师傅了，不能再次拜师"));
        // The request was refused, so the invite stays unmarked at 0.
        assertEquals(0, invite.getCustomInt());
    }

    /**
     * Turns newAccount's checked exception into an AssertionError, so it can be called from a test
     * method that declares no throws.
     */
    private static UserInfo newAccountUnchecked(String name) {
        try {
            return newAccount(name, 1, "广东", "广州");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
