/*
 * Reads the screen's size class and width from the context's current resources.
 */
package com.ixnetra.oraisomulih;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts read from the context's resources.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * True when the screen's size class is large or xlarge.
     */
    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Size classes are ordered numbers, so xlarge also passes; small, normal and undefined
        // sizes give false.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The screen's width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
