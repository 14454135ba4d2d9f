/*
 * Stores the player's user settings as single values under fixed string keys through
 * SharedPreference, with a typed getter and setter for each. Most values are booleans or longs
 * read back with a built-in default. Tab lists, sort choices and the background are kept as text
 * and converted on read, and the current song is kept as Gson JSON. Nothing is cached here: every
 * getter reads the store again, so the next matching getter sees what a setter wrote, and a getter
 * called before any write returns its default.
 */
package com.belvavex.music.data.local.store;

import android.content.Context;

import com.belvavex.music.data.models.Song;
import com.belvavex.music.data.models.sorts.AlbumSort;
import com.belvavex.music.data.models.sorts.ArtistSort;
import com.belvavex.music.data.models.sorts.PlaylistSort;
import com.belvavex.music.data.models.sorts.SongSort;
import com.belvavex.music.pservices.MusicPlayerHelper;
import com.belvavex.music.utils.BackgroundResources;
import com.belvavex.music.utils.TimeFormat;
import com.google.gson.GsonBuilder;
import com.utility.SharedPreference;

import java.io.File;
import java.util.Arrays;

public class PlayerPreferences {

    /**
     * Every key is the same prefix followed by the setting name; renaming a key makes values saved
     * under the old key unreachable, since the getters then fall back to their defaults.
     */
    private static final String TAB_SHOWED =
            "equalizermusics.Playermusic.musiquemp3.audioplayers.musiclecteurTAB_SHOWED";
    private static final String FIRST_APP_OPENED =
            "equalizermusics.Playermusic.musiquemp3.audioplayers.musiclecteurFIRST_APP_OPENED";
    private static final String SONG_SORT_BY =
            "equalizermusics.Playermusic.musiquemp3.audioplayers.musiclecteurSONG_SORT_BY";
    private static final String ALBUM_SORT_BY =
            "equalizermusics.Playermusic.musiquemp3.audioplayers.musiclecteurALBUM_SORT_BY";
    private static final String ARTIST_SORT_BY =
            "equalizermusics.Playermusic.musiquemp3.audioplayers.musiclecteurARTIST_SORT_BY";
    private static final String PLAYLIST_SORT_BY =
            "equalizermusics.Playermusic.musiquemp3.audioplayers.musiclecteurPLAYLIST_SORT_BY";
    private static final String SONG_SORT_ASCENDING =
            "equalizermusics.Playermusic.musiquemp3.audioplayers.musiclecteurSONG_SORT_ASCENDING";
    private static final String ALBUM_SORT_ASCENDING =
            "equalizermusics.Playermusic.musiquemp3.audioplayers.musiclecteurALBUM_SORT_ASCENDING";
    private static final String ARTIST_SORT_ASCENDING =
            "equalizermusics.Playermusic.musiquemp3.audioplayers.musiclecteurARTIST_SORT_ASCENDING";
    private static final String PLAYLIST_SORT_ASCENDING =
            "equalizermusics.Playermusic.musiquemp3.audioplayers.musiclecteurPLAYLIST_SORT_ASCENDING";
    private static final String DEFAULT_BACKGROUND =
            "equalizermusics.Playermusic.musiquemp3.audioplayers.musiclecteurDEFAULT_BACKGROUND_PLAYING_PLAYER";
    private static final String TIMER_SONG =
            "equalizermusics.Playermusic.musiquemp3.audioplayers.musiclecteurTIMER_SONG";
    private static final String GRID_ALBUM =
            "equalizermusics.Playermusic.musiquemp3.audioplayers.musiclecteurGRID_ALBUM";
    private static final String ON_OFF_HIDE_SONG =
            "equalizermusics.Playermusic.musiquemp3.audioplayers.musiclecteurON_OFF_HIDE_SONG";
    private static final String DURATION_HIDE_SONG =
            "equalizermusics.Playermusic.musiquemp3.audioplayers.musiclecteurDURATION_HIDE_SONG";
    private static final String ON_OFF_FADE_VOLUME =
            "equalizermusics.Playermusic.musiquemp3.audioplayers.musiclecteurON_OFF_FADE_VOLUME";
    private static final String ON_OFF_SHAKE_HAND =
            "equalizermusics.Playermusic.musiquemp3.audioplayers.musiclecteurON_OFF_SHAKE_HAND";
    private static final String ON_OFF_PLAY_LOCKSCREEN =
            "equalizermusics.Playermusic.musiquemp3.audioplayers.musiclecteurON_OFF_PLAY_LOCKSCREEN";
    private static final String SMART_PLAYLIST_SHOW =
            "equalizermusics.Playermusic.musiquemp3.audioplayers.musiclecteurSMART_PLAYLIST_SHOW";
    private static final String SAVE_PLAYED_SONG =
            "equalizermusics.Playermusic.musiquemp3.audioplayers.musiclecteurSAVE_PLAYED_SONG";
    private static final String CURRENT_SONG =
            "equalizermusics.Playermusic.musiquemp3.audioplayers.musiclecteurCURRENT_SONG";

