package com.lanvelin.idalailamp3offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
	protected int spanCount;

	public ColumnGridLayoutManager(final Context context, final int spanCount) {
		super(context, spanCount);
	}

	/**
	 * Picks the column count whose width best matches the screen width divided by minSpanCount.
	 * Only tablets with a measured width get more than minSpanCount.
	 */
	protected final int calculateSpanCount(final int minSpanCount) {
		int spanCount;
		final RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null) {
			spanCount = minSpanCount;
		} else if (recyclerView.getWidth() == 0) {
			// we will have to trigger recalculation once view width gets available through a layout listener
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
			spanCount = minSpanCount;
		} else {
			final Context context = recyclerView.getContext();
			if (ScreenUtils.isTablet(context)) {
				final int recyclerViewWidth = recyclerView.getWidth();
				final int colsSpecWidth = ScreenUtils.getScreenWidth(context) / minSpanCount;
				int diff;
				int minDiff = Integer.MAX_VALUE;
				int minDiffSpanCount = minSpanCount;
				int lastDiff = Integer.MAX_VALUE;
				// The search stops once the difference starts to grow. For example, with a 1200 px
				// screen, a 1000 px view and a minimum of 4, the target is 300 px: 4 columns give
				// 250 (off by 50), 3 is not tried, 5 gives 200 (off by 100) and the loop stops, so
				// 4 is chosen.
				for (int factor = 0; factor < 9; factor++) { // try the minimum number of columns and up to 8 more, and see which would best meet our size specs
					int attemptedSpanCount = minSpanCount + factor;
					diff = Math.abs((recyclerViewWidth / attemptedSpanCount) - colsSpecWidth);
					if (diff < minDiff) {
						minDiff = diff;
						minDiffSpanCount = attemptedSpanCount;
					} else if (diff > lastDiff) {
						break; // the difference is growing again, so no better span count will follow
					}
					lastDiff = diff;
				}
				spanCount = minDiffSpanCount;
			} else {
				// add here any calculations you might want to perform for a span count for mobiles
				spanCount = minSpanCount;
			}
		}
		return spanCount;
	}

	@Override
	public void onAttachedToWindow(final RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);
		recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
		// The last span count is used as the minimum for the new calculation.
		setSpanCount(calculateSpanCount(spanCount));
	}
	
  @Override
  public void onDetachedFromWindow(final RecyclerView view, final RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(view, recycler);
    // Keeps the manager from holding on to a detached view and makes later calculations fall back
    // to the minimum.
    recyclerViewRef = new WeakReference<RecyclerView>(null);
  }

  @Override
  public void setSpanCount(final int spanCount) {
		super.setSpanCount(spanCount);
		// Cached so later recalculations start from the last applied count.
		this.spanCount = spanCount;
	}

	/** Recalculates the span count once the recycler view has been laid out. */
	protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView _view;
		
		public SpanCountUpdater(final RecyclerView view) {
			_view = view;
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			final View view = _view;
			// removeOnGlobalLayoutListener only exists from API 16; older versions need the
			// deprecated name.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			((GridLayoutManager) _view.getLayoutManager()).setSpanCount(calculateSpanCount(spanCount));
		}
	}
}
