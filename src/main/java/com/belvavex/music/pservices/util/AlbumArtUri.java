/*
 * Builds MediaStore album-art Uris for album ids, such as Song.albumId.
 */
package com.belvavex.music.pservices.util;

import android.content.ContentUris;
import android.net.Uri;

public class AlbumArtUri {

    private static final Uri ALBUM_ART = Uri.parse("content://media/external/audio/albumart");

    /** The MediaStore album-art Uri of this album. */
    public static Uri fromAlbumId(long albumId) {
        // The album id is appended as the last path segment.
        return ContentUris.withAppendedId(ALBUM_ART, albumId);
    }
}
