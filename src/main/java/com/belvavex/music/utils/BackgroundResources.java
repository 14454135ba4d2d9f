/*
 * Lists the player background drawables with their names as strings.
 */
package com.belvavex.music.utils;

import equalizermusics.Playermusic.musiquemp3.audioplayers.musiclecteur.R;

/**
 * The player backgrounds. IDS and NAMES are parallel arrays and must stay index-aligned.
 */
public class BackgroundResources {

    /**
     * Index i here and NAMES[i] describe the same background. Adding or removing one means editing
     * both arrays at the same position.
     */
    public static final int[] IDS = {
            R.drawable.bakaza_bg1, R.drawable.bakaza_bg2, R.drawable.bakaza_bg3, R.drawable.bakaza_bg4, R.drawable.bakaza_bg5
    };

    public static final String[] NAMES = {
            "bakaza_bg1", "bakaza_bg2", "bakaza_bg3", "bakaza_bg4", "bakaza_bg5"
    };
}
