/*
 * Runs playback as a foreground service controlled only through start intents, since binding
 * returns null. At creation it loads every MediaStore music row into one queue, restores the saved
 * position and registers a receiver for widget refresh requests. Each intent action changes the
 * position or the shuffle and repeat modes, then opens the song through Playback and preloads the
 * one after it for gapless handover. A main-thread handler schedules a fade-out shortly before the
 * end, and every state change pushes fresh data to each placed widget. Playback reports back
 * through onTrackWentToNext and onTrackEnded, which move the position on.
 */
package com.belvavex.music.pservices;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;

import com.belvavex.music.data.local.store.PlayerPreferences;
import com.belvavex.music.data.models.Song;
import com.belvavex.music.pservices.appwidgets.AppWidget_4x1_Card;
import com.belvavex.music.pservices.appwidgets.AppWidget_4x1_Classic;
import com.belvavex.music.pservices.appwidgets.AppWidget_4x2;
import com.belvavex.music.pservices.appwidgets.AppWidget_4x5;
import com.belvavex.music.pservices.appwidgets.AppWidget_5x1;
import com.belvavex.music.pservices.appwidgets.AppWidget_5x2;
import com.belvavex.music.pservices.appwidgets.AppWidget_5x5;
import com.belvavex.music.pservices.appwidgets.base.BaseAppWidget;
import com.belvavex.music.pservices.playback.Playback;

import equalizermusics.Playermusic.musiquemp3.audioplayers.musiclecteur.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Plays the device's music as one queue, driven by the media buttons and the widgets, and keeps
 * the widgets up to date.
 */
public class MusicService extends Service implements Playback.PlaybackCallbacks {

    public static final String PACKAGE_NAME = "equalizermusics.Playermusic.musiquemp3.audioplayers.musiclecteur";
    public static final String ACTION_TOGGLE_PAUSE = PACKAGE_NAME + ".togglepause";
    public static final String ACTION_PLAY = PACKAGE_NAME + ".play";
    public static final String ACTION_PAUSE = PACKAGE_NAME + ".pause";
    public static final String ACTION_SKIP = PACKAGE_NAME + ".skip";
    public static final String ACTION_REWIND = PACKAGE_NAME + ".rewind";
    public static final String ACTION_STOP = PACKAGE_NAME + ".stop";
    public static final String ACTION_TOGGLE_SHUFFLE = PACKAGE_NAME + ".toggleshuffle";
    public static final String ACTION_CYCLE_REPEAT = PACKAGE_NAME + ".cyclerepeat";
    public static final String APP_WIDGET_UPDATE = PACKAGE_NAME + ".appwidgetupdate";
    public static final String EXTRA_APP_WIDGET_NAME = PACKAGE_NAME + "app_widget_name";

    public static final int SHUFFLE_MODE_NONE = 0;
    public static final int SHUFFLE_MODE_SHUFFLE = 1;
    public static final int REPEAT_MODE_NONE = 0;
    public static final int REPEAT_MODE_ALL = 1;
    public static final int REPEAT_MODE_THIS = 2;

    private static final int NOTIFICATION_ID = 1;
    private static final String NOTIFICATION_CHANNEL = "playback";
    // Playback.fadeOut starts this long before a song's end.
    private static final long FADE_OUT_LEAD_MILLIS = 5000;

    /**
     * Runs on the main looper, so fadeOutTask and anything passed to post run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    /**
     * Filled once in loadQueue and never reloaded. position and nextPosition index into it.
     */
    private final List<Song> playingQueue = new ArrayList<>();
    /**
     * Holds the shared getInstance singletons, not the provider objects the system creates for its
     * own broadcasts.
     */
    private final BaseAppWidget[] appWidgets = {
            AppWidget_4x1_Card.getInstance(), AppWidget_4x1_Classic.getInstance(), AppWidget_4x2.getInstance(),
            AppWidget_4x5.getInstance(), AppWidget_5x1.getInstance(), AppWidget_5x2.getInstance(), AppWidget_5x5.getInstance()
    };

    private Playback playback;
    /**
     * Starts at 0, which is where loadQueue leaves it when the saved song is not found.
     */
    private int position;
    // The queue index whose song was handed to setNextDataSource, or -1.
    private int nextPosition = -1;
    private int shuffleMode = SHUFFLE_MODE_NONE;
    private int repeatMode = REPEAT_MODE_NONE;

    /**
     * Posted by scheduleFadeOut and removed on pause, skip, end and destroy, so at most one copy
     * is pending at a time.
     */
    private final Runnable fadeOutTask = new Runnable() {
        @Override
        public void run() {
            playback.fadeOut();
        }
    };

