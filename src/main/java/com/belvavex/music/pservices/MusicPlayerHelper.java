/*
 * Builds the placeholder Song; each call returns a new instance that the caller owns.
 */
package com.belvavex.music.pservices;

import com.belvavex.music.data.models.Song;

public class MusicPlayerHelper {

    /** The "no song" Song: cursorId -1 and empty texts. */
    public static Song getDefaultSong() {
        return new Song(-1, "", "", "", -1, 0, 0);
    }
}
