/*
 * Holds small static helpers: looking up a drawable by name, showing a short toast and turning
 * milliseconds into text or a percentage.
 */
package com.belvavex.music.utils;

import android.content.Context;
import android.widget.Toast;

import java.util.Locale;

public class TimeFormat {

    /** The id of the drawable with this name, or 0 when there is none. */
    public static int getResourceId(String name, Context context) {
        // The lookup is by name at runtime, so a name from BackgroundResources.NAMES maps back to
        // its id.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static void showMessage(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /** "m:ss", or "h:mm:ss" from an hour up. */
    public static String formatDuration(long millis) {
        // Milliseconds are truncated to whole seconds. For example, 185000 gives 3:05, and 3725000
        // gives 3725 s, which is 1 hour, 62 % 60 = 2 minutes and 5 seconds, so 1:02:05.
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device language.
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** The position as a percentage of the duration, 0 to 100; 0 when the duration is 0 or less. */
    public static int getProgressPercent(long position, long duration) {
        if (duration <= 0) {
            return 0;
        }
        // Integer division truncates, and the result is clamped to 0 to 100. For example, 30000 of
        // 120000 gives 25, and a position past the end gives 100.
        return (int) Math.max(0, Math.min(100, position * 100 / duration));
    }
}
