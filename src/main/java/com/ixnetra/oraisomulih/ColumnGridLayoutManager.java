package com.ixnetra.oraisomulih;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * The original span count, as last passed to setSpanCount from outside. The fitted count is
     * set on the superclass alone, so each fit starts again from this one.
     */
    protected int spanCount;

    /**
     * Weak, so the layout manager does not keep a detached RecyclerView alive. While the reference
     * is empty, computeSpanCount returns its input unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeGlobalOnLayoutListener is the name used before API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // The fitted count bypasses the override, so spanCount keeps the original.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    protected final int computeSpanCount(int originalSpanCount) {

        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return originalSpanCount;
        }

        // Width is 0 before the first layout. The listener recomputes once and then removes
        // itself.
        if (recyclerView.getWidth() == 0) {
            // will retry when rec view's width is known.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
            return originalSpanCount;
        }

        final Context context = recyclerView.getContext();
        if ( DisplayUtils.isLargeScreen(context) ) {
            int rvWidth = recyclerView.getWidth();

            int newSpanCount = originalSpanCount;

            // Example: screen 1200 and original span 3 give a target column width of 400.
            // With rvWidth 1600, span 3 gives delta 133, span 4 gives 0, and span 5 gives 80, so
            // the loop stops and picks 4.
            int targetColumnWidth = DisplayUtils.getScreenWidth(context) / originalSpanCount;

            int bestDelta = Integer.MAX_VALUE;
            int lastDelta = Integer.MAX_VALUE;
            // Tries at most 9 spans, starting from the original.
            for (int i = originalSpanCount; i < originalSpanCount + 9; ++i) {
                int newDelta = Math.abs(rvWidth / i - targetColumnWidth);
                if (newDelta < bestDelta) {
                    bestDelta = newDelta;
                    newSpanCount = i;
                } else if (newDelta > lastDelta) {
                    // the delta became bigger again, that means we found the minimum already
                    break;
                }
                lastDelta = newDelta;
            }
            return newSpanCount;
        }
        else {
            return originalSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);

        super.setSpanCount( computeSpanCount(spanCount) );
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);

        // Cleared so that computeSpanCount falls back to the original count while detached.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
