/*
 * Stand-in for the device's media library: Android's MediaStore (authority "media"), which
 * Robolectric lacks. It answers queries on MediaStore.Audio.Media.EXTERNAL_CONTENT_URI from the
 * songs handed to addSong, with the columns the projection asks for. The start and the tests
 * register it with Robolectric.setupContentProvider(MediaLibraryProvider.class, MediaStore.AUTHORITY).
 */
package mediastore;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaLibraryProvider extends ContentProvider {

    private static final String[] COLUMNS = {
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DATE_MODIFIED,
            MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.IS_MUSIC};

    private final List<Map<String, Object>> songs = new ArrayList<>();

    /** Adds one song; its _ID and ALBUM_ID are its place in the library, counted from 1. */
    public void addSong(String path, String title, String artist, long duration) {
        long id = songs.size() + 1;
        Object[] values = {id, title, artist, path, id, new File(path).lastModified() / 1000, duration, 1};
        Map<String, Object> song = new HashMap<>();
        for (int i = 0; i < COLUMNS.length; i++) {
            song.put(COLUMNS[i], values[i]);
        }
        songs.add(song);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Any other URI gives null in this stub, unlike MediaStore, which also serves albums,
        // artists and other collections.
        if (!MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.equals(uri)) {
            return null;
        }
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Map<String, Object> song : songs) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                if (!song.containsKey(columns[i])) {
                    throw new IllegalArgumentException("No column " + columns[i] + " in " + Arrays.toString(COLUMNS));
                }
                row[i] = song.get(columns[i]);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
