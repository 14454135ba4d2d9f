/*
 * Sets up the host side that the tests and AppStart share. It provides a MediaLibraryProvider
 * registered under the MediaStore authority and cache files whose durations are registered with
 * Robolectric's ShadowMediaPlayer. It also holds one MusicService controller, created on the first
 * intent and reused for later ones. Callers add songs first, then push intents through run or
 * runStarted. Each run idles the main looper, so the service's posted work has finished before the
 * caller inspects it.
 */
package com.belvavex.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;

import com.belvavex.music.pservices.MusicService;
import com.belvavex.music.pservices.settings.PlaybackSettings;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;

import mediastore.MediaLibraryProvider;

/**
 * The host's part for tests and the start: the device's music library, backed by the media
 * stand-in, with each song's file and its duration known to Robolectric's MediaPlayer, and the
 * MusicService run for the intents that the app starts.
 */
public class TestLibrary {

    /**
     * Public so AppStart can add songs at paths it did not create.
     */
    public final MediaLibraryProvider provider;
    private final Application app;
    /**
     * Stays null until the first run, so runStarted before any intent has been run cannot return a
     * service.
     */
    private ServiceController<MusicService> service;
    /**
     * Gives each start command its own id, counting from 1.
     */
    private int startId;

    public TestLibrary(Application app) {
        this.app = app;
        provider = Robolectric.setupContentProvider(MediaLibraryProvider.class, MediaStore.AUTHORITY);
        forgetPlaybackSettings();
    }

    /** Creates the song's file, hands the song to the library and its duration to the decoder. */
    public String addSong(String title, String artist, long duration) throws IOException {
        String path = addFile(title, duration);
        provider.addSong(path, title, artist, duration);
        return path;
    }

    /** A file that only the decoder knows. */
    public String addFile(String title, long duration) throws IOException {
        // The file name comes from the title, so two songs with the same title share one path.
        File file = new File(app.getCacheDir(), title + ".mp3");
        // When the file already exists, createNewFile returns false; that is ignored and the file
        // is reused.
        file.createNewFile();
        decode(file.getPath(), duration);
        return file.getPath();
    }

    /** Tells Robolectric's MediaPlayer, the device's decoder here, the duration of the file at path. */
    public static void decode(String path, long duration) {
        // The duration is cast to int, so values above Integer.MAX_VALUE ms wrap. The 0 is the
        // preparation delay, so preparing completes at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo((int) duration, 0));
    }

    /** Runs the MusicService for this intent: built from the first, handed the later ones. */
    public MusicService run(Intent intent) {
        if (service == null) {
            // create runs onCreate exactly once, on the first intent only.
            service = Robolectric.buildService(MusicService.class, intent).create();
        } else {
            service.withIntent(intent);
        }
        // Delivers onStartCommand with the controller's current intent.
        service.startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
        return service.get();
    }

    /** Runs the service for each intent that the app started since the last call. */
    public MusicService runStarted() {
        // getNextStartedService removes each intent it returns. Because the loop polls again after
        // every run, intents that the service itself starts are also delivered.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            run(intent);
        }
        return service.get();
    }

    /** Each test has its own application, so the settings singleton of an earlier one is dropped. */
    private static void forgetPlaybackSettings() {
        try {
            // The field is found by name; if it is renamed, this throws AssertionError in every
            // test that builds a TestLibrary.
            Field instance = PlaybackSettings.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
