package com.lanvelin.idalailamp3offline;

import android.content.Context;

public class ScreenUtils {
    /**
     * A tablet's smallest screen width is 600 dp or more.
     */
    public static boolean isTablet(Context context) {
        // The smaller of width and height, so the answer stays the same when the screen rotates.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The screen's width in pixels.
     */
    public static int getScreenWidth(Context context) {
        // Follows the current orientation, so it changes on rotation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
