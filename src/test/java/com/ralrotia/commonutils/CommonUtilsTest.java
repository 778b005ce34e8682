/*
 * Robolectric tests for shared app utilities: activity result dispatch, gallery saving, the soft
 * keyboard helper and the app context holders. setUp stores the test application first, since the
 * utilities under test read it from AppContextHolder. Each test drives the main looper or view
 * tree by hand, so callbacks run only when the test lets them.
 */
package com.ralrotia.commonutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ralrotia.commonutils.image.ImageUtil;
import com.ralrotia.ui.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CommonUtilsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContextHolder.setAppContext(app);
    }

    // LIB-10: an implicit action started from the app context hands its result back once.
    @Test
    public void startActionDeliversResultOnce() {
        List<Integer> results = new ArrayList<>();
        ActivityResultDispatcher.startAction("android.intent.action.PICK", (code, data) -> results.add(code));
        // startAction does not start the action itself; it opens ActionActivity, read here from
        // the app's started-activity queue.
        Intent toAction = shadowOf(app).getNextStartedActivity();
        assertEquals(ActionActivity.class.getName(), toAction.getComponent().getClassName());

        // Creating ActionActivity with that intent makes it launch the PICK action.
        Activity action = Robolectric.buildActivity(ActionActivity.class, toAction).setup().get();
        Intent pick = shadowOf(action).getNextStartedActivity();
        assertEquals("android.intent.action.PICK", pick.getAction());
        // Feeding back RESULT_OK should reach the callback and finish ActionActivity.
        shadowOf(action).receiveResult(pick, Activity.RESULT_OK, new Intent());
        assertEquals(1, results.size());
        assertEquals(Activity.RESULT_OK, (int) results.get(0));
        assertTrue(action.isFinishing());
        // Dispatching again with the same request code, taken from the intent extra, must not call
        // the callback a second time, so results stays at size 1.
        ActivityResultDispatcher.dispatchResult(toAction.getIntExtra("KEY_REQUEST_CODE_NAME", -1), Activity.RESULT_OK, null);
        assertEquals(1, results.size());
    }

    // LIB-34: a bitmap saved to the gallery lands as a JPEG in the app's Photos folder.
    @Test
    public void saveToGalleryWritesPhoto() throws Exception {
        String[] outcome = {null};
        ImageUtil.saveToGallery(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), new ImageUtil.SaveCallback() {
            public void onSaved() { outcome[0] = "saved"; }
            public void onSaveFailed(int reason) { outcome[0] = "failed " + reason; }
        });
        // The save may finish later; this loop idles the main looper so posted callbacks run,
        // giving up after 300 rounds of at least 10 ms.
        for (int i = 0; i < 300 && outcome[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("saved", outcome[0]);
        File[] photos = new File(AppDirs.getRootPath(), "Photos").listFiles();
        assertTrue(photos.length > 0 && photos[0].getName().endsWith(".jpg"));
    }

    @Test
    public void saveToGalleryWithoutBitmapFails() {
        int[] reason = {0};
        ImageUtil.saveToGallery(null, new ImageUtil.SaveCallback() {
            public void onSaved() { }
            public void onSaveFailed(int r) { reason[0] = r; }
        });
        // No looper idling happens, so a null bitmap must fail with reason -1 before saveToGallery
        // returns.
        assertEquals(-1, reason[0]);
    }

    // LIB-35: the host view of the input bar is told the keyboard's state and moved by its height.
    @Test
    public void softKeyboardHelperDrivesTheHostView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout root = new RelativeLayout(activity);
        View bar = new View(activity);
        // The bar is full width and 100 px high; its layout params are what the helper gets as the
        // host's.
        root.addView(bar, new RelativeLayout.LayoutParams(-1, 100));
        activity.setContentView(root);
        List<String> calls = new ArrayList<>();
        SoftKeyboardHelper.attach(activity, new KeyboardCallback() {
            public ViewGroup.LayoutParams getHostLayoutParams() { return bar.getLayoutParams(); }
            public void requestHostLayout() { calls.add("layout"); }
            public void onKeyboardVisibilityChanged(boolean visible) { calls.add("visible=" + visible); }
        });
        // The first layout pass requests a host layout and reports the keyboard hidden.
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("[layout, visible=false]", calls.toString());
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        // A second pass with no change adds no calls.
        assertEquals(2, calls.size());
    }

    // LIB-36: the app context and the current activity are one state under both names.
    @Test
    public void appContextAndHolderShareState() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // Setting the activity through AppContext must be visible through AppContextHolder too.
        AppContext.setCurrentActivity(activity);
        assertSame(activity, AppContextHolder.getCurrentActivity());
        assertSame(activity, AppContext.getTopActivity());
        assertSame(app, AppContext.getContext());
        assertSame(app, AppContext.getApplication());
        // Input with trailing letters parses to 0 instead of throwing.
        assertEquals(0, NumberParser.parseLong("12a"));
        assertEquals(12, NumberUtils.toLong("12"));
        UserPreferences.getInstance().getUserPreferences().edit().putString("k", "v").commit();
        // UserPreferences writes to the "curUser" preferences file, read back here directly.
        assertEquals("v", app.getSharedPreferences("curUser", 0).getString("k", null));
        // ResourceUtil must resolve strings from the app's resources.
        assertEquals(app.getString(R.string.ip_all_images), ResourceUtil.getString(R.string.ip_all_images));
    }
}
