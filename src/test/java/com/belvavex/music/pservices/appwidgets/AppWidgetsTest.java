/*
 * Checks the seven home-screen widgets against a running MusicService: titles, times, position,
 * icons for play, shuffle and repeat, the no-song message, artwork, update broadcasts and button
 * actions. Widgets are placed through ShadowAppWidgetManager, and their shown views are read back
 * by widget id after the main looper idles. Artwork loads off the main thread, so settle and
 * artwork combine looper idling with real sleeps. PictureRetriever supplies embedded pictures by
 * file path.
 */
package com.belvavex.music.pservices.appwidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvavex.music.TestLibrary;
import com.belvavex.music.data.local.store.PlayerPreferences;
import com.belvavex.music.pservices.MusicService;

import equalizermusics.Playermusic.musiquemp3.audioplayers.musiclecteur.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppWidgetsTest.PictureRetriever.class)
public class AppWidgetsTest {

    /**
     * Every expected service action is this prefix followed by a suffix such as ".skip".
     */
    private static final String P = "equalizermusics.Playermusic.musiquemp3.audioplayers.musiclecteur";

    /** The device's decoder of embedded pictures, which Robolectric leaves to a native part. */
    @Implements(MediaMetadataRetriever.class)
    public static class PictureRetriever extends ShadowMediaMetadataRetriever {
        static final Map<String, byte[]> pictures = new HashMap<>();
        private String path;

        @Implementation
        protected void setDataSource(String path) {
            // Only the String overload is replaced; the path is kept for getEmbeddedPicture to
            // look up.
            this.path = path;
        }

