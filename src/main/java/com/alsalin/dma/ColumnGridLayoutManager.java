/*
 * Adapts a grid's column count to the width of the RecyclerView it is attached to. On attach, the
 * view is held in a weak reference and the count is recalculated from the base count stored by
 * setSpanCount; if the view has no width yet, a one-shot layout listener repeats the calculation
 * after layout. The count changes only on tablets, growing so that column width stays near what
 * the base count gives across the full screen. Adjusted counts bypass the overridden setSpanCount
 * so that the base count is kept.
 */
package com.alsalin.dma;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int spanCount;

    /**
     * Runs the span calculation once, after the next layout pass, when the view has a width.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        // removeGlobalOnLayoutListener
        @Override
        public final void onGlobalLayout() {
            // Removes itself before recalculating so it fires only once; older API levels offer
            // only the deprecated removal method.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Calls super directly so the base spanCount field stays unchanged.
            ColumnGridLayoutManager.super.setSpanCount(
              ColumnGridLayoutManager.this.calculateSpanCount(spanCount));
        }
    }

    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int calculateSpanCount(int spanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        final int width = recyclerView.getWidth();
        // Zero width means the view has not been laid out yet, so this returns the base count now
        // and defers to the listener.
        if (width == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
              new SpanCountUpdater(recyclerView));
            return spanCount;
        }
        final Context context = recyclerView.getContext();
        if (ScreenUtils.isTablet(context)) {
            // The reference width is the full screen width split into the base count; it divides
            // by spanCount, so the base count must be nonzero.
            final int previousColumnWidthPx =
              ScreenUtils.getScreenWidth(context) / spanCount;

            int minDelta = Integer.MAX_VALUE;
            int bestColumnCount = spanCount;

            // pick the column count whose column width comes closest to the reference width
            int prevDelta = Integer.MAX_VALUE;
            // Tries spanCount through spanCount+8 and stops once the delta fails to improve and
            // grows. Example: screen 1200, base 3, view 1600: widths 533, 400 and 320 give deltas
            // 133, 0 and 80, so it returns 4.
            for (int additionalColumns = 0; additionalColumns < 9; additionalColumns++) {
                final int newColumnsCount = spanCount + additionalColumns;
                final int adjustedColumnWidthPx = width / newColumnsCount;
                final int delta = Math.abs(adjustedColumnWidthPx - previousColumnWidthPx);
                if (delta < minDelta) {
                    minDelta = delta;
                    bestColumnCount = newColumnsCount;
                } else if (delta > prevDelta) {
                    break;
                }
                prevDelta = delta;
            }
            return bestColumnCount;
        } else {
            return spanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference<RecyclerView>(view);
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Drops the view so that later calculations return the base count unchanged.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Keeps the count asked for (here or in the constructor) as the base that recalculations
        // start from; the adjusted counts go to super.setSpanCount.
        this.spanCount = spanCount;
    }
}
