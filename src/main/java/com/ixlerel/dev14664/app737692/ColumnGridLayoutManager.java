/*
 * Extends GridLayoutManager, treating its span count as a minimum. Once the RecyclerView is
 * attached and laid out, it raises the count so each column's width comes as close as possible to
 * a reference width from ThemeUtils. When the RecyclerView has no width yet, a one-shot global
 * layout listener repeats the calculation after layout. The widened count is written straight to
 * the superclass, so the caller's minimum in columnCount is kept for later recalculation.
 */
package com.ixlerel.dev14664.app737692;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * The minimum span count. It divides widths in computeSpanCount, so it must be positive.
     */
    protected int columnCount;
    /**
     * Weak, so the manager does not keep a RecyclerView alive. An empty reference means it is not
     * attached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // A span count set from outside becomes the next minimum. The widened one from
        // onAttachedToWindow and the layout listener goes to the superclass and leaves it alone.
        this.columnCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        super.setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    protected final int computeSpanCount(int minColumnCount) {
        final int maxAdditionalColumnCount = 9;
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return minColumnCount;
        }
        if (recyclerView.getWidth() == 0) {
            // Before the first layout there is no width to divide, so the minimum is returned now
            // and the listener recomputes later.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
        } else {
            final Context context = recyclerView.getContext();
            if (ThemeUtils.isColumnAdjustmentEnabled(context)) {
                final int widthInPixels = recyclerView.getWidth();
                // The target column width is the reference grid width split into the minimum
                // number of columns.
                final int columnWidthInPixels = ThemeUtils.getReferenceGridWidth(context) / minColumnCount;
                int prevColumnWidthDiff = Integer.MAX_VALUE;
                int bestColumnCount = minColumnCount;
                int bestColumnWidthDiff = prevColumnWidthDiff;
                // Tries the minimum and up to eight more columns, stopping once the difference
                // starts to grow. Example: reference 1000 and minimum 2 give a target of 500. At
                // width 1600, 2 columns give 800 (diff 300) and 3 give 533 (diff 33). 4 give 400
                // (diff 100, larger than 33), so the loop stops and returns 3.
                for (int i = 0; i < maxAdditionalColumnCount; i++) {
                    int columnCount = minColumnCount + i;
                    int columnWidth = widthInPixels / columnCount;
                    int columnWidthDiff = Math.abs(columnWidth - columnWidthInPixels);
                    if (columnWidthDiff < bestColumnWidthDiff) {
                        bestColumnCount = columnCount;
                        bestColumnWidthDiff = columnWidthDiff;
                    } else if (columnWidthDiff > prevColumnWidthDiff) {
                        break;
                    }
                    prevColumnWidthDiff = columnWidthDiff;
                }
                return bestColumnCount;
            }
        }
        return minColumnCount;
    }

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            final ViewTreeObserver obs = recyclerView.getViewTreeObserver();
            // The listener removes itself first so it runs only once. The older method name is
            // used before Jelly Bean, where removeOnGlobalLayoutListener does not exist. If the
            // width is still 0, the recomputation registers a new listener.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                obs.removeGlobalOnLayoutListener(this);
            } else {
                obs.removeOnGlobalLayoutListener(this);
            }
            int columns = computeSpanCount(columnCount);
            ColumnGridLayoutManager.super.setSpanCount(columns);
        }
    }
}
