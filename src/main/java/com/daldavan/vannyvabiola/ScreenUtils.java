/*
 * Reads a context's display metrics to size and switch the track grid layout.
 */
package com.daldavan.vannyvabiola;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen measures for laying out the track grid.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /** The screen's width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** Whether the screen is wide enough (600dp or more) for the grid to pick its columns. */
    public static boolean canFitColumns(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Pixels divided by density give dp: a 1200-pixel-wide screen at density 2.0 is 600dp and
        // passes, while at 2.5 it is 480dp and does not.
        return metrics.widthPixels / metrics.density >= 600;
    }
}
