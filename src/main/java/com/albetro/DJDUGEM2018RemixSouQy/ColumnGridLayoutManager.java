package com.albetro.DJDUGEM2018RemixSouQy;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
	protected int spanCount;
	protected WeakReference<RecyclerView> recyclerViewRef;
	
	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
		recyclerViewRef = new WeakReference<>(null);
	}
	
	/**
	 * Returns columns unchanged when there is no attached view, the width is still 0, or the
	 * screen is not large. columns must be positive, because it is used as a divisor.
	 */
	protected final int computeSpanCount(int columns) {
		int spanCount = columns;
		RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView != null) {
			// A width of 0 means the view has not been laid out yet, so the listener recomputes
			// after layout.
			if (recyclerView.getWidth() == 0) {
				// Not laid out yet -- recompute once the layout is known.
				recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
						new SpanLayoutListener(recyclerView));
			} else {
				Context context = recyclerView.getContext();
				if (DisplayUtils.isLargeScreen(context)) {
					// Compute how to repartition the screen in columns by minimizing the
					// difference between the actual and ideal column widths
					int width = recyclerView.getWidth();
					int idealWidth = DisplayUtils.getScreenWidth(context) / columns;
					int prevDelta = Integer.MAX_VALUE;
					int leastDelta = Integer.MAX_VALUE;
					// Tries columns through columns+8 and stops once the delta starts rising. For
					// example, with width 1800, screen width 1200 and columns 3, ideal is 400. The
					// deltas are 200, 50, 40, then 100, so the result is 5.
					for (int i = 0; i < 9; ++i) {
						int currentSpanCount = columns + i;
						// Measure the delta
						int delta = Math.abs((width / currentSpanCount) - idealWidth);
						if (delta < leastDelta) {
							// The difference between actual and ideal column widths is
							// decreasing -- this is the best fit so far.
							leastDelta = delta;
							spanCount = currentSpanCount;
						} else if (delta > prevDelta) {
							// We're done. The difference between actual and ideal column
							// widths is increasing again. We've found our best fit.
							break;
						}
						
						prevDelta = delta;
					}
				} else {
					recyclerView.getWidth();
				}
			}
		}
		
		return spanCount;
	}
	
	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		recyclerViewRef = new WeakReference<>(view);
		// The input is the span count asked for. The computed count goes to GridLayoutManager
		// alone, so a reattach starts from the same input.
		super.setSpanCount(computeSpanCount(spanCount));
	}
	
	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		// After detach, computeSpanCount returns its input unchanged.
		recyclerViewRef = new WeakReference<>(null);
	}
	
	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}
	
	protected final class SpanLayoutListener
			implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;
		
		public SpanLayoutListener(RecyclerView target) {
			recyclerView = target;
		}
		
		@Override
		public final void onGlobalLayout() {
			// The listener removes itself before recomputing, so it runs only once. APIs below 16
			// only have the older method name.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			ColumnGridLayoutManager.super.setSpanCount(
					computeSpanCount(spanCount));
		}
	}
}