    /**
     * Receives the broadcast sent by BaseAppWidget.onUpdate. Only the widget whose name matches
     * the extra is filled in, and only for the ids listed in the broadcast.
     */
    private final BroadcastReceiver widgetUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String name = intent.getStringExtra(EXTRA_APP_WIDGET_NAME);
            int[] ids = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            for (BaseAppWidget appWidget : appWidgets) {
                if (appWidget.getWidgetName().equals(name)) {
                    appWidget.update(MusicService.this, ids);
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The listener must be set before any song is opened, so that track callbacks reach this
        // service.
        playback = new PlaybackPlayer(this);
        playback.setListener(this);
        loadQueue();

        IntentFilter filter = new IntentFilter(APP_WIDGET_UPDATE);
        // From Android 13 a runtime receiver takes an export flag. NOT_EXPORTED keeps other apps
        // from delivering to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(widgetUpdateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(widgetUpdateReceiver, filter);
        }
    }

    /**
     * Reads all music rows in the provider's default order, since the sort argument is null. It
     * then finds the saved song by cursorId; if the id appears more than once, the last match
     * wins, and if it is absent the position stays 0. The current song is saved again only when
     * the queue is non-empty.
     */
    private void loadQueue() {
        String[] projection = {
                MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DATE_MODIFIED,
                MediaStore.Audio.Media.DURATION
        };
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Audio.Media.IS_MUSIC + " != 0", null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // The column indices 0 to 6 follow the order of the projection array above, so
                    // both must change together.
                    playingQueue.add(new Song(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                            cursor.getString(3), cursor.getLong(4), cursor.getLong(5), cursor.getLong(6)));
                }
            } finally {
                // The finally block closes the cursor even if reading a row throws.
                cursor.close();
            }
        }
        long savedId = PlayerPreferences.getCurrentSong(this).cursorId;
        for (int i = 0; i < playingQueue.size(); i++) {
            if (playingQueue.get(i).cursorId == savedId) {
                position = i;
            }
        }
        if (!playingQueue.isEmpty()) {
            PlayerPreferences.setCurrentSong(this, playingQueue.get(position));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before any action is handled, on every start. On Android 8 and later the
        // widget buttons start the service as a foreground service, and the system requires
        // startForeground soon after.
        startForeground(NOTIFICATION_ID, buildNotification());
        // A null intent is treated as having no action. The notification is still shown.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_TOGGLE_PAUSE.equals(action)) {
            if (isPlaying()) {
                pause();
            } else {
                play();
            }
        } else if (ACTION_PLAY.equals(action)) {
            play();
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_SKIP.equals(action)) {
            playSongAt(getNextPosition(true));
        } else if (ACTION_REWIND.equals(action)) {
            playSongAt(getPreviousPosition());
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_TOGGLE_SHUFFLE.equals(action)) {
            // This flips between the two shuffle modes.
            shuffleMode = shuffleMode == SHUFFLE_MODE_NONE ? SHUFFLE_MODE_SHUFFLE : SHUFFLE_MODE_NONE;
            onModeChanged();
        } else if (ACTION_CYCLE_REPEAT.equals(action)) {
            // This cycles NONE to ALL to THIS and back to NONE: for example, 2 + 1 is 3, and 3 % 3
            // is 0.
            repeatMode = (repeatMode + 1) % 3;
            onModeChanged();
        }
        return START_NOT_STICKY;
    }

    /**
     * The notification title comes from the saved current song, so it reflects the song saved at
     * the moment the service was started. On Android 8 and later the low-importance channel is
     * created first, because a builder that names a channel needs that channel to exist. Creating
     * it again is harmless.
     */
    private Notification buildNotification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, NOTIFICATION_CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(R.drawable.bakaza_ic_play_widget_active)
                .setContentTitle(PlayerPreferences.getCurrentSong(this).title)
                .build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // The fade task is removed before the player is released, so fadeOut can never run on a
        // released player.
        handler.removeCallbacks(fadeOutTask);
        unregisterReceiver(widgetUpdateReceiver);
        playback.release();
        super.onDestroy();
    }

    /**
     * The current song is opened only when the player is not yet prepared. A paused song resumes
     * where it stopped. If opening fails, nothing plays and the widgets are left unchanged.
     */
    private void play() {
        if (playingQueue.isEmpty()) {
            return;
        }
        if (!playback.isPrepared() && !openCurrent()) {
            return;
        }
        playback.play();
        scheduleFadeOut();
        updateAppWidgets();
    }

    private void pause() {
        // Removing the pending fade keeps a paused song from fading out while it is stopped.
        handler.removeCallbacks(fadeOutTask);
        playback.pause();
        updateAppWidgets();
    }

    private void stop() {
        // pause runs first so the fade task is removed and the widgets show the paused state
        // before the service goes away.
        pause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        stopSelf();
    }

    /**
     * The position is committed before opening, so even when setDataSource fails the queue stays
     * on the new song and the widgets show it.
     */
    private void playSongAt(int newPosition) {
        if (playingQueue.isEmpty()) {
            return;
        }
        handler.removeCallbacks(fadeOutTask);
        position = newPosition;
        if (openCurrent()) {
            play();
        } else {
            updateAppWidgets();
        }
    }

    /** Opens the song at position, saves it as the current song and preloads the one after it. */
    private boolean openCurrent() {
        Song song = playingQueue.get(position);
        // The song is saved before preparing, so the notification and the widgets read the new
        // song even if it cannot be opened.
        PlayerPreferences.setCurrentSong(this, song);
        boolean prepared = playback.setDataSource(song.data);
        if (prepared) {
            prepareNext();
        }
        return prepared;
    }

    private void prepareNext() {
        // A result of -1 becomes a null path, meaning no song is preloaded and playback will end
        // after this one.
        nextPosition = getNextPosition(false);
        playback.setNextDataSource(nextPosition >= 0 ? playingQueue.get(nextPosition).data : null);
    }

    /**
     * The queue index after position, or -1 when playback ends there. force is true for skip,
     * which moves on even with repeat one and stays on the last song with repeat none.
     */
    private int getNextPosition(boolean force) {
        // Repeat-this returns the same index for natural advance only. Shuffle ignores the end of
        // the queue. Otherwise the index moves linearly and wraps only with repeat-all.
        int size = playingQueue.size();
        if (!force && repeatMode == REPEAT_MODE_THIS) {
            return position;
        }
        if (shuffleMode == SHUFFLE_MODE_SHUFFLE && size > 1) {
            // Picks from size - 1 slots and shifts indices at or after the current one up by one,
            // so it never repeats the current song. For example, with size 5 and position 2,
            // nextInt gives 0 to 3: 0 and 1 stay as they are, 2 becomes 3 and 3 becomes 4.
            int next = random.nextInt(size - 1);
            return next >= position ? next + 1 : next;
        }
        if (position < size - 1) {
            return position + 1;
        }
        if (repeatMode == REPEAT_MODE_ALL) {
            return 0;
        }
        // On the last song with repeat none, a skip stays put, while natural advance returns -1
        // and playback ends.
        return force ? position : -1;
    }

    /**
     * On the first song, rewind wraps to the last song only with repeat-all; otherwise it stays on
     * index 0.
     */
    private int getPreviousPosition() {
        if (position > 0) {
            return position - 1;
        }
        return repeatMode == REPEAT_MODE_ALL ? playingQueue.size() - 1 : 0;
    }

    private void scheduleFadeOut() {
        handler.removeCallbacks(fadeOutTask);
        int duration = playback.getDuration();
        if (playback.isPlaying() && duration > 0) {
            // The delay is the time left minus the lead, floored at 0. For example, a duration of
            // 200000 ms at position 30000 gives 165000 ms. When less than 5 seconds remain, the
            // fade starts at once.
            handler.postDelayed(fadeOutTask, Math.max(0, duration - playback.getPosition() - FADE_OUT_LEAD_MILLIS));
        }
    }

    /**
     * Shuffle and repeat decide which song follows, so the preloaded next song is chosen again.
     * This happens only when a song is open, since openCurrent does the preload otherwise.
     */
    private void onModeChanged() {
        if (playback.isPrepared()) {
            prepareNext();
        }
        updateAppWidgets();
    }

    @Override
    public void onTrackWentToNext() {
        // The player has already moved to the preloaded song, so the queue adopts nextPosition. It
        // then saves that song, preloads the following one and re-times the fade for the new
        // duration.
        position = nextPosition;
        PlayerPreferences.setCurrentSong(this, playingQueue.get(position));
        prepareNext();
        scheduleFadeOut();
        updateAppWidgets();
    }

    @Override
    public void onTrackEnded() {
        // This is reached when no gapless handover took place. The next song is opened normally,
        // or, when the queue is done, the fade is cleared and the widgets are refreshed to show
        // the stopped state.
        int next = getNextPosition(false);
        if (next < 0) {
            handler.removeCallbacks(fadeOutTask);
            updateAppWidgets();
        } else {
            playSongAt(next);
        }
    }

    private void updateAppWidgets() {
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        for (BaseAppWidget appWidget : appWidgets) {
            // This asks which ids are placed for each provider class, so providers with no widget
            // on screen are skipped.
            int[] ids = manager.getAppWidgetIds(new ComponentName(this, appWidget.getClass()));
            if (ids != null && ids.length > 0) {
                appWidget.update(this, ids);
            }
        }
    }

    public boolean isPlaying() {
        return playback.isPlaying();
    }

    public int getShuffleMode() {
        return shuffleMode;
    }

    public int getRepeatMode() {
        return repeatMode;
    }

    /** The current song's index in the queue. */
    public int getPosition() {
        return position;
    }

    /**
     * Returns the live list itself, not a copy.
     */
    public List<Song> getPlayingQueue() {
        return playingQueue;
    }

    public int getSongProgressMillis() {
        return playback.getPosition();
    }

    public int getDuration() {
        return playback.getDuration();
    }

    /** Runs the work on the main thread. */
    public void post(Runnable runnable) {
        handler.post(runnable);
    }
}
