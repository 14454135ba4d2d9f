/*
 * Stand-in for DebugLog of com.utility, the maker's own utility library, which no registry
 * serves: writes to android.util.Log at error level.
 */
package com.utility;

import android.util.Log;

public class DebugLog {

    private static final String TAG = "DebugLog";

    public static void loge(String message) {
        Log.e(TAG, message);
    }

    public static void loge(Exception e) {
        Log.e(TAG, e.getMessage(), e);
    }
}
