/*
 * Runs the app headless under Robolectric as if it were on a device. It reads a tab-separated song
 * list, named by the songs system property, into the library provider and places all seven
 * home-screen widgets. It then replays the media keys named by the keys property. Each key goes
 * out as a media-button broadcast to MediaButtonIntentReceiver. The main looper is idled so the
 * receiver's work runs, and TestLibrary.runStarted then feeds every service intent the receiver
 * started into MusicService. After each key, what every widget shows is read back from the views
 * the widget manager holds and printed.
 */
package com.belvavex.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvavex.music.pservices.MediaButtonIntentReceiver;
import com.belvavex.music.pservices.appwidgets.AppWidget_4x1_Card;
import com.belvavex.music.pservices.appwidgets.AppWidget_4x1_Classic;
import com.belvavex.music.pservices.appwidgets.AppWidget_4x2;
import com.belvavex.music.pservices.appwidgets.AppWidget_4x5;
import com.belvavex.music.pservices.appwidgets.AppWidget_5x1;
import com.belvavex.music.pservices.appwidgets.AppWidget_5x2;
import com.belvavex.music.pservices.appwidgets.AppWidget_5x5;

import equalizermusics.Playermusic.musiquemp3.audioplayers.musiclecteur.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * The start: Robolectric as the Android host of this app. It does the host's part and no more:
 * the device's music (from -Dsongs, one song a line: path, title, artist, duration in ms, split by
 * tabs), the seven widgets placed on the home screen, and the media keys of -Dkeys pressed in turn
 * (play, pause, togglepause, next, previous, stop, wait:MS). After each key it prints what each
 * widget shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Maps each word allowed in the keys property to its KeyEvent code. The word wait:MS is
     * handled on its own, and any other word is reported and skipped.
     */
    private static final Map<String, Integer> KEYS = Map.of(
            "play", KeyEvent.KEYCODE_MEDIA_PLAY, "pause", KeyEvent.KEYCODE_MEDIA_PAUSE,
            "togglepause", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, "next", KeyEvent.KEYCODE_MEDIA_NEXT,
            "previous", KeyEvent.KEYCODE_MEDIA_PREVIOUS, "stop", KeyEvent.KEYCODE_MEDIA_STOP);

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    /**
     * The names and ids arrays share their index with the providers and layouts arrays in start;
     * ids is filled as each widget is placed.
     */
    private final String[] names = {"4x1 card", "4x1 classic", "4x2", "4x5", "5x1", "5x2", "5x5"};
    private final int[] ids = new int[names.length];

    @Test
    public void start() throws Exception {
        TestLibrary library = new TestLibrary(app);
        // If the songs property is unset, Paths.get fails here and the run ends before any widget
        // is placed.
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("songs")));
        for (int i = 0; i < lines.size(); i++) {
            // String.split drops trailing empty fields, so "a\tb\tc\t" gives 3 fields and that
            // line is skipped by the check below.
            String[] song = lines.get(i).split("\t");
            try {
                if (song.length != 4) {
                    throw new IllegalArgumentException("4 tab-separated fields expected, got " + song.length);
                }
                // NumberFormatException is an IllegalArgumentException, so a non-numeric duration
                // skips only this line through the catch below.
                long duration = Long.parseLong(song[3].trim());
                // Registering the duration with the player lets this path play even when no file
                // exists there. The song is added to the provider directly because
                // TestLibrary.addSong would create its own cache file named after the title.
                TestLibrary.decode(song[0], duration);
                library.provider.addSong(song[0], song[1], song[2], duration);
                // A missing file only prints a note; the song stays in the library.
                if (!new File(song[0]).exists()) {
                    System.out.println("songs line " + (i + 1) + ": no file at " + song[0] + ", the player takes it as gone");
                }
            } catch (IllegalArgumentException e) {
                System.out.println("songs line " + (i + 1) + " skipped: " + e.getMessage());
            }
        }

        Class<?>[] providers = {AppWidget_4x1_Card.class, AppWidget_4x1_Classic.class, AppWidget_4x2.class,
                AppWidget_4x5.class, AppWidget_5x1.class, AppWidget_5x2.class, AppWidget_5x5.class};
        int[] layouts = {R.layout.bakaza_app_widget_card, R.layout.bakaza_app_widget_classic, R.layout.bakaza_app_widget_small,
                R.layout.bakaza_app_widget_big, R.layout.bakaza_app_widget_classic_5x1, R.layout.bakaza_app_widget_5x2,
                R.layout.bakaza_app_widget_5x5};
        for (int i = 0; i < providers.length; i++) {
            // asPubclass only narrows the Class type that createWidget needs; it throws at once if
            // an entry is not an AppWidgetProvider.
            ids[i] = widgets.createWidget(providers[i].asSubclass(AppWidgetProvider.class), layouts[i]);
        }

        // An unset or blank keys property splits into one empty word, which matches nothing, so it
        // prints a single "unknown key skipped: " line and no widget output.
        for (String key : System.getProperty("keys", "").trim().split("\\s+")) {
            if (key.startsWith("wait:")) {
                // wait:1500 advances the main looper clock by 1500 ms and runs what falls due,
                // such as progress updates. A non-numeric MS throws and ends the run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(key.substring(5))));
            } else if (KEYS.containsKey(key)) {
                long now = SystemClock.uptimeMillis();
                // Only a down event with repeat count 0 is sent, since the receiver ignores up
                // events and repeats, as MediaButtonIntentReceiverTest shows.
                KeyEvent event = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KEYS.get(key), 0);
                app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(app, MediaButtonIntentReceiver.class)
                        .putExtra(Intent.EXTRA_KEY_EVENT, event));
                // Idling first lets the receiver run and start its service intents; runStarted can
                // only deliver intents that already exist.
                shadowOf(Looper.getMainLooper()).idle();
                library.runStarted();
            } else {
                System.out.println("unknown key skipped: " + key);
                // An unknown word prints nothing for the widgets, because the state has not
                // changed.
                continue;
            }
            System.out.println("after " + key + ":");
            for (int i = 0; i < names.length; i++) {
                System.out.println(String.format("  %-12s %s", names[i], shows(widgets.getViewFor(ids[i]))));
            }
        }
    }

    /**
     * Builds one line per widget, for example "Two - B  2/2  0:03  3:20  [pause]" for the 4x5
     * widget. That is the title, then the text, then position, start time and end time where the
     * layout has them, then the toggle state. When the no-song message is visible, the rest is
     * skipped.
     */
    private static String shows(View widget) {
        if (widget.findViewById(R.id.msg_no_selected_song).getVisibility() == View.VISIBLE) {
            return "no song selected";
        }
        StringBuilder shown = new StringBuilder(text(widget, com.utility.R.id.title) + " - " + text(widget, com.utility.R.id.text));
        for (int id : new int[]{R.id.position, R.id.startTime, R.id.endTime}) {
            if (widget.findViewById(id) != null) {
                shown.append("  ").append(text(widget, id));
            }
        }
        ImageView button = widget.findViewById(R.id.button_toggle_play_pause);
        // The pause icon is shown while a song plays, so "[pause]" means playing; any other
        // drawable prints "[play]".
        boolean pause = shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.bakaza_ic_pause_widget;
        return shown.append(pause ? "  [pause]" : "  [play]").toString();
    }

    private static String text(View widget, int id) {
        // If the view is missing, findViewById returns null and this throws. The caller only
        // checks for the optional position and time views; title and text are assumed present in
        // every layout.
        return ((TextView) widget.findViewById(id)).getText().toString();
    }
}