    /**
     * The array is saved in Arrays.toString form, for example {5, 0, 2} becomes "[5, 0, 2]", which
     * is the shape getTabsShown parses back.
     */
    public static void setTabsShown(Context context, Integer[] tabsShown) {
        SharedPreference.setString(context, TAB_SHOWED, Arrays.toString(tabsShown));
    }

    public static Integer[] getTabsShown(Context context) {
        // Parsing strips both brackets, splits on commas and trims each piece: "[5, 0, 2]" gives
        // "5", " 0", " 2", then 5, 0, 2. The default text gives the six tabs 0 to 5.
        String[] items = SharedPreference.getString(context, TAB_SHOWED, "[0,1,2,3,4,5]")
                .replace("[", "")
                .replace("]", "")
                .split(",");
        Integer[] tabs = new Integer[items.length];
        for (int i = 0; i < tabs.length; i++) {
            tabs[i] = Integer.parseInt(items[i].trim());
        }
        // Sorting makes the result ascending whatever order was passed to setTabsShown, so {5, 0,
        // 2} comes back as {0, 2, 5}.
        Arrays.sort(tabs);
        return tabs;
    }



    public static void setFirstAppOpened(Context context, boolean isFirstAppOpened) {
        SharedPreference.setBoolean(context, FIRST_APP_OPENED, isFirstAppOpened);
    }

    /**
     * Reports true until setFirstAppOpened stores false, because true is the default.
     */
    public static boolean isFirstAppOpened(Context context) {
        return SharedPreference.getBoolean(context, FIRST_APP_OPENED, true);
    }


    /**
     * The sort choice is stored as the enum's toString text and the getter turns it back with
     * valueOf; the album, artist and playlist sorts below use the same pairing.
     */
    public static void setSongSort(Context context, SongSort s) {
        SharedPreference.setString(context, SONG_SORT_BY, s.toString());
    }

    public static SongSort getSongSort(Context context) {
        // With nothing stored, the NAME text is used, so songs sort by NAME until a choice is
        // saved; the other three sort getters default the same way.
        return SongSort.valueOf(SharedPreference.getString(context, SONG_SORT_BY, SongSort.NAME.toString()));
    }

    public static void setAlbumSort(Context context, AlbumSort s) {
        SharedPreference.setString(context, ALBUM_SORT_BY, s.toString());
    }

    public static AlbumSort getAlbumSort(Context context) {
        return AlbumSort.valueOf(SharedPreference.getString(context, ALBUM_SORT_BY, AlbumSort.NAME.toString()));
    }

    public static void setArtistSort(Context context, ArtistSort s) {
        SharedPreference.setString(context, ARTIST_SORT_BY, s.toString());
    }

    public static ArtistSort getArtistSort(Context context) {
        return ArtistSort.valueOf(SharedPreference.getString(context, ARTIST_SORT_BY, ArtistSort.NAME.toString()));
    }

    public static void setPlaylistSort(Context context, PlaylistSort s) {
        SharedPreference.setString(context, PLAYLIST_SORT_BY, s.toString());
    }

    public static PlaylistSort getPlaylistSort(Context context) {
        return PlaylistSort.valueOf(SharedPreference.getString(context, PLAYLIST_SORT_BY, PlaylistSort.NAME.toString()));
    }

    public static void setSongSortAscending(Context context, boolean value) {
        SharedPreference.setBoolean(context, SONG_SORT_ASCENDING, value);
    }

    /**
     * All four ascending flags default to true, and each list type keeps its own flag apart from
     * its sort key.
     */
    public static boolean isSongSortAscending(Context context) {
        return SharedPreference.getBoolean(context, SONG_SORT_ASCENDING, true);
    }

    public static void setAlbumSortAscending(Context context, boolean value) {
        SharedPreference.setBoolean(context, ALBUM_SORT_ASCENDING, value);

    }

    public static boolean isAlbumSortAscending(Context context) {
        return SharedPreference.getBoolean(context, ALBUM_SORT_ASCENDING, true);
    }

    public static void setArtistSortAscending(Context context, boolean value) {
        SharedPreference.setBoolean(context, ARTIST_SORT_ASCENDING, value);

    }

    public static boolean isArtistSortAscending(Context context) {
        return SharedPreference.getBoolean(context, ARTIST_SORT_ASCENDING, true);
    }

    public static void setPlaylistSortAscending(Context context, boolean value) {
        SharedPreference.setBoolean(context, PLAYLIST_SORT_ASCENDING, value);

    }

    public static boolean isPlaylistSortAscending(Context context) {
        return SharedPreference.getBoolean(context, PLAYLIST_SORT_ASCENDING, true);
    }

    /**
     * The background is kept as a resource name rather than an id, and each read passes the stored
     * name, or the default name when none is stored, to TimeFormat.getResourceId to get an id
     * back.
     */
    public static int getDefaultBackground(Context context) {
        return TimeFormat.getResourceId(SharedPreference.getString(context, DEFAULT_BACKGROUND, "bakaza_bg5"), context);
    }

