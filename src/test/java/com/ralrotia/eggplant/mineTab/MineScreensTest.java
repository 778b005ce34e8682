/*
 * Drives the older Mine screens in Robolectric against the Backend chosen by pointAtBackend. Each
 * test clicks views and picker or confirm dialogs, then checks one of three things: local state in
 * UserManager or DebugSettings, the next Intent started, or what the server returns. The helpers
 * relationWith, myHomePage and myBlackList turn callback APIs into blocking reads: each stores the
 * value in an AtomicReference and calls waitFor until it is non-null, and their failure callbacks
 * throw AssertionError. Static state such as the AppContextHolder current activity, UserManager,
 * JsApiHandler.faceCheckCallback and DebugTools flags carries from one step to the next, so tests
 * set it before the action that reads it.
 */
package com.ralrotia.eggplant.mineTab;

import static com.ralrotia.eggplant.mineTab.MineTestSupport.newAccount;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.pointAtBackend;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.signIn;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jeremyliao.liveeventbus.LiveEventBus;
import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.blacklist.BlacklistManager;
import com.ralrotia.eggplant.jsapi.WebBrowserActivity;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.recruit.RecruitActivity;
import com.ralrotia.eggplant.relation.FollowApi;
import com.ralrotia.eggplant.relation.RelationManager;
import com.ralrotia.eggplant.security.peach.PeachActivity;
import com.ralrotia.eggplant.security.peach.PeachInfo;
import com.ralrotia.eggplant.service.BlackListService;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.ui.button.UIButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import backend.Backend;
import bellenor.FcgiPeach;
import bellenor.FcgiUserprofile;
import bellenor.MvpImpeachEnum;

// MINE-03, 04, 06, 08 to 16: the older editors, home page, task pages, black list and
// report, on the backend stand-in.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // UIButton decodes its missing background ids, which only the real BitmapFactory answers with null
public class MineScreensTest {
    /**
     * The account signed in by setUp and the owner of every edit, home page and black list checked
     * here; it is created again for each test.
     */
    private UserInfo me;
    /**
     * A second account that is never signed in; its userId is the target that gets followed,
     * blocked and reported.
     */
    private UserInfo other;

    @Before
    public void setUp() throws Exception {
        pointAtBackend();
        MineTestSupport.resetRelations();
        me = newAccount("我", 0, "广东", "深圳");
        other = newAccount("她", 1, "广东", "广州");
        // Only me is signed in, so every request made by the screens below is made as me.
        signIn(me);
    }

