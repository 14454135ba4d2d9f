/*
 * Reads playback options from the default shared preferences through one process-wide instance.
 */
package com.belvavex.music.pservices.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PlaybackSettings {

    private static final String GAPLESS_PLAYBACK = "gapless_playback";

    private static PlaybackSettings instance;

    private final SharedPreferences preferences;

    /**
     * The application context is kept so that the singleton does not hold on to an activity.
     */
    private PlaybackSettings(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static synchronized PlaybackSettings getInstance(Context context) {
        if (instance == null) {
            instance = new PlaybackSettings(context);
        }
        return instance;
    }

    public boolean isGaplessPlayback() {
        // This is false until the user enables it.
        return preferences.getBoolean(GAPLESS_PLAYBACK, false);
    }
}
