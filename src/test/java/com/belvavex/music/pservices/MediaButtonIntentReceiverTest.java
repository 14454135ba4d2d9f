/*
 * Checks MediaButtonIntentReceiver. It turns media-key events into MusicService intents that
 * TestLibrary then runs, counts headset-hook presses by their event times, and ignores every other
 * event. Presses are sent through the static handleMediaButton, and the result is read from the
 * queue of started services. Each read consumes one entry.
 */
package com.belvavex.music.pservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.belvavex.music.TestLibrary;
import com.belvavex.music.data.local.store.PlayerPreferences;
import com.belvavex.music.data.models.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MediaButtonIntentReceiverTest {

    /**
     * Every expected service action is this prefix followed by a suffix such as ".play".
     */
    private static final String P = "equalizermusics.Playermusic.musiquemp3.audioplayers.musiclecteur";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The event's down time and event time are both set to time, which the headset-hook counting
     * reads.
     */
    private static Intent button(int action, int keyCode, long time, int repeat) {
        return new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(time, time, action, keyCode, repeat));
    }

    /**
     * Returns whether the receiver handled the event; nothing runs in the service until
     * runStarted.
     */
    private boolean press(int keyCode, long time) {
        return MediaButtonIntentReceiver.handleMediaButton(app, button(KeyEvent.ACTION_DOWN, keyCode, time, 0));
    }

    /**
     * Consumes the next started intent, so repeated calls walk through the queue; null when it is
     * empty.
     */
    private String nextStartedAction() {
        Intent intent = shadowOf(app).getNextStartedService();
        return intent == null ? null : intent.getAction();
    }

    @Test
    public void mediaButtonsDriveTheService() throws Exception {
        TestLibrary library = new TestLibrary(app);
        library.addSong("One", "A", 10000);
        String two = library.addSong("Two", "B", 20000);
        library.addSong("Three", "C", 30000);
        // The queue order is One, Two, Three, so the saved song Two should resume at index 1.
        PlayerPreferences.setCurrentSong(app, new Song(2, "Two", "B", two, 2, 0, 20000));

        new MediaButtonIntentReceiver().onReceive(app, button(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY, 1, 0));
        // peek leaves the intent queued so that runStarted still delivers it.
        Intent started = shadowOf(app).peekNextStartedService();
        assertEquals(P + ".play", started.getAction());
        assertEquals(MusicService.class.getName(), started.getComponent().getClassName());
        MusicService service = library.runStarted();
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPosition());

        // Next from Two moves to Three and saves it as the current song.
        press(KeyEvent.KEYCODE_MEDIA_NEXT, 2);
        library.runStarted();
        assertEquals("Three", PlayerPreferences.getCurrentSong(app).title);
        // Both presses queue up before runStarted drains them in order: Three, then Two, then One,
        // index 0.
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS, 3);
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS, 4);
        library.runStarted();
        assertEquals(0, service.getPosition());
        assertEquals("One", PlayerPreferences.getCurrentSong(app).title);
        assertTrue(service.isPlaying());
        press(KeyEvent.KEYCODE_MEDIA_PAUSE, 5);
        library.runStarted();
        assertFalse(service.isPlaying());
    }

    @Test
    public void headsetHookCountsPressesWithin400Ms() {
        // Each group of presses is 10000 ms after the last, so earlier presses do not count toward
        // the next group.
        long t = 1_000_000;
        assertTrue(press(KeyEvent.KEYCODE_HEADSETHOOK, t));
        // A single press waits out the 400 ms window: nothing is started at 399 ms, and
        // togglepause is started at 400 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(399));
        assertNull(nextStartedAction());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(P + ".togglepause", nextStartedAction());

        t += 10_000;
        press(KeyEvent.KEYCODE_HEADSETHOOK, t);
        // Two presses 200 ms apart give one skip once the window ends; the check after it shows no
        // second intent.
        press(KeyEvent.KEYCODE_HEADSETHOOK, t + 200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(P + ".skip", nextStartedAction());
        assertNull(nextStartedAction());

        t += 10_000;
        press(KeyEvent.KEYCODE_HEADSETHOOK, t);
        press(KeyEvent.KEYCODE_HEADSETHOOK, t + 100);
        // A third press starts rewind at once, without waiting. The later 1000 ms shows no delayed
        // action still pending from the group.
        press(KeyEvent.KEYCODE_HEADSETHOOK, t + 200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(P + ".rewind", nextStartedAction());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNull(nextStartedAction());
    }

    @Test
    public void otherEventsDoNothing() {
        // Rejected in turn: an up event, a repeat with count 1, a volume key, an intent with no
        // KeyEvent extra, and the play key under a different action.
        assertFalse(MediaButtonIntentReceiver.handleMediaButton(app, button(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY, 1, 0)));
        assertFalse(MediaButtonIntentReceiver.handleMediaButton(app, button(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY, 1, 1)));
        assertFalse(MediaButtonIntentReceiver.handleMediaButton(app, button(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 1, 0)));
        assertFalse(MediaButtonIntentReceiver.handleMediaButton(app, new Intent(Intent.ACTION_MEDIA_BUTTON)));
        Intent other = button(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY, 1, 0).setAction(Intent.ACTION_VIEW);
        assertFalse(MediaButtonIntentReceiver.handleMediaButton(app, other));
        assertNull(nextStartedAction());
    }
}
