/*
 * Grid layout manager that raises its span count to suit the RecyclerView's actual width. Each
 * attach, and the first layout after a zero-width attach, recomputes the count through
 * calculateSpanCount. That method aims for columns about as wide as the screen width divided by
 * the constructor's span count. A weak reference to the attached view feeds the calculation and is
 * emptied on detach.
 */
package com.daldavan.vannyvabiola;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
        minSpanCount = spanCount;
    }

    /** The span count given at construction, the minimum of every recalculation. */
    private final int minSpanCount;

    /**
     * Picks the count from minSpanCount up to minSpanCount + 8 whose column width is closest to
     * the target. For example, a 1080 screen with minimum 2 gives a target of 540; a 1600-wide
     * view then tries 2 (800, off by 260), 3 (533, off by 7) and 4 (400, off by 140), which is
     * worse than before, so the loop stops and returns 3.
     */
    protected final int calculateSpanCount(int minSpanCount) {
        final RecyclerView rv = recyclerViewRef.get();
        if (null == rv) {
            return minSpanCount;
        }
        // An unmeasured view would yield zero-width columns, so the minimum is used for now and a
        // one-shot listener recomputes after layout.
        if (rv.getWidth() == 0) {
            rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(rv));
            return minSpanCount;
        }
        final Context context = rv.getContext();
        if (!ScreenUtils.canFitColumns(context))
        {
            return minSpanCount;
        }

        final int currentWidth = rv.getWidth();
        final int columnMaxWidth = ScreenUtils.getScreenWidth(context) / minSpanCount;
        // minDistance holds the smallest distance observed so far between
        // the resulting column width and columnMaxWidth.
        int minDistance = Integer.MAX_VALUE;
        int bestSpanCount = minSpanCount;
        // previousDistance holds the distance calculated in the previous
        // iteration; the search stops as soon as the distance grows again.
        int previousDistance = Integer.MAX_VALUE;
        // Column width only shrinks as the count grows, so the loop breaks once a distance exceeds
        // the previous one.
        for (int spanCount = minSpanCount, ceiling = spanCount + 9; spanCount < ceiling; ++spanCount) {
            final int currentDistance = Math.abs(currentWidth / spanCount - columnMaxWidth);
            if (currentDistance < minDistance) {
                minDistance = currentDistance;
                bestSpanCount = spanCount;
            } else if (currentDistance > previousDistance) {
                break;
            }
            previousDistance = currentDistance;
        }
        return bestSpanCount;
    }

    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    @Override
    public void onAttachedToWindow(final RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // The span count given at construction serves as the minimum, so each attach gives the
        // same span count for the same width.
        setSpanCount(calculateSpanCount(minSpanCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView view, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // The weak reference never keeps the view alive; after detach it is empty, so calculations
        // fall back to the minimum.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Mirrors the last value passed to setSpanCount.
     */
    protected int spanCount;

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountListener
            implements ViewTreeObserver.OnGlobalLayoutListener
    {

        private RecyclerView recyclerView;

        public SpanCountListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout()
        {
            // The listener removes itself before recalculating, so it runs for one layout only;
            // below Jelly Bean the older removal method is used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else
            {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(calculateSpanCount(minSpanCount));
        }

    }

}
