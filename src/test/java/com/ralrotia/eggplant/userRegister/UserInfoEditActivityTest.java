/*
 * Walks UserInfoEditActivity through its two steps, first nickname and then gender, age and city,
 * against the local backend. setUp signs in an account with no nickname, gender -1 and no
 * location, so the profile starts incomplete, and it resets RegisterSession. Saves finish
 * asynchronously, so submitNickname waits until UserManager holds the new name. The page then
 * switches steps in place, and the tests let that happen by idling the main looper for 50 ms.
 */
package com.ralrotia.eggplant.userRegister;

import static com.ralrotia.eggplant.mineTab.MineTestSupport.newAccount;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.pointAtBackend;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.settle;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.signIn;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.ralrotia.commonutils.AppContext;
import com.ralrotia.eggplant.MainActivity;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.eggplant.userRegister.register.RegisterSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

// The two registration pages: nickname and avatar, then gender, age and city.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserInfoEditActivityTest {
    private UserInfo me;

    @Before
    public void setUp() throws Exception {
        pointAtBackend();
        // An empty nickname, gender -1 and a blank province and city make the profile incomplete.
        me = newAccount("", -1, "", "");
        signIn(me);
        RegisterSession.getInstance().reset();
    }

    private UserInfoEditActivity open(Intent intent) {
        UserInfoEditActivity page = Robolectric.buildActivity(UserInfoEditActivity.class, intent).setup().get();
        AppContext.setCurrentActivity(page);
        return page;
    }

    /**
     * Types the nickname, confirms it and blocks until UserManager holds that name.
     */
    private static void submitNickname(UserInfoEditActivity page, String nickname) {
        ((EditText) page.findViewById(R.id.user_face_view_nick)).setText(nickname);
        page.findViewById(R.id.user_face_view_confirm).performClick();
        waitFor(() -> nickname.equals(UserManager.getInstance().userInfo.nickName));
    }

    // LOGIN-10 and LOGIN-11: the nickname brought by the login is offered and saved, then gender,
    // age and city complete the registration and the main screen opens.
    @Test
    public void registrationSavesNicknameThenIdentity() {
        // The nanoTime suffix, from 0 to 99999, keeps names short and different across runs.
        String nickname = "昵称" + System.nanoTime() % 100000;
        UserInfoEditActivity page = open(new Intent(RuntimeEnvironment.getApplication(), UserInfoEditActivity.class)
                .putExtra("authNickName", nickname));
        // The authNickName extra is prefilled in the nickname field.
        assertEquals(nickname, ((EditText) page.findViewById(R.id.user_face_view_nick)).getText().toString());
        submitNickname(page, nickname);
        // Lets the page switch to the gender, age and city step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));

        page.findViewById(R.id.user_birthday_female).performClick();
        page.findViewById(R.id.user_age_select_btn).performClick();
        // Confirms the age picker with its initial value, which gives the age of 24 checked below.
        ShadowDialog.getLatestDialog().findViewById(R.id.data_picker_complete).performClick();
        page.findViewById(R.id.user_city_location).performClick();
        // Confirms the city picker with its initial choice, which leaves a non-empty city.
        ShadowDialog.getLatestDialog().findViewById(R.id.date_picker_ok).performClick();
        page.findViewById(R.id.user_birthday_next).performClick();

        // Completing the profile closes the page and starts MainActivity; female is stored as
        // gender 1.
        waitFor(page::isFinishing);
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        UserInfo saved = UserManager.getInstance().userInfo;
        assertEquals(1, saved.gender);
        assertEquals(24, saved.getAge());
        assertFalse(saved.city == null || saved.city.isEmpty());
        assertTrue(UserManager.getInstance().isUserInfoComplete());
    }

    // A nickname check that answers after the page already moved on to gender and age is dropped.
    @Test
    public void lateNicknameCheckAfterIdentityPageIsDropped() {
        UserInfoEditActivity page = open(new Intent(RuntimeEnvironment.getApplication(), UserInfoEditActivity.class));
        // Both views are captured on the nickname step, so the later tap reaches the old confirm
        // button after the page has moved on.
        EditText nick = page.findViewById(R.id.user_face_view_nick);
        android.view.View confirm = page.findViewById(R.id.user_face_view_confirm);
        String first = "昵称" + System.nanoTime() % 100000;
        submitNickname(page, first);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // The identity step is now showing.
        assertNotNull(page.findViewById(R.id.user_birthday_next));

        nick.setText("迟到" + System.nanoTime() % 100000);
        confirm.performClick();
        settle();
        // The late check's answer is ignored, and the first nickname stays saved.
        assertEquals(first, UserManager.getInstance().userInfo.nickName);
    }

    // LOGIN-10: in a full nickname the selected part no longer counts, so typing over it keeps the new text.
    @Test
    public void fullNicknameTakesAReplacement() {
        UserInfoEditActivity page = open(new Intent(RuntimeEnvironment.getApplication(), UserInfoEditActivity.class));
        EditText nick = page.findViewById(R.id.user_face_view_nick);
        nick.setText("一二三四五六七八九");
        // Replacing the first two of nine characters keeps the length at nine, and the new text is
        // kept.
        nick.getText().replace(0, 2, "十百");
        assertEquals("十百三四五六七八九", nick.getText().toString());
    }

    // LOGIN-10 from the Mine tab: a changed nickname is saved and the page closes with success.
    @Test
    public void reEditSavesAndReportsBack() {
        // Signing in again stores a profile that already has a name and gender 0.
        me.nickName = "旧名" + System.nanoTime() % 100000;
        me.gender = 0;
        signIn(me);
        AtomicReference<Boolean> result = new AtomicReference<>();
        // The page reports its outcome through this static listener.
        LoginCallbackHolder.listener = result::set;
        UserInfoEditActivity page = open(new Intent(RuntimeEnvironment.getApplication(), UserInfoEditActivity.class)
                .putExtra("from", "ReEdit"));
        submitNickname(page, "新名" + System.nanoTime() % 100000);
        // In ReEdit mode, a successful save reports true to the listener and the page finishes.
        waitFor(() -> result.get() != null);
        assertTrue(result.get());
        assertTrue(page.isFinishing());
        assertNotNull(UserManager.getInstance().userInfo.nickName);
    }
}