    /**
     * Looks the view up under root and returns its text as a String; it fails with a
     * ClassCastException if the id is not a TextView and a NullPointerException if the id is
     * absent.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Goes through the decor view so that an id anywhere in the activity's window can be found.
     */
    private static String text(android.app.Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * Blocks until RelationManager reports how me relates to uid, so assertions read the relation
     * after the screen's own request has finished.
     */
    private static RelationManager.RelationType relationWith(long uid) {
        AtomicReference<RelationManager.RelationType> type = new AtomicReference<>();
        RelationManager.getInstance().fetchRelation(uid, new FollowApi.RelationCallback() {
            @Override
            public void onRelation(RelationManager.RelationType relation) {
                type.set(relation);
            }

            @Override
            public void onError(int code, String message) {
                throw new AssertionError(message);
            }
        });
        // The wait ends only on a non-null type, so an onRelation(null) would leave the test
        // waiting.
        waitFor(() -> type.get() != null);
        return type.get();
    }

    /**
     * Reads me's own home page back from the server, with me as both the viewer and the target, so
     * tests can check what was stored remotely rather than the local copy.
     */
    private FcgiUserprofile.FcgiQZGetUserHomePageRsp myHomePage() {
        AtomicReference<FcgiUserprofile.FcgiQZGetUserHomePageRsp> page = new AtomicReference<>();
        UserInfoService.fetchHomePage(me, me.userId, new UserInfoService.HomePageCallback() {
            @Override
            public void onFailure(String msg) {
                throw new AssertionError(msg);
            }

            @Override
            public void onSuccess(FcgiUserprofile.FcgiQZGetUserHomePageRsp rsp) {
                page.set(rsp);
            }
        });
        waitFor(() -> page.get() != null);
        return page.get();
    }

    private List<Long> myBlackList() {
        AtomicReference<List<Long>> list = new AtomicReference<>();
        BlackListService.getBlackList(me.userId, new BlackListService.IdsCallback() {
            @Override
            public void onSuccess(List<Long> uids) {
                list.set(uids);
            }

            @Override
            public void onFailure(String errorInfo) {
                throw new AssertionError(errorInfo);
            }
        });
        waitFor(() -> list.get() != null);
        return list.get();
    }

    // MINE-03: each pick is kept at once; leaving the screen sends them
    @Test
    public void olderConditionEditorSendsThePicksOnStop() {
        // Starts with no stored condition, so the value checked below can only come from the
        // picker.
        UserManager.getInstance().updateCondition(null);
        ActivityController<FriendConditionActivity> controller = Robolectric.buildActivity(FriendConditionActivity.class).setup().visible();
        RecyclerView rows = controller.get().findViewById(R.id.recycler_view);
        // The editor lays out four rows, and row 3 is the income row; MineTabTest reads its title.
        waitFor(() -> rows.getChildCount() == 4);
        rows.getChildAt(3).performClick();
        // Confirming without scrolling takes the picker's starting option, which the next
        // assertion shows is 2000, and it is already in UserManager before the screen stops.
        ShadowDialog.getLatestDialog().findViewById(R.id.data_picker_complete).performClick();
        assertEquals(2000, UserManager.getInstance().getCondition().incomeExp);
        waitFor(() -> "2000".equals(text(rows.getChildAt(3), R.id.item_subtitle)));
        // Pausing and then stopping the activity is the exit that the test expects to trigger the
        // send.
        controller.pause().stop();
        // Each poll calls myHomePage again, and that call itself blocks, so the server is re-read
        // until the stop-time upload lands.
        waitFor(() -> myHomePage().getConditions().getIncomeExp() == 2000);
    }

    // MINE-04: nothing changed saves at once; a changed height is uploaded, merged and saved
    @Test
    public void micProfileDialogUploadsTheChangedHeight() {
        // All four fields are filled before the dialog opens, so the first Next click has nothing
        // changed to upload.
        UserManager.getInstance().userInfo.height = 170;
        UserManager.getInstance().userInfo.income = "8000-10000";
        UserManager.getInstance().userInfo.homeProvince = "湖南";
        UserManager.getInstance().userInfo.homeCity = "长沙";
        Activity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AppContextHolder.setCurrentActivity(activity);
        AtomicReference<String> result = new AtomicReference<>();
        UserInfoEditDialog.EditCallback callback = new UserInfoEditDialog.EditCallback() {
            @Override
            public void onSaved() {
                result.set("saved");
            }

            @Override
            public void onCancelled() {
                result.set("cancelled");
            }
        };
        UserInfoEditDialog dialog = new UserInfoEditDialog(activity, callback);
        dialog.show();
        dialog.findViewById(R.id.user_info_edit_next).performClick();
        // This is asserted right after the click with no wait, so the unchanged path must call
        // onSaved synchronously.
        assertEquals("saved", result.get());
        assertFalse(dialog.isShowing());

        // Clears the first round's result so that a saved result below can only come from the
        // second dialog.
        result.set(null);
        dialog = new UserInfoEditDialog(activity, callback);
        dialog.show();
        RecyclerView rows = dialog.findViewById(R.id.user_info_recycler_view);
        // The dialog shows three rows, and row 0 opens the height picker.
        waitFor(() -> rows.getChildCount() == 3);
        rows.getChildAt(0).performClick();
        // the height picker starts at 165
        ShadowDialog.getLatestDialog().findViewById(R.id.data_picker_complete).performClick();
        dialog.findViewById(R.id.user_info_edit_next).performClick();
        // The changed path waits, because onSaved comes only after the upload.
        waitFor(() -> "saved".equals(result.get()));
        assertEquals(165, UserManager.getInstance().userInfo.height);
        // The height is checked both in the local userInfo and in the server copy, covering both
        // the merge and the save.
        assertEquals(165, myHomePage().getDetailInfo().getHeight());
        assertFalse(dialog.isShowing());
    }

    // MINE-06: follow from the home page, then unfollow from its menu
    @Test
    public void homePageFollowsAndUnfollows() {
        // The page reads the profile to show from the userID extra, so this opens other's page
        // rather than me's own.
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("userID", other.userId);
        MyHomePageActivity activity = Robolectric.buildActivity(MyHomePageActivity.class, intent).setup().visible().get();
        AppContextHolder.setCurrentActivity(activity);
        UIButton bottom = activity.findViewById(R.id.homepage_bottom_button);
        // The button text is polled, since it reads 关注 only after the page has loaded; after the
        // click it changes to 发私信.
        waitFor(() -> "关注".equals(bottom.getText()));
        assertEquals("她", text(activity, R.id.homepage_user_nickname));
        bottom.performClick();
        waitFor(() -> "发私信".equals(bottom.getText()));
        assertEquals(RelationManager.RelationType.FOLLOWING, relationWith(other.userId));

        // A second instance is built after the follow, so its own load starts from the FOLLOWING
        // relation.
        MyHomePageActivity again = Robolectric.buildActivity(MyHomePageActivity.class, intent).setup().visible().get();
        View menu = again.findViewById(R.id.homepage_menu);
        // The menu is polled rather than asserted, since it turns VISIBLE only after the page has
        // loaded.
        waitFor(() -> menu.getVisibility() == View.VISIBLE);
        menu.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bottom_button).performClick();
        UIButton againBottom = again.findViewById(R.id.homepage_bottom_button);
        waitFor(() -> "关注".equals(againBottom.getText()));
        // relationWith reads the relation fresh, which confirms the unfollow reached the relation
        // store and is not only shown on the button.
        assertEquals(RelationManager.RelationType.NONE, relationWith(other.userId));
    }

