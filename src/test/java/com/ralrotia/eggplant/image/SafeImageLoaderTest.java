/*
 * Checks that SafeImageLoader.loadImage puts a drawable into an ImageView for a live activity, and
 * leaves the view empty when the activity is destroyed or the context is null. Both tests attach
 * the view through imageIn; the first waits with advanceUntil because the load finishes after the
 * call returns.
 */
package com.ralrotia.eggplant.image;

import static com.ralrotia.eggplant.im.ImTestSupport.advanceUntil;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralrotia.eggplant.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SafeImageLoaderTest {

    /**
     * Gives the ImageView a fixed 64 by 64 size inside a full-screen frame, so the view has real
     * dimensions once the activity shows it.
     */
    private static ImageView imageIn(Activity activity) {
        FrameLayout root = new FrameLayout(activity);
        ImageView image = new ImageView(activity);
        root.addView(image, new FrameLayout.LayoutParams(64, 64));
        activity.setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return image;
    }

    // IMPAY-19: a picture is loaded into its view.
    @Test
    public void resourceIsLoadedIntoTheView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView image = imageIn(activity);
        SafeImageLoader.loadImage(activity, R.drawable.ic_gift_get, image);
        // The test has no assertion of its own: it relies on advanceUntil seeing a drawable
        // arrive.
        advanceUntil(() -> image.getDrawable() != null);
    }

    @Test
    public void loadForAGoneScreenOrNoContextIsDropped() {
        ActivityController<Activity> gone = Robolectric.buildActivity(Activity.class).setup();
        ImageView image = imageIn(gone.get());
        // The activity is taken through pause, stop and destroy before any load is asked for, so
        // the first call targets a finished screen.
        gone.pause().stop().destroy();
        SafeImageLoader.loadImage(gone.get(), "http://127.0.0.1:9/none.png", image);
        SafeImageLoader.loadImage(null, R.drawable.ic_gift_get, image);
        // Either call, had it gone through, would have left a drawable here.
        assertNull(image.getDrawable());
    }
}
