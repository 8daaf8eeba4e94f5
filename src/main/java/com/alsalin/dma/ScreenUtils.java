/*
 * Answers two screen questions from the Context's resources: whether the smallest width reaches
 * 600 dp, and the display width in pixels.
 */
package com.alsalin.dma;

import android.content.Context;

public final class ScreenUtils {

    private ScreenUtils() {
    }

    /** A tablet has a smallest screen width of 600 dp or more. */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** The screen width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
