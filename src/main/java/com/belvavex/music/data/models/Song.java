/*
 * A plain data holder for one library song, filled from MediaStore columns by MusicService and
 * saved by PlayerPreferences.
 */
package com.belvavex.music.data.models;

/**
 * One song of the device's library. Saved as Gson JSON by PlayerPreferences, so every field must
 * stay Gson-serialisable. A cursorId of -1 means no song.
 */
public class Song {

    public long cursorId;
    public String title;
    public String artistName;
    /** The file's path. */
    public String data;
    public long albumId;
    public long dateModified;
    /** In milliseconds. */
    public long duration;

    public Song(long cursorId, String title, String artistName, String data, long albumId, long dateModified, long duration) {
        this.cursorId = cursorId;
        this.title = title;
        this.artistName = artistName;
        this.data = data;
        this.albumId = albumId;
        this.dateModified = dateModified;
        this.duration = duration;
    }
}
