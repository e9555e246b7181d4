/*
 * Robolectric tests of ColumnGridLayoutManager's column count. They cover calculateSpanCount from
 * a given minimum and the view's width against the screen, and the count the manager sets on a
 * global layout and keeps across detach and reattach.
 */
package com.daldavan.vannyvabiola;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.ref.WeakReference;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    private static ColumnGridLayoutManager managerOf(RecyclerView view) {
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(view.getContext(), 2);
        view.setLayoutManager(manager);
        // The view is never attached to a window here, so the manager is handed its view directly
        // through recyclerViewRef.
        manager.recyclerViewRef = new WeakReference<RecyclerView>(view);
        return manager;
    }

    /** The example of calculateSpanCount's comment: a 720-wide screen, a minimum of 2, a 1080-wide view. */
    @Test
    @Config(qualifiers = "w720dp-h1280dp-mdpi")
    public void spanCountGivesTheColumnWidthClosestToTheScreenShare() {
        RecyclerView view = new RecyclerView(RuntimeEnvironment.getApplication());
        ColumnGridLayoutManager manager = managerOf(view);
        // Before any layout the view is 0 wide and the minimum 2 is returned. At 1080 px on the
        // 720 px screen the global layout sets 3 columns of 360 px, half the screen each, and a
        // 5000 px width gives 10.
        assertEquals(2, manager.calculateSpanCount(2));
        view.layout(0, 0, 1080, 100);
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(3, manager.getSpanCount());
        view.layout(0, 0, 5000, 100);
        assertEquals(10, manager.calculateSpanCount(2));
    }

    /** Detached and attached again, as when the screen comes back, the grid keeps its columns. */
    @Test
    @Config(qualifiers = "w720dp-h1280dp-mdpi")
    public void reattachingKeepsTheSpanCount() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        activity.setContentView(frame);
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(manager);
        frame.addView(view, 1080, 100);
        // Idling 100 ms lets the layout pass and its global layout callback run before the count
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(3, manager.getSpanCount());
        frame.removeView(view);
        frame.addView(view, 1080, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    public void aNarrowScreenKeepsTheMinimum() {
        RecyclerView view = new RecyclerView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 1080, 100);
        // Without the 720dp qualifier the default screen applies, and the same 1080 px width
        // yields only the minimum of 2.
        assertEquals(2, managerOf(view).calculateSpanCount(2));
    }
}
