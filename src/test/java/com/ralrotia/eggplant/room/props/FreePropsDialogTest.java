/*
 * Drives FreePropsDialog on a Robolectric activity with a PayCallbackRegistry offer. The test
 * records two streams: the dialog's callback names in heard, and the event names BootConfig passes
 * to its listener in reported. The first test checks the offer texts and the help and ok buttons,
 * then the impression, click and dismiss reports. The second test sets closeAnimation and checks
 * that ok first starts the fly-out. It then checks that onOk arrives only once the main looper
 * clock has moved on.
 */
package com.ralrotia.eggplant.room.props;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ralrotia.boot.config.BootConfig;
import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.promotion.PayCallbackRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// RGIFT-31: the promotion pop-up shows its offer, answers its buttons and reports what was seen and tapped.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FreePropsDialogTest {
    private Activity activity;
    /**
     * Collects every string BootConfig hands to the listener added in setUp, in order.
     */
    private final List<String> reported = new ArrayList<>();
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        AppContextHolder.setAppContext(RuntimeEnvironment.getApplication());
        BootConfig.getInstance().addListener(reported::add);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * flyOut is copied into closeAnimation, which chooses between closing at once and the fly-out
     * path tested below.
     */
    private static PayCallbackRegistry offer(boolean flyOut) {
        PayCallbackRegistry info = new PayCallbackRegistry();
        info.promotionId = "p1";
        info.title = "免费上麦卡";
        info.subTitle = "今天可免费上麦一次";
        info.helpText = "规则说明";
        info.closeAnimation = flyOut;
        // An empty callback object used only for its identity: onHelp must pass back this exact
        // instance.
        info.helpCallback = new PayCallbackRegistry.PayCallback() {
        };
        return info;
    }

    private FreePropsDialog show(PayCallbackRegistry info) {
        // The offer, prop type and room id are all set before show, which installs the callback
        // that fills heard.
        FreePropsDialog dialog = new FreePropsDialog(activity).setActivityInfo(info);
        dialog.setPropsType(FreePropsDialog.FREE_PROP_TYPE_FREE_GIFT);
        dialog.setCurRoomID(88);
        dialog.show(new FreePropsDialog.Callback() {
            @Override
            public void onClose() {
                heard.add("close");
            }

            @Override
            public void onOk() {
                heard.add("ok");
            }

            @Override
            public void onHelp(PayCallbackRegistry.PayCallback data) {
                assertSame(info.helpCallback, data);
                heard.add("help");
            }

            @Override
            public void onCloseAnimationStart() {
                heard.add("fly");
            }
        });
        return dialog;
    }

    @Test
    public void offerAnswersItsButtonsAndIsReported() {
        FreePropsDialog dialog = show(offer(false));
        assertEquals("免费上麦卡", ((TextView) dialog.findViewById(R.id.gift_panel_title)).getText().toString());
        assertEquals("规则说明", ((TextView) dialog.findViewById(R.id.help_btn)).getText().toString());
        dialog.findViewById(R.id.help_btn).performClick();
        dialog.findViewById(R.id.ok_btn).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("help", "ok"), heard);
        // Expects one impression when the dialog shows, then one click report for each of the help
        // and ok taps.
        assertEquals(Arrays.asList("promotion_impression", "promotion_click", "promotion_click"), reported);

        FreePropsDialog again = show(offer(false));
        again.findViewById(R.id.close_btn).performClick();
        assertFalse(again.isShowing());
        // A close tap on a fresh dialog adds the dismiss report as the newest entry.
        assertEquals("promotion_dismiss_click", reported.get(reported.size() - 1));
    }

    @Test
    public void flyOutConfirmsOnlyWhenTheArtHasLanded() {
        FreePropsDialog dialog = show(offer(true));
        dialog.findViewById(R.id.ok_btn).performClick();
        // While the art flies out, the ok button is made INVISIBLE, and only onCloseAnimationStart
        // has been heard so far.
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.ok_btn).getVisibility());
        assertEquals(Arrays.asList("fly"), heard);
        // Advancing the main looper clock by 1200 ms lets the fly-out finish. Only then do onOk
        // and the dismissal happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals(Arrays.asList("fly", "ok"), heard);
        assertFalse(dialog.isShowing());
    }
}
