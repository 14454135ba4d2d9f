/*
 * Drives MusicService through explicit intents via TestLibrary and checks playing state, queue
 * position, repeat and shuffle modes, the saved current song and scheduled tasks. Songs of 10, 20
 * and 30 seconds are queued as One, Two, Three. Time moves only through the main looper, so song
 * ends and the fade schedule are reached by idling for exact amounts. All sends in a test reach
 * the same service instance.
 */
package com.belvavex.music.pservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.belvavex.music.TestLibrary;
import com.belvavex.music.data.local.store.PlayerPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

    private static final String P = "equalizermusics.Playermusic.musiquemp3.audioplayers.musiclecteur";

    private final Application app = RuntimeEnvironment.getApplication();
    private TestLibrary library;

    @Before
    public void setUp() {
        library = new TestLibrary(app);
    }

    private void addSongs() throws Exception {
        library.addSong("One", "A", 10000);
        library.addSong("Two", "B", 20000);
        library.addSong("Three", "C", 30000);
    }

    /**
     * Builds an explicit intent from the prefix and a suffix and runs it; the service returned is
     * the one kept by the shared controller.
     */
    private MusicService send(String action) {
        return library.run(new Intent(P + action).setClass(app, MusicService.class));
    }

    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playStartsInTheForegroundWithTheSavedSong() throws Exception {
        addSongs();
        // With no saved song, play starts at index 0 in the foreground with "One" in the
        // notification.
        MusicService service = send(".play");
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPosition());
        assertEquals(3, service.getPlayingQueue().size());
        assertEquals("One", shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));
        // Progress follows the looper clock: 4000 ms idled gives 4000.
        idleFor(4000);
        assertEquals(4000, service.getSongProgressMillis());
        assertEquals(10000, service.getDuration());

        send(".togglepause");
        assertFalse(service.isPlaying());
        send(".togglepause");
        assertTrue(service.isPlaying());
        send(".pause");
        assertFalse(service.isPlaying());

        send(".stop");
        // Stop both stops the service and removes it from the foreground.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void skipAndRewindFollowTheRepeatMode() throws Exception {
        addSongs();
        // With repeat off, rewind at index 0 stays at 0 and skip at the last index stays at 2.
        MusicService service = send(".rewind");
        assertEquals(0, service.getPosition());
        send(".skip");
        send(".skip");
        assertEquals(2, service.getPosition());
        send(".skip");
        assertEquals(2, service.getPosition());
        assertEquals("Three", PlayerPreferences.getCurrentSong(app).title);

        // Mode 1 wraps both ways: skip from 2 goes to 0, and rewind from 0 goes to 2.
        send(".cyclerepeat");
        assertEquals(1, service.getRepeatMode());
        send(".skip");
        assertEquals(0, service.getPosition());
        send(".rewind");
        assertEquals(2, service.getPosition());

        // In mode 2, skip at the last index stays there while rewind still moves back; a third
        // cycle returns to 0.
        send(".cyclerepeat");
        assertEquals(2, service.getRepeatMode());
        send(".skip");
        assertEquals(2, service.getPosition());
        send(".rewind");
        assertEquals(1, service.getPosition());
        send(".cyclerepeat");
        assertEquals(0, service.getRepeatMode());
    }

    @Test
    public void aSongsEndPlaysTheNextOrStops() throws Exception {
        addSongs();
        MusicService service = send(".play");
        // 10001 ms passes the 10000 ms end of One, so Two starts playing and is saved.
        idleFor(10001);
        assertEquals(1, service.getPosition());
        assertTrue(service.isPlaying());
        assertEquals("Two", PlayerPreferences.getCurrentSong(app).title);

        // Two cycles select mode 2, so when Two ends after 20000 ms it plays again at index 1.
        send(".cyclerepeat");
        send(".cyclerepeat");
        idleFor(20001);
        assertEquals(1, service.getPosition());
        assertTrue(service.isPlaying());

        // Back to mode 0 and on Three, the end of the last song stops playback at index 2.
        send(".cyclerepeat");
        send(".skip");
        idleFor(30001);
        assertEquals(2, service.getPosition());
        assertFalse(service.isPlaying());
    }

    @Test
    public void shuffleNeverPicksTheCurrentSong() throws Exception {
        addSongs();
        // With three songs, 20 skips in a row never land on the song that was playing.
        MusicService service = send(".toggleshuffle");
        assertEquals(1, service.getShuffleMode());
        for (int i = 0; i < 20; i++) {
            int before = service.getPosition();
            send(".skip");
            assertNotEquals(before, service.getPosition());
        }
        send(".toggleshuffle");
        assertEquals(0, service.getShuffleMode());
    }

    @Test
    public void gaplessHandsOverToTheNextSong() throws Exception {
        addSongs();
        // The preference is committed before play so that the service reads it when it sets up the
        // player. After the hand-over, the duration is Two's 20000.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("gapless_playback", true).commit();
        MusicService service = send(".play");
        idleFor(10001);
        assertEquals(1, service.getPosition());
        assertEquals("Two", PlayerPreferences.getCurrentSong(app).title);
        assertEquals(20000, service.getDuration());
    }

    @Test
    public void fadeOutIsScheduledFiveSecondsBeforeTheEnd() throws Exception {
        addSongs();
        send(".play");
        // The fade is due 5000 ms before the end: 10000 - 5000 = 5000 for One, and 20000 - 5000 =
        // 15000 for Two after the skip.
        assertEquals(5000, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());
        send(".skip");
        assertEquals(15000, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());
        send(".pause");
        // After pause no task is queued, which the looper reports as time zero.
        assertEquals(0, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());
    }

    @Test
    public void anEmptyLibraryPlaysNothing() {
        // With an empty library, the queue stays empty and nothing plays; skip saves no song, so
        // the read still gives cursorId -1.
        MusicService service = send(".play");
        assertTrue(service.getPlayingQueue().isEmpty());
        assertFalse(service.isPlaying());
        send(".skip");
        assertEquals(-1, PlayerPreferences.getCurrentSong(app).cursorId);
    }
}
