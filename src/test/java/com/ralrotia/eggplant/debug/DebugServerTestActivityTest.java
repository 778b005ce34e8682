/*
 * Opens the debug server-API tester as a newly created, signed-in account, clicks its rows by
 * position and confirms each call through the log lines captured by ShadowLog. Row 1 saves the
 * nickname, row 6 the friend conditions, row 4 reads the details back, and row 0 logs the home
 * page. The home page row is clicked last so its logged text reflects the earlier writes.
 */
package com.ralrotia.eggplant.debug;

import static com.ralrotia.eggplant.mineTab.MineTestSupport.newAccount;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.pointAtBackend;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.signIn;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.session.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

// The debug server-API tester, on the backend stand-in.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the title bar's UIButton decodes its background ids
public class DebugServerTestActivityTest {

    /**
     * Returns the first message logged under tag that contains part, or null if there is none.
     * This lets it serve both as a waitFor condition and as the way to fetch the text.
     */
    private static String logged(String tag, String part) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(part)) {
                return item.msg;
            }
        }
        return null;
    }

    // APP-22: the rows save the "test" nickname and the conditions on the server, the detail row
    // reads back, and the home page row logs what the server holds.
    @Test
    public void rowsReachTheServerAndTheHomePageIsLogged() throws Exception {
        pointAtBackend();
        signIn(newAccount("接口" + System.nanoTime() % 100000, 0, "广东", "深圳"));
        RecyclerView rows = Robolectric.buildActivity(DebugServerTestActivity.class).setup().visible()
                .get().findViewById(R.id.recycler_view);
        // Waits for more than six rows, because row 6 is the highest position clicked. visible()
        // above is what lets the rows get laid out.
        waitFor(() -> rows.getChildCount() > 6);

        // Rows are addressed by position, so the checks depend on the tester's row order.
        rows.getChildAt(1).performClick();
        waitFor(() -> logged("UserInfoActivity", "更新成功") != null);
        assertEquals("test", UserManager.getInstance().userInfo.nickName);
        rows.getChildAt(6).performClick();
        waitFor(() -> logged("updateFriendConditions", "更新成功") != null);
        rows.getChildAt(4).performClick();
        waitFor(() -> logged("getDetailInfo", "更新成功") != null);

        rows.getChildAt(0).performClick();
        // Requested last, so the logged home page carries the "test" nickname and the conditions
        // written by the earlier rows, including HeightMin 120.
        waitFor(() -> logged("DebugServerTestActivity", "getUserHomepage") != null);
        String page = logged("DebugServerTestActivity", "getUserHomepage");
        assertTrue(page, page.contains("NickName: \"test\""));
        assertTrue(page, page.contains("WorkCity: \"test\"") && page.contains("HeightMin: 120"));
    }
}
