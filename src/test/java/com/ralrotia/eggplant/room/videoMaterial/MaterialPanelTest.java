/*
 * Drives MaterialPanel inside a Robolectric activity and records what its callback hands on. A
 * filter is recorded as its LUT file name, or "no filter" when the callback gets null, and a
 * material as its name. setUp adds the panel to the content view at a fixed height, shows it and
 * idles the main looper so the grids have cells before the tests read them. The tests cover
 * picking and confirming on both tabs, the loading mask with its toast and progress text, and
 * hiding the panel by tapping outside it.
 */
package com.ralrotia.eggplant.room.videoMaterial;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.eggplant.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// RGIFT-30: the background-material and beauty-filter panel hands on what was picked.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MaterialPanelTest {
    private MaterialPanel panel;
    private final List<String> picked = new ArrayList<>();

    @Before
    public void setUp() {
        AppContextHolder.setAppContext(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The panel is given a fixed height of 1200 px because a GridView only creates its child
        // cells during layout, and getChildAt needs them.
        panel = new MaterialPanel(activity);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(panel,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1200));
        panel.setCallBack(new MaterialPanel.PanelCallback() {
            @Override
            public void onFilterSelected(FilterItem selected) {
                // The callback receives null when the chosen filter has been unpicked.
                picked.add(selected == null ? "no filter" : selected.lutFileName);
            }

            @Override
            public void onMaterialSelected(RemoteMaterialItem selected) {
                picked.add(selected.name);
            }
        });
        panel.show();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Both tabs use the same grid id, so the lookup has to start from the tab's own view.
     */
    private static GridView grid(View tab) {
        return tab.findViewById(R.id.layout_room_panel_gift_grid_view);
    }

    @Test
    public void pickedFilterAndNoMaterialAreHandedOn() {
        View materials = panel.findViewById(R.id.material_content_view);
        GridView cells = grid(materials);
        // The material tab holds 7 cells, and the first one is the no-effect entry.
        assertEquals(7, cells.getAdapter().getCount());
        assertEquals("不加效果", ((TextView) cells.getChildAt(0).findViewById(R.id.room_panel_item_gift_name)).getText().toString());
        cells.getChildAt(0).performClick();
        panel.findViewById(R.id.material_panel_change_button).performClick();

        long now = SystemClock.uptimeMillis();
        // The beauty tab is opened with a raw ACTION_DOWN at (1,1) rather than a click. This touch
        // alone swaps which content view is visible.
        panel.findViewById(R.id.material_panel_beauty_button).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        View beauty = panel.findViewById(R.id.beauty_content_view);
        assertEquals(View.VISIBLE, beauty.getVisibility());
        assertEquals(View.GONE, materials.getVisibility());
        // Idling lets the newly shown beauty grid lay out its cells before cell 3 is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        GridView filters = grid(beauty);
        filters.getChildAt(3).performClick();
        panel.findViewById(R.id.material_panel_change_button).performClick();
        // tapping the picked filter again unpicks it
        filters.getChildAt(3).performClick();
        panel.findViewById(R.id.material_panel_change_button).performClick();
        // One entry per pick followed by a change-button tap: the material name, then the LUT file
        // of filter cell 3, then null after the same cell is tapped a second time.
        assertEquals(Arrays.asList("不加效果", "baixi_lf.png", "no filter"), picked);
    }

    @Test
    public void loadingMaskBlocksTheChangeAndShowsProgress() {
        panel.setStatus(MaterialPanel.PanelStatus.LOADING);
        View mask = panel.findViewById(R.id.loading_mask_view);
        assertEquals(View.VISIBLE, mask.getVisibility());
        // While LOADING, a tap on the mask shows the loading toast instead of reaching the panel
        // underneath.
        mask.performClick();
        assertEquals("资源加载中...", ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(R.id.toast_content_text)).getText().toString());
        // Below 100 the text shows the loaded percentage; at 100 it changes to the applying
        // message.
        panel.setProgress(40);
        TextView tips = panel.findViewById(R.id.progress_text_view);
        assertEquals("已加载40%", tips.getText().toString());
        panel.setProgress(100);
        assertEquals("应用中，请稍等...", tips.getText().toString());
        panel.setStatus(MaterialPanel.PanelStatus.NORMAL);
        assertEquals(View.GONE, mask.getVisibility());
    }

    @Test
    public void outsideTapHidesThePanel() {
        panel.findViewById(R.id.material_panel_bg_layout).performClick();
        // Hiding only shows after the looper is idled, so it runs through posted work rather than
        // at the tap.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, panel.getVisibility());
    }
}
