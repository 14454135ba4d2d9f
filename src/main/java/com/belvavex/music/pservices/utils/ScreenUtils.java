/*
 * Reports the display size from the current resources.
 */
package com.belvavex.music.pservices.utils;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

public class ScreenUtils {

    /** The screen's size in pixels. */
    public static Point getScreenSize(Context context) {
        // The values follow the current orientation, so width and height swap when the screen
        // rotates.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }
}
