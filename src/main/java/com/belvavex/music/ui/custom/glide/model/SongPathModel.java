/*
 * Wraps a song file path as the key for a Glide load.
 */
package com.belvavex.music.ui.custom.glide.model;

/**
 * Glide model for the picture embedded in a song file, loaded by SongPathModelLoader.
 */
public class SongPathModel {

    public final String path;

    public SongPathModel(String path) {
        this.path = path;
    }
}
