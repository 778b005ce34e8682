/*
 * Robolectric tests for the image picker flow. ImagePickerBuilder starts a picker activity from
 * the caller, and the test rebuilds that activity from the captured intent. Where a camera intent
 * follows, the test answers it with a small bitmap through receiveResult and idles the main
 * looper. Each outcome reaches the OnPickResultListener and is recorded as
 * "code:firstPath:original". The ImagePickerManager singleton is reset before and after the
 * selection test, so its state does not leak into other tests.
 */
package com.ralrotia.ui.imagepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.GridView;

import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.ui.imagepicker.bean.ImageItem;
import com.ralrotia.ui.imagepicker.ui.ImageGridActivity;
import com.ralrotia.ui.imagepicker.ui.ImageTakeActivity;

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
public class ImagePickerTest {
    private Activity caller;
    private final List<String> results = new ArrayList<>();
    /**
     * For example, nothing picked with the original flag false gives "0::false"; the path part is
     * empty when the list is empty.
     */
    private final ImagePickerBuilder.OnPickResultListener listener = (code, items, original) ->
            results.add(code + ":" + (items.isEmpty() ? "" : items.get(0).path) + ":" + original);

    @Before
    public void setUp() {
        AppContextHolder.setAppContext(RuntimeEnvironment.getApplication());
        caller = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * ACTION_IMAGE_CAPTURE returns a thumbnail Bitmap under the "data" extra when no output URI is
     * given; this fake is an 8x6 ARGB bitmap.
     */
    private static Intent cameraResult() {
        Intent data = new Intent();
        data.putExtra("data", Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888));
        return data;
    }

    // LIB-22: a picture taken through the picker comes back to the listener as a JPEG item.
    @Test
    public void takePictureReturnsTheImage() {
        ImagePickerBuilder.create(caller).setResultListener(listener).startTakePicture();
        Intent toTake = shadowOf(caller).getNextStartedActivity();
        // The captured intent replays the builder's launch of ImageTakeActivity, whose setup then
        // starts the camera intent checked below.
        Activity take = Robolectric.buildActivity(ImageTakeActivity.class, toTake).setup().get();
        Intent camera = shadowOf(take).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(take).receiveResult(camera, Activity.RESULT_OK, cameraResult());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        // Splitting on ":" picks out the path, as long as the path itself contains no colon.
        String path = results.get(0).split(":")[1];
        // Code 1, a .jpg suffix and a non-empty file together show that the bitmap was written to
        // disk.
        assertTrue(results.get(0), results.get(0).startsWith("1:") && path.endsWith(".jpg") && new File(path).length() > 0);
    }

    @Test
    public void gridCameraCellPicksTheNewPicture() {
        ImagePickerOptions options = new ImagePickerOptions();
        // Single selection, so the picture taken from the grid finishes the grid with that one
        // image.
        options.multiSelect = false;
        ImagePickerBuilder.create(caller).setOptions(options).setResultListener(listener).start();
        Intent toGrid = shadowOf(caller).getNextStartedActivity();
        ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class, toGrid).setup().get();
        GridView gridView = findGrid(grid);
        // Clicking position 0 (no view, id 0) leads the grid to start an activity, which is then
        // answered as a camera.
        gridView.performItemClick(null, 0, 0);
        Intent camera = shadowOf(grid).getNextStartedActivity();
        shadowOf(grid).receiveResult(camera, Activity.RESULT_OK, cameraResult());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        // The original flag comes back false.
        assertTrue(results.get(0).startsWith("1:") && results.get(0).endsWith(":false"));
        assertTrue(grid.isFinishing());
    }

    @Test
    public void leavingTheGridAnswersNothingPicked() {
        ImagePickerBuilder.create(caller).setResultListener(listener).start();
        ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        // Backing out of the grid reports code 0 with no items.
        grid.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[0::false]", results.toString());
    }

    @Test
    public void selectionIsByPathAndNotifiesOnce() {
        ImagePickerManager manager = ImagePickerManager.getInstance();
        // The manager is a shared singleton, so the test resets it at the start and at the end.
        manager.reset();
        List<ImageItem> notified = new ArrayList<>();
        manager.addListener(new ImagePickerManager.ImageSelectionListener() {
            public void onImageSelected(ImageItem imageItem) { notified.add(imageItem); }
            public void onImagesLoaded(List<com.ralrotia.ui.imagepicker.bean.ImageFolder> folders) { }
        });
        ImageItem a = new ImageItem();
        a.path = "/sdcard/a.jpg";
        ImageItem same = new ImageItem();
        same.path = "/sdcard/a.jpg";
        manager.selectImage(a);
        // Both items have the same path, so the second select adds nothing and sends no
        // notification.
        manager.selectImage(same);
        assertEquals(1, manager.getSelectedCount());
        assertTrue(manager.isSelected(same));
        manager.deselectImage(same);
        assertEquals(0, manager.getSelectedCount());
        // One notification for the select and one for the deselect.
        assertEquals(2, notified.size());
        manager.reset();
    }

    /**
     * The grid is taken as the first child of the content view's first child, so any change to the
     * grid screen's view tree breaks this lookup.
     */
    private static GridView findGrid(Activity activity) {
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        return (GridView) ((android.view.ViewGroup) content.getChildAt(0)).getChildAt(0);
    }
}
