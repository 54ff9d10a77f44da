/*
 * A RecyclerView that drops its adapter each time it is detached from a window, so the adapter and
 * its bound views are let go instead of staying tied to a view that is off screen.
 */
package com.lanvelin.idalailamp3offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow() {
        // The superclass detach handling runs first, and only then is the adapter swapped out.
        super.onDetachedFromWindow();
        // Remove the adapter and recycle the existing views when detached.
        swapAdapter(null, true);
    }
}
