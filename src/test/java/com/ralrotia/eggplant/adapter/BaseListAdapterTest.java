/*
 * Checks the generic list adapter through an anonymous subclass that maps every view type to one
 * title layout and writes "position:item" into its text view. A holder is created under a bare
 * FrameLayout and bound at position 1, which must give "1:乙". A second lookup of the same id must
 * return the same view instance. Adding to the backing list must show in the item count without
 * rebuilding the adapter.
 */
package com.ralrotia.eggplant.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralrotia.eggplant.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// APP-34: one row layout per view type, each row bound to its element; looked-up views are kept.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BaseListAdapterTest {

    @Test
    public void bindsEachRowToItsElement() {
        List<String> names = new ArrayList<>(Arrays.asList("甲", "乙"));
        BaseListAdapter<String> adapter = new BaseListAdapter<String>(names) {
            @Override
            public int getItemLayoutId(int viewType) {
                return R.layout.layout_main_nav_bar_title_view;
            }

            @Override
            public void bindItem(ItemViewHolder holder, String item, int position) {
                TextView text = holder.findView(R.id.main_nav_bar_title);
                text.setText(position + ":" + item);
            }
        };
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        BaseListAdapter.ItemViewHolder holder = adapter.createItemHolder(parent, 0);
        adapter.onBindViewHolder(holder, 1);
        TextView text = holder.findView(R.id.main_nav_bar_title);
        assertEquals("1:乙", text.getText().toString());
        assertSame(text, holder.findView(R.id.main_nav_bar_title));

        // The count going from 2 to 3 shows that the adapter reads the very list passed to it.
        names.add("丙");
        assertEquals(3, adapter.getItemCount());
    }
}
