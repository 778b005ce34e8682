/*
 * Robolectric tests for the custom pickers. A RangeSeekBar is given a range, step and selection,
 * then laid out at a fixed size and driven by synthetic touches, while its listener records every
 * change as text. A WheelAreaPicker is checked before and after its first wheel is scrolled by
 * advancing the fake clock and calling computeScroll by hand.
 */
package com.ralrotia.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ralrotia.ui.seekbar.OnRangeChangedListener;
import com.ralrotia.ui.seekbar.RangeSeekBar;
import com.ralrotia.ui.wheelpicker.WheelPicker;
import com.ralrotia.ui.wheelpicker.widgets.WheelAreaPicker;
import com.ralrotia.ui.wheelpicker.widgets.WheelJobsPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PickersTest {
    /**
     * JUnit creates a new instance for each test method, so each test gets a fresh resumed
     * activity from this initializer.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Measuring with EXACTLY specs and laying out at the origin gives the view fixed bounds
     * without a window pass; the touch x positions depend on those bounds.
     */
    private static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    private static void touch(View view, int action, float x) {
        // Only x varies; y is fixed at 10, the meta state is 0, and the down and event times are
        // both the current uptime.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    // LIB-32: the range bar snaps to whole steps and drags the nearer thumb.
    @Test
    public void rangeSeekBarSnapsAndDragsNearerThumb() {
        RangeSeekBar bar = new RangeSeekBar(activity);
        // The bar gets a parent before use, but that parent is never attached to the activity.
        new android.widget.FrameLayout(activity).addView(bar);
        List<String> changes = new ArrayList<>();
        bar.setOnRangeChangedListener(new OnRangeChangedListener() {
            public void onRangeChanged(RangeSeekBar view, float l, float r, boolean fromUser) { changes.add(Math.round(l) + "-" + Math.round(r) + (fromUser ? "u" : "")); }
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) { changes.add(isLeft ? "left" : "right"); }
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) { }
        });
        bar.setRange(18, 80, 1);
        bar.setSelectedRange(20.4f, 30);
        // The first change comes from code, so it has no "u" suffix; 20.4 rounds to 20 in the
        // listener.
        assertEquals("20-30", changes.get(0));
        layout(bar, 1000, 200);
        // On a 1000-wide bar with the thumbs at 20 and 30 of 18..80, x=990 is nearer the right
        // thumb, so tracking starts on the right; releasing there drags it to the maximum, 80.
        touch(bar, MotionEvent.ACTION_DOWN, 990);
        touch(bar, MotionEvent.ACTION_UP, 990);
        assertEquals("right", changes.get(1));
        assertEquals("20-80u", changes.get(changes.size() - 1));
    }

    // LIB-32: turning the province wheel refills the city wheel from the region data.
    @Test
    public void areaPickerLinksProvinceAndCity() {
        WheelAreaPicker area = new WheelAreaPicker(activity, null);
        assertEquals("北京", area.getProvince());
        assertEquals("北京", area.getCity());
        WheelPicker provinces = (WheelPicker) area.getChildAt(0);
        // Passing true animates the change, so the new selection only settles after the scroller
        // runs.
        provinces.setSelectedItemPosition(provinces.getData().indexOf("广东"), true);
        // Twenty steps of 100 ms give the scroller two seconds of simulated time; each
        // computeScroll advances it against the moved clock.
        for (int i = 0; i < 20; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            provinces.computeScroll();
        }
        assertEquals("广东", area.getProvince());
        assertEquals("广州", area.getCity());
        // A fresh jobs picker is checked only for its default job name.
        assertEquals("程序员", new WheelJobsPicker(activity, null).getJobName());
    }
}
