/*
 * Exercises the UI library's dialogs, loading view, toasts, network-aware base activity, buttons,
 * top bar, tab items, switch, input and sample gallery under Robolectric. setUp gives each test a
 * fresh activity whose content is an empty FrameLayout. laidOut() places a widget at 200×80 inside
 * a 480×800 root, so the point (10,10) that touch() and tap() use falls inside the widget. touch()
 * sends a single MotionEvent straight to dispatchTouchEvent, and tap() pairs a DOWN with an UP.
 * The dialog and loading tests go through static fields (StandardDialog.mDialog,
 * UILoadingView.loadingView) that hold the currently shown instance.
 */
package com.ralrotia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.ui.bar.DMTopBar;
import com.ralrotia.ui.base.BaseActivity;
import com.ralrotia.ui.button.UIButton;
import com.ralrotia.ui.button.UISwicth;
import com.ralrotia.ui.button.UITapButton;
import com.ralrotia.ui.edittext.UIEditText;
import com.ralrotia.ui.loading.StandardDialog;
import com.ralrotia.ui.loading.UILoadingView;
import com.ralrotia.ui.tabbar.RoundTabBarItem;
import com.ralrotia.ui.tabbar.UITabBarItem;
import com.ralrotia.ui.toast.ToastHelp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // UIButton decodes its missing background ids (-1), which only the real BitmapFactory answers with null
public class UiWidgetsTest {
    /**
     * Replaced in setUp for every test, together with its root.
     */
    private Activity activity;
    private FrameLayout root;

    /**
     * Records every NetworkInfo handed to onNetworkChanged, so the test can count deliveries while
     * the activity is resumed and after it is paused.
     */
    public static class NetActivity extends BaseActivity {
        final List<NetworkInfo> changes = new ArrayList<>();

        @Override
        protected void onNetworkChanged(NetworkInfo networkInfo) {
            changes.add(networkInfo);
        }
    }

    @Before
    public void setUp() {
        AppContextHolder.setAppContext(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
    }

    /**
     * Without the measure and layout passes the view would have zero size, and the touches at
     * (10,10) would fall outside it.
     */
    private <T extends View> T laidOut(T view) {
        root.addView(view, new FrameLayout.LayoutParams(200, 80));
        // The root is measured EXACTLY at 480×800, and each child added here gets its fixed 200×80
        // layout parameters.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return view;
    }

    private static void touch(View view, int action, float x, float y) {
        // The down time and event time are equal and the meta state is 0; the event is recycled
        // after dispatch because obtain() takes it from a shared pool.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * A DOWN and an UP at the same point, which the widgets treat as a complete press and release.
     */
    private static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_UP, 10, 10);
    }

    // LIB-23: the confirm dialog calls back on the button and closes.
    @Test
    public void standardDialogConfirmCallsBackAndCloses() {
        StandardDialog.DialogParams params = new StandardDialog.DialogParams();
        params.title = "T";
        params.message = "M";
        params.confirmText = "OK";
        params.cancelText = "No";
        List<String> calls = new ArrayList<>();
        StandardDialog.show(activity, params, new StandardDialog.DialogCallback() {
            public void onConfirm() { calls.add("confirm"); }
            public void onCancel() { calls.add("cancel"); }
        });
        // show() creates the dialog itself, so the test fetches it from the shadow's latest
        // dialog.
        StandardDialog dialog = (StandardDialog) ShadowDialog.getLatestDialog();
        assertEquals("M", ((TextView) dialog.findViewById(R.id.query_dialog_message)).getText().toString());
        // Taps the confirm button directly, so only onConfirm should run and the dialog should
        // close.
        tap(dialog.confirm);
        assertEquals("[confirm]", calls.toString());
        assertFalse(dialog.isShowing());
        // Closing on a button also clears the static mDialog.
        assertNull(StandardDialog.mDialog);
    }

    @Test
    public void releasedButtonsGetTheirNormalBackgroundBack() {
        StandardDialog.DialogParams params = new StandardDialog.DialogParams();
        params.confirmText = "OK";
        params.cancelText = "No";
        // Keeps the dialog open after a button press, so that the backgrounds can be read once
        // both taps are released.
        params.dismissOnButton = false;
        StandardDialog.show(activity, params, null);
        StandardDialog dialog = StandardDialog.mDialog;
        tap(dialog.cancel);
        tap(dialog.confirm);
        // Once released, each button's background must be a GradientDrawable whose colour is
        // opaque white 0xFFFFFFFF.
        assertEquals(0xFFFFFFFF, ((GradientDrawable) dialog.cancel.getBackground()).getColor().getDefaultColor());
        assertEquals(0xFFFFFFFF, ((GradientDrawable) dialog.confirm.getBackground()).getColor().getDefaultColor());
        assertTrue(dialog.confirm.isEnabled());
        // The buttons do not close this dialog, so it is closed explicitly.
        StandardDialog.hideDialog();
    }

