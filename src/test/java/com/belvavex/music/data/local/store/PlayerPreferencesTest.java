/*
 * Checks that PlayerPreferences values survive a write and a read. Robolectric gives each test a
 * fresh application and so fresh shared preferences. Each test reads the defaults first, then
 * writes a value and reads it back. The tests cover tab order, sort orders and their directions,
 * the default background, boolean and long settings, and the saved current song, which is only
 * returned while its file still exists.
 */
package com.belvavex.music.data.local.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import com.belvavex.music.data.models.Song;
import com.belvavex.music.data.models.sorts.AlbumSort;
import com.belvavex.music.data.models.sorts.SongSort;

import equalizermusics.Playermusic.musiquemp3.audioplayers.musiclecteur.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PlayerPreferencesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void tabsComeBackSorted() {
        // With nothing saved, all six tabs 0 to 5 are shown.
        assertArrayEquals(new Integer[]{0, 1, 2, 3, 4, 5}, PlayerPreferences.getTabsShown(context));
        PlayerPreferences.setTabsShown(context, new Integer[]{3, 0, 1});
        // Tabs are stored in the order given but read back ascending: {3, 0, 1} comes back as {0,
        // 1, 3}.
        assertArrayEquals(new Integer[]{0, 1, 3}, PlayerPreferences.getTabsShown(context));
    }

    @Test
    public void sortOrdersAndTheirDirectionPersist() {
        // Only the album sort is changed here, so the song sort still reads its default, NAME.
        assertEquals(SongSort.NAME, PlayerPreferences.getSongSort(context));
        PlayerPreferences.setAlbumSort(context, AlbumSort.NAME);
        assertEquals(AlbumSort.NAME, PlayerPreferences.getAlbumSort(context));
        assertTrue(PlayerPreferences.isArtistSortAscending(context));
        PlayerPreferences.setArtistSortAscending(context, false);
        assertFalse(PlayerPreferences.isArtistSortAscending(context));
        // Turning artist sorting descending leaves song sorting ascending, so each direction is
        // kept apart.
        assertTrue(PlayerPreferences.isSongSortAscending(context));
    }

    @Test
    public void defaultBackgroundIsSavedByIdAndReadAsItsDrawable() {
        // With nothing saved, the default background is bg5.
        assertEquals(R.drawable.bakaza_bg5, PlayerPreferences.getDefaultBackground(context));
        PlayerPreferences.setDefaultBackground(context, R.drawable.bakaza_bg2);
        assertEquals(R.drawable.bakaza_bg2, PlayerPreferences.getDefaultBackground(context));
        // After setting a drawable that is not a background, the read still returns the earlier
        // bg2.
        PlayerPreferences.setDefaultBackground(context, R.drawable.bakaza_ic_cover_widget);
        assertEquals(R.drawable.bakaza_bg2, PlayerPreferences.getDefaultBackground(context));
    }

    @Test
    public void booleanAndLongSettingsHaveDefaults() {
        assertTrue(PlayerPreferences.isFirstAppOpened(context));
        // Defaults to 3000 when unset.
        assertEquals(3000, PlayerPreferences.getHideSongDuration(context));
        assertFalse(PlayerPreferences.isFadeVolumeEnabled(context));
        PlayerPreferences.setFirstAppOpened(context, false);
        PlayerPreferences.setHideSongDuration(context, 45000);
        PlayerPreferences.setFadeVolumeEnabled(context, true);
        assertFalse(PlayerPreferences.isFirstAppOpened(context));
        assertEquals(45000, PlayerPreferences.getHideSongDuration(context));
        assertTrue(PlayerPreferences.isFadeVolumeEnabled(context));
        // showSmartPlaylist and hideSmartPlaylist flip the single flag that isSmartPlaylistShown
        // reads.
        PlayerPreferences.showSmartPlaylist(context);
        assertTrue(PlayerPreferences.isSmartPlaylistShown(context));
        PlayerPreferences.hideSmartPlaylist(context);
        assertFalse(PlayerPreferences.isSmartPlaylistShown(context));
    }

    @Test
    public void currentSongIsReadBackWhileItsFileExists() throws Exception {
        // With no saved song, the returned song has cursorId -1.
        assertEquals(-1, PlayerPreferences.getCurrentSong(context).cursorId);
        File file = new File(context.getCacheDir(), "one.mp3");
        file.createNewFile();
        // The file must exist before it is saved, because the read checks it.
        PlayerPreferences.setCurrentSong(context, new Song(7, "One", "Band", file.getPath(), 3, 1000, 180000));

        Song song = PlayerPreferences.getCurrentSong(context);
        assertEquals(7, song.cursorId);
        assertEquals("One", song.title);
        assertEquals("Band", song.artistName);
        assertEquals(180000, song.duration);

        // Deleting the file makes the read return the -1 song, even though the song's data is
        // still stored.
        file.delete();
        assertEquals(-1, PlayerPreferences.getCurrentSong(context).cursorId);
    }
}
