/*
 * Checks the two bottom-sheet pickers. Each picker is built on an activity wrapped in AppTheme and
 * shown, then driven by clicking buttons in the latest dialog that ShadowDialog recorded. The
 * listener result is captured in an AtomicReference so the test can assert on it after the click.
 */
package com.ralrotia.eggplant.userRegister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.support.design.widget.BottomSheetDialog;
import android.view.ContextThemeWrapper;

import com.ralrotia.eggplant.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickerTest {
    private Context context;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The pickers get the activity wrapped in AppTheme, so their views inflate with the app's
        // theme.
        context = new ContextThemeWrapper(activity, R.style.AppTheme);
    }

    /**
     * This returns whichever dialog was shown last, so it must be called after show() to refer to
     * the picker just opened.
     */
    private static BottomSheetDialog shown() {
        return (BottomSheetDialog) ShadowDialog.getLatestDialog();
    }

    // LOGIN-15
    @Test
    public void ageRangeIsConfirmed() {
        AgeRangeSelector selector = new AgeRangeSelector(context);
        AtomicReference<int[]> range = new AtomicReference<>();
        selector.setListener((min, max) -> range.set(new int[]{min, max}));
        // A preset range of 20 to 35, confirmed without changes, must come back to the listener as
        // min 20 and max 35.
        selector.setRange(20, 35);
        selector.show();
        shown().findViewById(R.id.confirm_button).performClick();
        assertEquals(20, range.get()[0]);
        assertEquals(35, range.get()[1]);
        // Confirming also dismisses the sheet.
        assertFalse(shown().isShowing());
    }

    // LOGIN-16
    @Test
    public void provinceAndCityArePicked() {
        CityPicker picker = new CityPicker(context);
        AtomicReference<String> picked = new AtomicReference<>();
        picker.setListener(new CityPicker.CityPickListener() {
            @Override
            public void onCancelled() {
                picked.set("cancelled");
            }

            @Override
            public void onCitySelected(String province, String city) {
                picked.set(province + "/" + city);
            }
        });
        picker.show();
        // Pressing OK without scrolling must still give both a non-empty province and a non-empty
        // city, joined by a slash.
        shown().findViewById(R.id.date_picker_ok).performClick();
        assertNotNull(picked.get());
        String[] parts = picked.get().split("/");
        assertTrue(parts.length == 2 && !parts[0].isEmpty() && !parts[1].isEmpty());

        // A second picker writes the same reference. Its onCitySelected would store only the
        // province, so reading "cancelled" shows that cancel reached onCancelled and not
        // onCitySelected.
        CityPicker again = new CityPicker(context);
        again.setListener(new CityPicker.CityPickListener() {
            @Override
            public void onCancelled() {
                picked.set("cancelled");
            }

            @Override
            public void onCitySelected(String province, String city) {
                picked.set(province);
            }
        });
        again.show();
        shown().findViewById(R.id.date_picker_cancel).performClick();
        assertEquals("cancelled", picked.get());
    }
}
