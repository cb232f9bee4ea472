/*
 * Checks that ColumnGridLayoutManager rescales its column count from its RecyclerView's width
 * against the reference width from ThemeUtils, each time the view is attached.
 */
package com.ixlerel.dev14664.app737692;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    @Test
    public void widensThreeColumnsToFourAt1600PxAgainstA1200PxReferenceOnEveryAttach() {
        Activity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(1200, ThemeUtils.getReferenceGridWidth(activity));
        FrameLayout frame = new FrameLayout(activity);
        RecyclerView recycler = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recycler.setLayoutManager(manager);
        // 3 columns × 1600 px / 1200 px reference = 4 columns.
        frame.addView(recycler, new FrameLayout.LayoutParams(1600, 100));
        activity.setContentView(frame);
        ShadowLooper.idleMainLooper();
        assertEquals(4, manager.getSpanCount());

        // Detaching and attaching again at the same width must leave the count at 4, not scale it
        // a second time.
        frame.removeView(recycler);
        frame.addView(recycler, new FrameLayout.LayoutParams(1600, 100));
        ShadowLooper.idleMainLooper();
        assertEquals(4, manager.getSpanCount());
    }
}