    // LIB-24: the loading dialog shows its message until dismissed.
    @Test
    public void loadingViewShowsUntilDismissed() {
        UILoadingView.show(activity, "加载中");
        assertTrue(UILoadingView.isLoading());
        // The message view inside the static loadingView shows the text passed to show().
        assertEquals("加载中", ((TextView) UILoadingView.loadingView.findViewById(R.id.loading_message)).getText().toString());
        UILoadingView.dismissLoading();
        assertFalse(UILoadingView.isLoading());
    }

    @Test
    public void secondLoadingLeavesNoFirstBehind() {
        UILoadingView.show(activity, "a");
        UILoadingView first = UILoadingView.loadingView;
        // The second show() replaces the static loadingView, so dismissLoading() must also close
        // the first one, which the test kept in a local.
        UILoadingView.show(activity, "b");
        UILoadingView.dismissLoading();
        assertFalse(first.isShowing());
    }

    // LIB-25: toasts show their text.
    @Test
    public void toastsShowText() {
        ToastHelp.showTopToast("hello");
        // ToastHelp's toasts use a custom view, so the text is read from its toast_text field.
        assertEquals("hello", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());
        ToastHelp.showToast(activity, "center");
        assertEquals("center", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());
        AppToast.makeText("plain", 0).show();
        // AppToast's toast shows plain text, which the shadow reports directly.
        assertEquals("plain", ShadowToast.getTextOfLatestToast());
    }

    // LIB-26: a resumed screen hears network changes, a paused one does not.
    @Test
    public void baseActivityHearsNetworkWhileResumed() {
        // setup() leaves NetActivity resumed; the broadcast is sent from the other activity and
        // delivered once the main looper idles.
        org.robolectric.android.controller.ActivityController<NetActivity> controller = Robolectric.buildActivity(NetActivity.class).setup();
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one delivery while resumed.
        assertEquals(1, controller.get().changes.size());
        assertTrue(controller.get().isActive());
        controller.pause();
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // After pause() the second broadcast adds no entry, so the count stays at 1.
        assertEquals(1, controller.get().changes.size());
    }

    // LIB-27: a button presses, clicks on release, and ignores touches while loading or disabled.
    @Test
    public void buttonClicksOnlyWhenInteractive() {
        UIButton button = laidOut(new UIButton(activity));
        int[] clicks = {0};
        button.setOnClickListener(v -> clicks[0]++);
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        // A DOWN puts the button in state 1 and the UP returns it to 0, with one click.
        assertEquals(1, button.getState());
        touch(button, MotionEvent.ACTION_UP, 10, 10);
        assertEquals(0, button.getState());
        assertEquals(1, clicks[0]);
        // In states 2 and 3 full taps produce no click, so the count stays at 1.
        button.setState(2);
        tap(button);
        button.setState(3);
        tap(button);
        assertEquals(1, clicks[0]);

        UITapButton toggle = laidOut(new UITapButton(activity));
        touch(toggle, MotionEvent.ACTION_DOWN, 10, 10);
        assertEquals(1, toggle.getState());
        // UITapButton flips its state on each DOWN without needing an UP: the first DOWN gives 1
        // and the second gives 0.
        touch(toggle, MotionEvent.ACTION_DOWN, 10, 10);
        assertEquals(0, toggle.getState());
    }

