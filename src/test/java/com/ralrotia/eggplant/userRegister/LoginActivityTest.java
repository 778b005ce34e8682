/*
 * Opens the login page as the app does, through the router from a host activity, against the local
 * backend. setUp resets the login SDK and empties the user session, so each test starts signed out
 * with userId 0. The phone test goes from the consent dialog through phone number and SMS code to
 * the gender page, then reopens the page to check that it remembers the method used. The gender
 * test checks that the choice lands in the RegisterSession singleton.
 */
package com.ralrotia.eggplant.userRegister;

import static com.ralrotia.eggplant.mineTab.MineTestSupport.enterPhoneAndCode;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.pointAtBackend;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.settle;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ralrotia.commonutils.AppContext;
import com.ralrotia.commonutils.PrefsManager;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.eggplant.uibase.QueryDialog;
import com.ralrotia.eggplant.userRegister.register.RegisterSession;
import com.ralrotia.route.DMRouter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

// The login selection page (route login_select) and the gender step it leads to.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginActivityTest {

    @Before
    public void setUp() throws Exception {
        pointAtBackend();
        LoginTestSupport.resetLoginSdk();
        UserManager.getInstance().userInfo = new UserInfo();
        UserManager.getInstance().userId = 0;
    }

    /**
     * Jumps to login_select from a plain activity, takes the intent the router started and builds
     * LoginActivity from it, so route resolution is covered too; the page is then set as the
     * current activity.
     */
    private static LoginActivity openByRoute() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DMRouter.getInstance().build("login_select").withActivity(host).jump();
        Intent intent = shadowOf(host).getNextStartedActivity();
        LoginActivity page = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        AppContext.setCurrentActivity(page);
        return page;
    }

    // LOGIN-08: without QQ or WeChat the page offers the phone login; after consent it logs in
    // with number and SMS code and goes on to the gender step, and the next visit points at the
    // method used.
    @Test
    public void phoneLoginFromSelectionPage() throws Exception {
        LoginActivity page = openByRoute();
        assertEquals("手机登录", ((TextView) page.findViewById(R.id.first_login_btn_text)).getText().toString());
        // The second login container stays hidden when only the phone method is offered.
        assertEquals(View.GONE, page.findViewById(R.id.second_login_container).getVisibility());

        page.findViewById(R.id.first_login_btn).performClick();
        // The first tap opens a consent dialog, and confirming it continues to the phone login.
        QueryDialog.mDialog.findViewById(R.id.query_dialog_confirm).performClick();
        settle();

        // Enters a number starting with 136; the helper returns the full number for the check
        // below.
        String phone = enterPhoneAndCode(page, "136");

        // Login finishes asynchronously, and a userId above 0 marks it done.
        waitFor(() -> UserManager.getInstance().userId > 0);
        settle();
        Intent next = shadowOf(page).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(GenderSelectActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(phone, UserManager.getInstance().userInfo.phoneNumber);
        // The stored login method is 0 after a phone login.
        assertEquals(0, PrefsManager.getInstance().getPrefs().getInt(LoginActivity.LOGIN_METHOD, -1));

        LoginActivity again = openByRoute();
        // The reopened page shows the instruction layout on the first button, which points at the
        // method used last.
        assertEquals(View.VISIBLE, again.findViewById(R.id.first_login_instruction_layout).getVisibility());
    }

    // LOGIN-09
    @Test
    public void femaleChoiceIsKeptForRegistration() {
        RegisterSession.getInstance().reset();
        GenderSelectActivity page = Robolectric.buildActivity(GenderSelectActivity.class).setup().get();
        // A freshly reset session has state 0.
        assertEquals(0, RegisterSession.getInstance().getState());
        page.findViewById(R.id.user_register_female_btn).performClick();
        page.findViewById(R.id.register_gender_next_btn).performClick();
        // Choosing female sets the state to 1, and the page closes with RESULT_OK.
        assertEquals(1, RegisterSession.getInstance().getState());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertTrue(page.isFinishing());
        // Resets again so the shared singleton does not carry this choice into other tests.
        RegisterSession.getInstance().reset();
    }
}