    /**
     * BackgroundResources.IDS and NAMES are read as parallel arrays: the name at the index where
     * the id matches is what gets saved. An id not found in IDS writes nothing, so the earlier
     * stored name stays.
     */
    public static void setDefaultBackground(Context context, int id) {
        for (int i = 0; i < BackgroundResources.IDS.length; i++) {
            if (id == BackgroundResources.IDS[i]) {
                String name = BackgroundResources.NAMES[i];
                SharedPreference.setString(context, DEFAULT_BACKGROUND, name);
                return;
            }
        }
    }


    public static long getSongTimer(Context context) {
        // Returns 0 when no timer value has been saved.
        return SharedPreference.getLong(context, TIMER_SONG, 0);
    }

    public static void setSongTimer(Context context, long timer) {
        SharedPreference.setLong(context, TIMER_SONG, timer);
    }

    public static boolean isGridAlbum(Context context) {
        return SharedPreference.getBoolean(context, GRID_ALBUM, false);
    }

    public static void setGridAlbum(Context context, boolean status) {
        SharedPreference.setBoolean(context, GRID_ALBUM, status);
    }

    public static void setHideSongEnabled(Context context, boolean enable) {
        SharedPreference.setBoolean(context, ON_OFF_HIDE_SONG, enable);
    }

    public static boolean isHideSongEnabled(Context context) {
        return SharedPreference.getBoolean(context, ON_OFF_HIDE_SONG, false);
    }

    public static void setHideSongDuration(Context context, long duration) {
        SharedPreference.setLong(context, DURATION_HIDE_SONG, duration);
    }

    public static long getHideSongDuration(Context context) {
        // Returns 3000 when setHideSongDuration has never been called; whether the feature is on
        // is kept in the separate ON_OFF_HIDE_SONG flag.
        return SharedPreference.getLong(context, DURATION_HIDE_SONG, 3000);
    }

    public static void setFadeVolumeEnabled(Context context, boolean enable) {
        SharedPreference.setBoolean(context, ON_OFF_FADE_VOLUME, enable);
    }

    public static boolean isFadeVolumeEnabled(Context context) {
        return SharedPreference.getBoolean(context, ON_OFF_FADE_VOLUME, false);
    }

    public static void setShakeHandEnabled(Context context, boolean enable) {
        SharedPreference.setBoolean(context, ON_OFF_SHAKE_HAND, enable);
    }

    public static boolean isShakeHandEnabled(Context context) {
        return SharedPreference.getBoolean(context, ON_OFF_SHAKE_HAND, false);
    }

    public static void setLockscreenPlayEnabled(Context context, boolean enable) {
        SharedPreference.setBoolean(context, ON_OFF_PLAY_LOCKSCREEN, enable);
    }

    public static boolean isLockscreenPlayEnabled(Context context) {
        return SharedPreference.getBoolean(context, ON_OFF_PLAY_LOCKSCREEN, false);
    }

    /**
     * Off by default; hideSmartPlaylist and showSmartPlaylist write the fixed values false and
     * true instead of taking a flag.
     */
    public static boolean isSmartPlaylistShown(Context context) {
        return SharedPreference.getBoolean(context, SMART_PLAYLIST_SHOW, false);
    }

    public static void hideSmartPlaylist(Context context) {
        SharedPreference.setBoolean(context, SMART_PLAYLIST_SHOW, false);
    }

    public static void showSmartPlaylist(Context context) {
        SharedPreference.setBoolean(context, SMART_PLAYLIST_SHOW, true);
    }

    public static boolean isSavePlayedSong(Context context) {
        return SharedPreference.getBoolean(context, SAVE_PLAYED_SONG, false);
    }

    public static void setSavePlayedSong(Context context, boolean isSavePlayedSong) {
        SharedPreference.setBoolean(context, SAVE_PLAYED_SONG, isSavePlayedSong);
    }

    /**
     * The whole Song is serialised to one JSON string with a new Gson instance; getCurrentSong
     * parses it back the same way.
     */
    public static void setCurrentSong(Context context, Song s) {
        SharedPreference.setString(context, CURRENT_SONG, new GsonBuilder().create().toJson(s));
    }

    /**
     * Falls back to MusicPlayerHelper.getDefaultSong() in three cases: nothing stored, JSON that
     * parses to null, or a song whose data path no longer names an existing file.
     */
    public static Song getCurrentSong(Context context) {
        String s = SharedPreference.getString(context, CURRENT_SONG, null);
        if (s != null) {
            Song song = new GsonBuilder().create().fromJson(s, Song.class);
            // The file check rejects stale entries, so a stored song is returned only while new
            // File(song.data) exists.
            if (song != null && new File(song.data).exists()) {
                return song;
            } else {
                return MusicPlayerHelper.getDefaultSong();
            }
        }
        return MusicPlayerHelper.getDefaultSong();
    }
}