    // LIB-28: the top bar's sides and title call back; pressing the title leaves the icons alone.
    @Test
    public void topBarCallsBackPerArea() {
        // The attribute set supplies a title plus normal and pressed images for the right icon.
        DMTopBar bar = new DMTopBar(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.title, "Title")
                .addAttribute(R.attr.rightImage, "@drawable/icon_loading")
                .addAttribute(R.attr.rightImagePress, "@drawable/dialog_loading")
                .build());
        List<String> calls = new ArrayList<>();
        bar.setCallback(new DMTopBar.TopBarCallback() {
            public void onLeftClick() { calls.add("left"); }
            public void onTitleClick() { calls.add("title"); }
            public void onRightClick() { calls.add("right"); }
        });
        ImageView rightIcon = bar.findViewById(R.id.top_bar_right_icon);
        touch(bar.findViewById(R.id.top_bar_title), MotionEvent.ACTION_DOWN, 1, 1);
        // While the title is held down, the right icon still shows its normal drawable rather than
        // its pressed one.
        assertEquals(R.drawable.icon_loading, shadowOf(rightIcon.getDrawable()).getCreatedFromResId());
        touch(bar.findViewById(R.id.top_bar_title), MotionEvent.ACTION_UP, 1, 1);
        tap(bar.findViewById(R.id.right));
        tap(bar.findViewById(R.id.left));
        // Only the title release and the right tap are recorded, in that order; the left tap adds
        // no entry.
        assertEquals("[title, right]", calls.toString());
    }

    // LIB-29: a tab selects on release inside and then ignores touches; the red dot toggles.
    @Test
    public void tabItemSelectsOnce() {
        UITabBarItem tab = laidOut(new UITabBarItem(activity));
        int[] clicks = {0};
        tab.setOnClickListener(v -> clicks[0]++);
        tap(tab);
        // The first tap selects the tab, giving state 1 and one click.
        assertEquals(1, tab.getState());
        tap(tab);
        // Once the tab is selected, a second tap produces no further click.
        assertEquals(1, clicks[0]);
        tab.setShowRedDot(true);
        assertTrue(tab.isShowRedDot());
    }

    // LIB-29: a round tab item that is shown takes a new caption, caption size and colour, and image.
    @Test
    public void roundTabItemRedrawsWhatChanges() {
        RoundTabBarItem item = laidOut(new RoundTabBarItem(activity));
        item.setText("发现");
        // Changing the caption of an item that is already shown requests a new layout.
        assertTrue(item.isLayoutRequested());
        // measure(0, 0) passes UNSPECIFIED for both sizes, so the item reports its natural size.
        item.measure(0, 0);
        int height = item.getMeasuredHeight();
        // Tripling the caption size must make the natural height grow.
        item.setTextSize(item.getTextSize() * 3);
        item.measure(0, 0);
        assertTrue(item.getMeasuredHeight() > height);

        item.layout(0, 0, item.getMeasuredWidth(), item.getMeasuredHeight());
        item.setTextColor(Color.RED);
        // Draws the item into a bitmap with native graphics and requires at least one pixel
        // exactly Color.RED, showing that the new caption colour is used when drawing.
        Bitmap shot = Bitmap.createBitmap(item.getWidth(), item.getHeight(), Bitmap.Config.ARGB_8888);
        item.draw(new Canvas(shot));
        int[] pixels = new int[shot.getWidth() * shot.getHeight()];
        shot.getPixels(pixels, 0, shot.getWidth(), 0, 0, shot.getWidth(), shot.getHeight());
        assertTrue(Arrays.stream(pixels).anyMatch(pixel -> pixel == Color.RED));

        // Clears the invalidated flag first, so only setImage can set it again.
        shadowOf(item).clearWasInvalidated();
        item.setImage(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        assertTrue(shadowOf(item).wasInvalidated());
    }

    // LIB-30: the switch flips on a tap once laid out and tells its listener.
    @Test
    public void switchTogglesAndNotifies() {
        UISwicth swicth = laidOut(new UISwicth(activity));
        List<Boolean> changes = new ArrayList<>();
        swicth.setOnSwitchListener((v, on) -> changes.add(on));
        tap(swicth);
        // Advances the main looper by 300 ms, so the switch's posted work runs before its state is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertTrue(swicth.isOn());
        assertEquals("[true]", changes.toString());
        // Setting the switch to on when it is already on does not notify the listener again, so
        // there is still a single entry.
        swicth.setSwitchOn(true);
        assertEquals(1, changes.size());
    }

    // LIB-31: the input takes text and focus, then gives the focus up.
    @Test
    public void editTextShowsAndHidesKeyboard() {
        UIEditText edit = laidOut(new UIEditText(activity));
        android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager)
                activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        edit.setTextAndShowKeyboard("hi");
        assertEquals("hi", edit.getText().toString());
        // setTextAndShowKeyboard both fills the field and gives it focus, and the shadow input
        // method manager records the keyboard as shown.
        assertTrue(edit.hasFocus());
        assertTrue(shadowOf(imm).isSoftInputVisible());
        edit.hideKeyboard();
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    // LIB-33: the widget gallery lists its four sample widgets.
    @Test
    public void presentActivityListsWidgets() {
        UIPresentActivity present = Robolectric.buildActivity(UIPresentActivity.class).setup().get();
        ListView list = present.findViewById(R.id.list_view);
        // The gallery's adapter has four rows, and row index 3 is the last one.
        assertEquals(4, list.getAdapter().getCount());
        ViewGroup row = (ViewGroup) list.getAdapter().getView(3, null, list);
        assertTrue(row.getChildCount() > 0);
    }
}
