/*
 * Checks TouchHandler's drag and fling recognition by feeding it synthetic MotionEvents and
 * recording each GestureListener callback as a string. A 1 px move stays within the touch slop and
 * produces no call. Later moves are reported as drag deltas, and ACTION_UP reports a fling,
 * recorded by the sign of vx.
 */
package com.ralrotia.imagepreview.photoview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TouchHandlerTest {

    // LIB-38: a drag past the touch slop moves by steps, and a quick release flings.
    @Test
    public void dragThenFling() {
        List<String> calls = new ArrayList<>();
        TouchHandler handler = new TouchHandler(RuntimeEnvironment.getApplication(), new GestureListener() {
            // Deltas are truncated to int so the recorded string is exact.
            public void onDrag(float dx, float dy) { calls.add("drag " + (int) dx + "," + (int) dy); }
            public void onFling(float x, float y, float vx, float vy) { calls.add("fling " + (vx < 0)); }
            public void onScale(float f, float x, float y) { calls.add("scale"); }
        });
        long t = SystemClock.uptimeMillis();
        handler.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        handler.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 101, 100, 0));
        // The move from x=100 to 101 is within the slop, so nothing is reported yet.
        assertTrue(calls.isEmpty());
        // The first drag is measured from the down point: 200−100 gives 100, not 200−101 = 99, so
        // the sub-slop move did not become the reference.
        handler.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, 100, 0));
        // The next delta is from the last reported point: (300−200, 110−100) = (100, 10).
        handler.onTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, 300, 110, 0));
        assertTrue(handler.isDragging());
        // The up at x=400 yields no drag, only the fling; for the string to read "fling true" the
        // listener must receive a negative vx.
        handler.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 400, 110, 0));
        assertEquals("[drag 100,0, drag 100,10, fling true]", calls.toString());
    }
}
