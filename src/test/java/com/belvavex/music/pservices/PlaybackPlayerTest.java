/*
 * Checks PlaybackPlayer directly with files of 20 and 30 seconds. It prepares paths known to
 * ShadowMediaPlayer, hands over to a preloaded player when gapless is on, and reports ends through
 * the listener. It also covers fading, release and errors. Every MediaPlayer the class creates is
 * captured in creation order, so index 0 is the current player and index 1 is the preloaded next
 * one. Playback time follows the main looper; the fade tests use real sleeps instead.
 */
package com.belvavex.music.pservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.belvavex.music.TestLibrary;
import com.belvavex.music.data.local.store.PlayerPreferences;
import com.belvavex.music.pservices.playback.Playback;

import equalizermusics.Playermusic.musiquemp3.audioplayers.musiclecteur.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackPlayerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Records listener calls in order, as "next" or "ended".
     */
    private final List<String> callbacks = new ArrayList<>();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private PlaybackPlayer player;
    private String first;
    private String second;

    @Before
    public void setUp() throws Exception {
        TestLibrary library = new TestLibrary(app);
        first = library.addFile("first", 20000);
        second = library.addFile("second", 30000);
        // Set before the player is built so that its first MediaPlayer is captured too.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players.add(shadow));
        player = new PlaybackPlayer(app);
        player.setListener(new Playback.PlaybackCallbacks() {
            @Override
            public void onTrackWentToNext() {
                callbacks.add("next");
            }

            @Override
            public void onTrackEnded() {
                callbacks.add("ended");
            }
        });
    }

    private void setGapless(boolean gapless) {
        // commit writes synchronously, so the next player call reads the new value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("gapless_playback", gapless).commit();
    }

    @Test
    public void knownPathPreparesAndPlays() {
        // Preparation finishes at once because the registered media has no preparation delay.
        assertTrue(player.setDataSource(first));
        assertTrue(player.isPrepared());
        assertEquals(20000, player.getDuration());
        assertTrue(player.play());
        assertTrue(player.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(3000, player.getPosition());
        // seekTo returns the target, and the position reads 12000 once the looper has idled.
        assertEquals(12000, player.seekTo(12000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12000, player.getPosition());
        assertTrue(player.pause());
        assertFalse(player.isPlaying());
    }

    @Test
    public void unknownPathLeavesItUnprepared() {
        // No media is registered for this path, so setDataSource fails and both duration and
        // position read -1.
        assertFalse(player.setDataSource(app.getCacheDir() + "/missing.mp3"));
        assertFalse(player.isPrepared());
        assertFalse(player.isPlaying());
        assertEquals(-1, player.getDuration());
        assertEquals(-1, player.getPosition());
    }

    @Test
    public void gaplessHandsOverToThePreloadedPlayer() {
        setGapless(true);
        player.setDataSource(first);
        player.setNextDataSource(second);
        player.play();
        // Passing the 20000 ms end gives one "next" and no "ended", and the 30000 ms duration of
        // the preloaded file takes over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20001));
        assertEquals(List.of("next"), callbacks);
        assertTrue(player.isPrepared());
        assertEquals(30000, player.getDuration());
    }

    @Test
    public void aFailedPreloadedPlayerLeavesTheCurrentOnePlaying() {
        setGapless(true);
        player.setDataSource(first);
        player.setNextDataSource(second);
        player.play();
        // An error on the preloaded player does not stop the current one, and its end is then
        // reported as "ended".
        players.get(1).invokeErrorListener(1, 0);
        assertTrue(player.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20001));
        assertEquals(List.of("ended"), callbacks);
    }

    @Test
    public void withoutGaplessTheEndIsReported() {
        // Without gapless, the next source is set but the end still gives "ended", and the
        // duration stays 20000.
        player.setDataSource(first);
        player.setNextDataSource(second);
        player.play();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20001));
        assertEquals(List.of("ended"), callbacks);
        assertEquals(20000, player.getDuration());
    }

    @Test
    public void fadingRaisesTheVolumeStepByStep() throws Exception {
        PlayerPreferences.setFadeVolumeEnabled(app, true);
        player.setDataSource(first);
        player.play();
        ShadowMediaPlayer current = players.get(0);
        // The fade steps in real time, so the test sleeps. After about 550 ms the volume is above
        // 0 and below 0.5; after about 1100 ms it is higher but still below 1.
        Thread.sleep(550);
        float early = current.getLeftVolume();
        Thread.sleep(550);
        float later = current.getLeftVolume();
        assertTrue("volume " + early, early > 0f && early < 0.5f);
        assertTrue("volume " + later + " after " + early, later > early && later < 1f);
    }

    @Test
    public void releaseStopsARunningFade() throws Exception {
        PlayerPreferences.setFadeVolumeEnabled(app, true);
        player.setDataSource(first);
        player.play();
        ShadowMediaPlayer current = players.get(0);
        Thread.sleep(250);
        // Release comes 250 ms into the fade. The volume read 150 ms later must stay unchanged 300
        // ms after that, so no fade step runs after release.
        player.release();
        Thread.sleep(150);
        float released = current.getLeftVolume();
        Thread.sleep(300);
        assertEquals(released, current.getLeftVolume(), 0f);
    }

    @Test
    public void errorShowsTheMessageAndUnprepares() {
        player.setDataSource(first);
        // onError is called with a null player. It must still unprepare and show the
        // unplayable_file toast.
        player.onError(null, 1, 0);
        assertFalse(player.isPrepared());
        assertEquals(app.getString(R.string.unplayable_file), ShadowToast.getTextOfLatestToast());
    }
}
