/*
 * Checks that a ColumnGridLayoutManager built with 3 spans changes its span count after layout on
 * a tablet but not on a phone. It also checks that the count holds after the view is detached and
 * attached again. Each test sets screen qualifiers, and spansAfterLayout builds the same 1600 px
 * grid of 12 items in a real activity.
 */
package com.alsalin.dma;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** Lays out a 1600 px wide grid that starts with 3 spans, re-attaches it and returns its span count. */
    private int spansAfterLayout() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final RecyclerView recyclerView = new RecyclerView(activity);
        final ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 12;
            }
        });
        final FrameLayout root = new FrameLayout(activity);
        // Fixed width of 1600 px, which at mdpi is also 1600 dp.
        root.addView(recyclerView, new FrameLayout.LayoutParams(1600, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(root);
        // Before layout has run, the count is still the one given to the constructor.
        assertEquals(3, layoutManager.getSpanCount());
        // Idling the main looper lets the pending measure and layout pass run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1600, recyclerView.getWidth());
        final int spans = layoutManager.getSpanCount();
        // Detached and attached again, the grid keeps its count.
        root.removeView(recyclerView);
        root.addView(recyclerView, new FrameLayout.LayoutParams(1600, ViewGroup.LayoutParams.MATCH_PARENT));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(spans, layoutManager.getSpanCount());
        return spans;
    }

    @Test
    @Config(qualifiers = "sw600dp-w1200dp-h600dp-mdpi")
    public void onATabletTheColumnsFollowTheViewWidth() {
        assertEquals(4, spansAfterLayout());
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-mdpi")
    public void onAPhoneTheColumnsStay() {
        assertEquals(3, spansAfterLayout());
    }
}