        @Implementation
        protected byte[] getEmbeddedPicture() {
            return pictures.get(path);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private TestLibrary library;

    @Before
    public void setUp() {
        library = new TestLibrary(app);
    }

    private MusicService send(String action) {
        return library.run(new Intent(P + action).setClass(app, MusicService.class));
    }

    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Reads from the views that the widget manager last applied for this widget id.
     */
    private String text(int id, int viewId) {
        return ((TextView) widgets.getViewFor(id).findViewById(viewId)).getText().toString();
    }

    private int icon(int id, int viewId) {
        return shadowOf(((ImageView) widgets.getViewFor(id).findViewById(viewId)).getDrawable()).getCreatedFromResId();
    }

    private int visibility(int id, int viewId) {
        return widgets.getViewFor(id).findViewById(viewId).getVisibility();
    }

    /**
     * Idling after creation lets the provider's first update finish before any assertion.
     */
    private int place(Class<? extends AppWidgetProvider> provider, int layout) {
        int id = widgets.createWidget(provider, layout);
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    @Test
    public void eachWidgetShowsTheCurrentSong() throws Exception {
        library.addSong("One", "A", 10000);
        // Two lasts 200000 ms, which shows as "3:20".
        library.addSong("Two", "B", 200000);
        int card = place(AppWidget_4x1_Card.class, R.layout.bakaza_app_widget_card);
        int classic = place(AppWidget_4x1_Classic.class, R.layout.bakaza_app_widget_classic);
        int small = place(AppWidget_4x2.class, R.layout.bakaza_app_widget_small);
        int big = place(AppWidget_4x5.class, R.layout.bakaza_app_widget_big);
        int classic5 = place(AppWidget_5x1.class, R.layout.bakaza_app_widget_classic_5x1);
        int small5 = place(AppWidget_5x2.class, R.layout.bakaza_app_widget_5x2);
        int big5 = place(AppWidget_5x5.class, R.layout.bakaza_app_widget_5x5);
        int[] all = {card, classic, small, big, classic5, small5, big5};

        // Skip moves to Two and plays it, so the toggle shows the pause icon. After 3000 ms the
        // start time reads "0:03".
        send(".skip");
        idleFor(3000);
        for (int id : all) {
            assertEquals("Two", text(id, com.utility.R.id.title));
            assertEquals("B", text(id, com.utility.R.id.text));
            assertEquals(R.drawable.bakaza_ic_pause_widget, icon(id, R.id.button_toggle_play_pause));
            assertEquals(View.GONE, visibility(id, R.id.msg_no_selected_song));
        }
        for (int id : new int[]{small, big, small5, big5}) {
            assertEquals("3:20", text(id, R.id.endTime));
            assertEquals("0:03", text(id, R.id.startTime));
            assertEquals(1, ((ProgressBar) widgets.getViewFor(id).findViewById(R.id.pb_playing_song)).getProgress());
        }
        // Two is index 1 of 2 songs and is shown one-based, as "2/2".
        assertEquals("2/2", text(big, R.id.position));
        assertEquals("2/2", text(big5, R.id.position));

        send(".pause");
        send(".toggleshuffle");
        send(".cyclerepeat");
        // Without settling, a slow artwork load from an earlier update could overwrite the views
        // with its older state.
        settle();
        // The card widget is left out of these checks.
        for (int id : new int[]{classic, small, big, classic5, small5, big5}) {
            assertEquals(R.drawable.bakaza_ic_play_widget_active, icon(id, R.id.button_toggle_play_pause));
            assertEquals(R.drawable.bakaza_ic_shuffle_widget_active, icon(id, R.id.ib_shuffle));
            assertEquals(R.drawable.bakaza_ic_repeatall_widget_active, icon(id, R.id.ib_repeat));
        }
        send(".cyclerepeat");
        settle();
        // A second cycle moves to repeat one, checked on the classic widget only.
        assertEquals(R.drawable.bakaza_ic_repeatone_widget_active, icon(classic, R.id.ib_repeat));
    }

    @Test
    public void withNoSongTheMessageShowsAndTheControlsHide() {
        // The service runs with an empty library before the widget is placed, so the first update
        // has no song.
        send(".play");
        int id = place(AppWidget_4x1_Classic.class, R.layout.bakaza_app_widget_classic);
        assertEquals(View.VISIBLE, visibility(id, R.id.msg_no_selected_song));
        assertEquals(View.GONE, visibility(id, R.id.rl_control_music));
    }

    /**
     * Lets the artwork loads of the last updates end. A load still running pushes the views of its
     * own update, which may be older than the last one.
     */
    private void settle() throws InterruptedException {
        // Ten rounds of idling with 30 ms sleeps give background loads about 300 ms; the final
        // idle applies anything they posted.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drops the image shown and waits for the one that the next load brings. */
    private Bitmap artwork(int id, String action) {
        ((ImageView) widgets.getViewFor(id).findViewById(com.utility.R.id.image)).setImageDrawable(null);
        // The image was cleared just before, so any bitmap found afterwards comes from the load
        // this action starts.
        send(action);
        // Polls up to 250 times, 20 ms apart, so about 5 seconds, before failing.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ImageView image = widgets.getViewFor(id).findViewById(com.utility.R.id.image);
            if (image.getDrawable() instanceof BitmapDrawable) {
                return ((BitmapDrawable) image.getDrawable()).getBitmap();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no artwork");
    }

    @Test
    public void artworkComesFromTheSongFileOrThePlaceholder() throws Exception {
        String withPicture = library.addSong("One", "A", 10000);
        library.addSong("Two", "B", 10000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40 by 40 PNG is stored under One's path only, so Two has no embedded picture.
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", png);
        PictureRetriever.pictures.put(withPicture, png.toByteArray());
        int id = place(AppWidget_4x2.class, R.layout.bakaza_app_widget_small);

        Bitmap loaded = artwork(id, ".play");
        assertNotEquals(R.drawable.bakaza_ic_cover_widget, shadowOf(loaded).getCreatedFromResId());
        // The loaded picture is scaled to the small widget's image size, not kept at 40.
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.app_widget_small_image_size), loaded.getWidth());

        assertEquals(R.drawable.bakaza_ic_cover_widget, shadowOf(artwork(id, ".skip")).getCreatedFromResId());
    }

    @Test
    public void theUpdateBroadcastReachesOnlyTheNamedWidget() throws Exception {
        library.addSong("One", "A", 10000);
        library.addSong("Two", "B", 10000);
        int small = place(AppWidget_4x2.class, R.layout.bakaza_app_widget_small);
        int big = place(AppWidget_4x5.class, R.layout.bakaza_app_widget_big);
        MusicService service = send(".play");
        // Only the preference changes; no widget has been told, so both widgets still show One
        // until the broadcast.
        PlayerPreferences.setCurrentSong(app, service.getPlayingQueue().get(1));

        // The broadcast names the 4x2 widget and carries only its id, so only that widget
        // refreshes to Two while the 4x5 keeps One.
        app.sendBroadcast(new Intent(P + ".appwidgetupdate")
                .putExtra(P + "app_widget_name", "app_widget_small_4x2")
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{small}));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Two", text(small, com.utility.R.id.title));
        assertEquals("One", text(big, com.utility.R.id.title));

        // A newly placed widget reads the saved song on its first update and shows Two.
        int placed = place(AppWidget_4x5.class, R.layout.bakaza_app_widget_big);
        assertEquals("Two", text(placed, com.utility.R.id.title));
    }

    @Test
    public void buttonsSendTheirActions() {
        int id = place(AppWidget_4x2.class, R.layout.bakaza_app_widget_small);
        int[] buttons = {R.id.button_toggle_play_pause, R.id.button_next, R.id.button_prev, R.id.ib_shuffle, R.id.ib_repeat};
        String[] actions = {".togglepause", ".skip", ".rewind", ".toggleshuffle", ".cyclerepeat"};
        for (int i = 0; i < buttons.length; i++) {
            // Each click starts the service with the button's action. getNextStartedService
            // consumes it, so every check sees only the intent from its own click.
            widgets.getViewFor(id).findViewById(buttons[i]).performClick();
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(P + actions[i], started.getAction());
            assertEquals(MusicService.class.getName(), started.getComponent().getClassName());
        }
    }
}