    // MINE-10: the apprentice entry needs an avatar; it opens the master page for this user
    @Test
    public void taskCenterOpensTheMasterPage() {
        // Built before iconUrl is set, so the apprentice entry must be GONE.
        TaskCenterActivity plain = Robolectric.buildActivity(TaskCenterActivity.class).setup().get();
        assertEquals(View.GONE, plain.findViewById(R.id.master_task_view).getVisibility());
        // Only instances built after this assignment see the avatar; the first instance is not
        // checked again.
        UserManager.getInstance().userInfo.iconUrl = "http://127.0.0.1/face.jpg";
        TaskCenterActivity activity = Robolectric.buildActivity(TaskCenterActivity.class).setup().get();
        AppContextHolder.setCurrentActivity(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.master_task_view).getVisibility());
        assertEquals("ID:" + me.userId, text(activity, R.id.task_center_user_id));
        activity.findViewById(R.id.task_center_teach_btn).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebBrowserActivity.class.getName(), page.getComponent().getClassName());
        // The nickname 我 appears in UTF-8 percent-encoding as %E6%88%91 after the uid query
        // parameter.
        assertTrue(page.getStringExtra("url").endsWith("/qiezi_web/html/master/index.html?uid=" + me.userId + "&name=%E6%88%91"));
    }

    // MINE-11: opening the award page clears the red dot and says so on the bus
    @Test
    public void taskAwardPageClearsTheRedDot() {
        // The FragmentActivity serves both as the current activity and as the lifecycle owner that
        // LiveEventBus.observe needs.
        Activity current = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AppContextHolder.setCurrentActivity(current);
        // Wiping the firstTaskAwardClickSp preferences makes hasShowRedDot start false, whatever
        // earlier tests stored there.
        current.getSharedPreferences("firstTaskAwardClickSp", 0).edit().clear().commit();
        assertFalse(TaskAwardActivity.hasShowRedDot());
        AtomicReference<Object> clicked = new AtomicReference<>();
        LiveEventBus.get("clicked").observe((FragmentActivity) current, clicked::set);
        Robolectric.buildActivity(TaskAwardActivity.class).setup().visible();
        // Lets the activity's work and the bus delivery run before the checks.
        MineTestSupport.settle();
        assertTrue(TaskAwardActivity.hasShowRedDot());
        // The expected value is Boolean false, which was posted on the clicked channel; if nothing
        // was posted, the value stays null and the assertion fails.
        assertEquals(false, clicked.get());
    }

    // MINE-12: matchmakers get the broadcast statistics row
    @Test
    public void onlineStatsRowOpensTheStatisticsPage() {
        // makeMatcher must be set before MyTabContentView is built, because the row's visibility
        // is checked right after construction.
        UserManager.getInstance().userInfo.makeMatcher = 1;
        Activity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AppContextHolder.setCurrentActivity(activity);
        MyTabContentView tab = new MyTabContentView(activity);
        View stats = tab.findViewById(R.id.my_tab_gm_online_stat);
        assertEquals(View.VISIBLE, stats.getVisibility());
        stats.performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        // The statistics page opens through the url extra of the started Intent.
        assertTrue(page.getStringExtra("url").endsWith("/qiezi_web/html/pushData.html"));
    }

    // MINE-14: a blocked user is listed and the remove button takes him off the list
    @Test
    public void blackListShowsAndUnblocks() {
        Activity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Blocking goes to the server, and waitFor re-reads the black list on each poll until
        // other's id shows up.
        BlacklistManager.getInstance().blockUser(activity, other.userId);
        waitFor(() -> myBlackList().contains(other.userId));

        BlackListActivity list = Robolectric.buildActivity(BlackListActivity.class).setup().visible().get();
        RecyclerView rows = list.findViewById(R.id.black_list_recycler_view);
        waitFor(() -> rows.getChildCount() == 1);
        View row = rows.getChildAt(0);
        assertEquals("她", text(row, R.id.list_item_user_nickname));
        // The info line joins an age text and other's city 广州 with a single space.
        assertEquals("25岁 广州", text(row, R.id.list_item_user_info));
        row.findViewById(R.id.list_item_user_del_btn).performClick();
        // The empty text is checked at once after the click, while the server removal is waited on
        // below.
        assertEquals("暂时没有人被加入黑名单", text(list, R.id.black_list_empty_view));
        waitFor(() -> myBlackList().isEmpty());
    }

    // MINE-15
    @Test
    public void recruitPageLoadsTheMatchmakerRecruitingPage() throws Exception {
        RecruitActivity activity = Robolectric.buildActivity(RecruitActivity.class).setup().get();
        // getDeclaredField does not see inherited fields, so the private url field is looked up on
        // WebViewActivity, the class that declares it.
        java.lang.reflect.Field url = com.ralrotia.eggplant.commonUI.WebViewActivity.class.getDeclaredField("url");
        url.setAccessible(true);
        // the page loads with a time stamp
        assertTrue(((String) url.get(activity)).contains("/qiezi_web/html/matchIndex.html?ts="));
    }

    // MINE-16: the report form sends the ticked reasons
    @Test
    public void reportFormSendsTheTickedReasons() {
        PeachInfo info = new PeachInfo();
        info.sceneType = MvpImpeachEnum.EnumScene.IMCHAT_VALUE;
        info.targetUid = other.userId;
        info.targetNick = "她";
        // The launch goes through the application context, so the started Intent is read from the
        // application's shadow, not from an activity.
        PeachActivity.showPeachActivity(info);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PeachActivity.class.getName(), started.getComponent().getClassName());
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-activity
        // context.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Reusing the started Intent gives the activity the same PeachInfo extras that
        // showPeachActivity packed.
        PeachActivity activity = Robolectric.buildActivity(PeachActivity.class, started).setup().visible().get();
        android.view.ViewGroup reasons = activity.findViewById(R.id.peach_items);
        // The reason at child index 4 is the one expected as the text evidence 广告诈骗.
        reasons.getChildAt(4).performClick();
        // The count is taken before submitting so the wait looks for exactly one new report,
        // whatever earlier tests left in the records.
        int before = Backend.get().records.reports().size();
        activity.findViewById(R.id.peach_submit).performClick();
        waitFor(() -> Backend.get().records.reports().size() == before + 1);
        List<FcgiPeach.ImpeachReq> reports = Backend.get().records.reports();
        // The newest report is the last one in the list.
        FcgiPeach.ImpeachReq report = reports.get(reports.size() - 1);
        assertEquals(other.userId, report.getReportToUID());
        assertEquals(MvpImpeachEnum.EnumScene.IMCHAT, report.getScene());
        assertEquals("广告诈骗", report.getTextEvidence(0));
    }

    // MINE-08: five quick taps on the version switch GM mode; signing out ends the session and
    // lands on the login entry
    @Test
    public void settingsToggleGmModeAndSignOut() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().visible().get();
        AppContextHolder.setCurrentActivity(activity);
        TextView version = activity.findViewById(R.id.app_version_text);
        assertEquals("版本号 v1.1.4.1093", version.getText().toString());
        // The flag is read first so the test holds whichever state earlier tests left it in; five
        // quick taps should flip it exactly once.
        boolean before = com.ralrotia.eggplant.debug.DebugSettings.getInstance().networkDebug;
        for (int i = 0; i < 5; i++) {
            version.performClick();
        }
        assertEquals(!before, com.ralrotia.eggplant.debug.DebugSettings.getInstance().networkDebug);

        activity.findViewById(R.id.sign_out).performClick();
        // the dialog's left button reads 确认退出
        ShadowDialog.getLatestDialog().findViewById(R.id.room_dialog_confirm_cancel_btn).performClick();
        // Signing out finishes the screen asynchronously, so the checks below run only after
        // isFinishing is true.
        waitFor(activity::isFinishing);
        // A userId of 0 is how the signed-out session shows here.
        assertEquals(0, UserManager.getInstance().userInfo.userId);
        Intent entry = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(com.ralrotia.eggplant.userRegister.UserRegistActivity.class.getName(), entry.getComponent().getClassName());
    }

    // MINE-09: a page address carrying an upload address sends a copy of the log there
    @Test
    public void feedbackPageUploadsTheLog() throws Exception {
        // Port 0 lets the operating system pick a free port, which is read back with
        // getAddress().getPort().
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        AtomicReference<String> body = new AtomicReference<>();
        // The handler keeps the request body and answers 200 with the two-byte body {}, matching
        // the length passed to sendResponseHeaders.
        server.createContext("/upload", exchange -> {
            body.set(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        server.start();
        try {
            // The line is logged before the upload so its presence in the body proves the log
            // content was sent.
            com.ralrotia.commonutils.log.Logger.info("MineScreensTest", "feedback log line");
            Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("url", "about:blank");
            FeedBackActivity activity = Robolectric.buildActivity(FeedBackActivity.class, intent).setup().get();
            String upload = "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
            // The upload address is URL-encoded so its colon and slashes stay inside the single
            // upload_url value; false means the page load itself is not overridden.
            assertFalse(activity.shouldOverrideLoading(null, "https://feedback.page/done?upload_url="
                    + java.net.URLEncoder.encode(upload, "UTF-8")));
            waitFor(() -> body.get() != null);
            // The body is checked as multipart form data that carries a fileType field.
            assertTrue(body.get().contains("name=\"fileType\""));
            assertTrue(body.get().contains("feedback log line"));
            // The copy sits beside the log file with an .upload suffix, and waiting for it to
            // vanish shows it is removed after sending.
            java.io.File copy = new java.io.File(com.ralrotia.commonutils.log.Logger.getInstance().getLogFile().getPath() + ".upload");
            waitFor(() -> !copy.exists());
        } finally {
            // The server is stopped in finally so its port is released even when an assertion
            // fails.
            server.stop(0);
        }
    }

    // MINE-13: the page's face check answers through the handler's callback
    @Test
    public void loveFundFaceCheckAnswersThePage() {
        // The page address and the LOVE_FUND page type are passed as the url and to extras.
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("url", "http://127.0.0.1/lovefund.html")
                .putExtra("to", com.ralrotia.eggplant.utils.WebPageType.LOVE_FUND);
        Robolectric.buildActivity(LoveFundActivity.class, intent).setup().visible();
        AtomicReference<Boolean> answer = new AtomicReference<>();
        // The static callback is replaced before any check is posted, so both answers below land
        // in answer.
        com.ralrotia.webbridge.JsApiHandler.faceCheckCallback = answer::set;

        LiveEventBus.get("event_do_face_check").post("true");
        // this device has no face verification: the check does not pass
        waitFor(() -> answer.get() != null);
        assertFalse(answer.get());

        // Cleared so the second check cannot be satisfied by the first answer.
        answer.set(null);
        com.ralrotia.eggplant.debug.DebugTools.getInstance().skipFaceCheck = true;
        LiveEventBus.get("event_do_face_check").post("true");
        waitFor(() -> answer.get() != null);
        assertTrue(answer.get());
        // The flag is put back so later tests run the real face check.
        com.ralrotia.eggplant.debug.DebugTools.getInstance().skipFaceCheck = false;
    }
}
