/*
 * Checks the app's view widgets under Robolectric. ColumnGridLayoutManager takes its span count
 * from the laid-out width on a wide screen and keeps the given count on a narrow one.
 * DetachingRecyclerView drops its adapter when it is removed from its window.
 * CustomCheckboxPreference lets its title wrap once bound.
 */
package com.lanvelin.idalailamp3offline;

import android.app.Activity;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class WidgetsTest extends AppTest {
    /**
     * JUnit makes one test object per test method, so each test gets a new plain activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Makes the view the whole content at the given pixel width and 500 px high, then idles so
     * that it is measured and laid out.
     */
    private RecyclerView show(int width) {
        RecyclerView view = new RecyclerView(activity);
        activity.setContentView(view, new ViewGroup.LayoutParams(width, 500));
        idle();
        return view;
    }

    /** The span count when the manager is given to a view already laid out at this width. */
    private int measuredSpanCount(int width, int minSpanCount) {
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, minSpanCount);
        show(width).setLayoutManager(manager);
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "sw600dp-w1200dp-h800dp-mdpi")
    public void onATabletTheColumnsFitTheScreen() {
        // At mdpi one dp is one pixel. At 2400 px wide the count rises from 4 to 8, while at 1000
        // px it stays at the given 4.
        assertEquals(8, measuredSpanCount(2400, 4));
        // the example of the manager's comment
        assertEquals(4, measuredSpanCount(1000, 4));

        // a view not measured yet is recalculated once it is laid out
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 4);
        view.setLayoutManager(manager);
        activity.setContentView(view, new ViewGroup.LayoutParams(2400, 500));
        // Before layout the count is still the given 4. The layout done on idle raises it to 8.
        assertEquals(4, manager.getSpanCount());
        idle();
        assertEquals(8, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-mdpi")
    public void onAPhoneTheSpanCountIsKept() {
        // The same 2400 px width on a w400dp screen keeps the count at 4.
        assertEquals(4, measuredSpanCount(2400, 4));
    }

    @Test
    public void aDetachingRecyclerViewDropsItsAdapterWhenItLeavesTheWindow() {
        DetachingRecyclerView view = new DetachingRecyclerView(activity);
        view.setLayoutManager(new ColumnGridLayoutManager(activity, 1));
        view.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(activity)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        // Attaching the view and idling lays it out with its one-item adapter.
        activity.setContentView(view);
        idle();
        assertNotNull(view.getAdapter());

        ((ViewGroup) view.getParent()).removeView(view);

        // Removing the view from its parent takes it out of the window, and the adapter is then
        // null.
        assertNull(view.getAdapter());
    }

    @Test
    public void aCustomCheckboxPreferenceTitleWraps() {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A long title that does not fit on one line of the screen");
        View view = LayoutInflater.from(activity).inflate(preference.getLayoutResource(), null);
        TextView title = view.findViewById(android.R.id.title);
        // The inflated layout starts with a one-line title, and binding raises the limit above
        // one.
        assertEquals(1, title.getMaxLines());

        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));

        assertTrue(title.getMaxLines() > 1);
    }
}
