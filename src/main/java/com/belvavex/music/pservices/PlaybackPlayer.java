/*
 * Implements Playback on top of Android's MediaPlayer, preparing each source synchronously and,
 * when gapless playback is on in PlaybackSettings, preloading a second player chained with
 * setNextMediaPlayer. setDataSource clears any preloaded player, so setNextDataSource has to come
 * after it. On completion the preloaded player replaces the current one and the listener learns
 * which case happened; on error the current player is swapped for an empty one. fadeIn and fadeOut
 * share one Timer and TimerTask that step the volume field when the fade preference is on.
 */
package com.belvavex.music.pservices;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Log;

import com.belvavex.music.data.local.store.PlayerPreferences;
import com.belvavex.music.pservices.playback.Playback;
import com.belvavex.music.pservices.settings.PlaybackSettings;
import com.belvavex.music.utils.TimeFormat;

import equalizermusics.Playermusic.musiquemp3.audioplayers.musiclecteur.R;

import java.util.Timer;
import java.util.TimerTask;

public class PlaybackPlayer implements Playback, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public static final String TAG = "PlaybackPlayer";

    /**
     * Shared by fadeIn and fadeOut; starting either fade cancels whatever the other left running.
     */
    private TimerTask fadeTask;
    private Context context;
    private MediaPlayer player;
    private MediaPlayer nextPlayer;
    private Timer fadeTimer;
    private float volume; // 0.0 -> 1.0

    private Playback.PlaybackCallbacks listener;

    /**
     * True only after the current player's source prepared or a preloaded player took over in
     * onCompletion; it guards isPlaying, getDuration and getPosition.
     */
    private boolean prepared;



    /**
     * Constructor of <code>PlaybackPlayer</code>
     *
     * @param context The {@link Context} to use
     */
    public PlaybackPlayer(Context context) {
        this.player = new MediaPlayer();
        this.volume = 0.0f;
        this.prepared = false;
        this.context = context;

        // Partial wake mode keeps the CPU running while this player plays with the screen off.
        player.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
    }

    @Override
    public boolean setDataSource(String path) {
        prepared = false;
        // A successful prepare then drops any preloaded player through setNextDataSource(null),
        // since that player was chained for the previous source.
        prepared = prepareSource(player, path);
        if (prepared) {
            setNextDataSource(null);
        }
        return prepared;
    }

    private boolean prepareSource(MediaPlayer player, String path) {
        if (context == null) {
            return false;
        }
        try {
            player.reset();

            player.setOnPreparedListener(null);
            if (path.startsWith("content://")) {
                player.setDataSource(context, Uri.parse(path));
            } else {
                player.setDataSource(path);
            }
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.prepare();
        } catch (Exception e) {
            return false;
        }

        // Listeners go on the player passed in, so a preloaded player already reports back here
        // once onCompletion makes it current.
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        final Intent intent = new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
        // getAudioSessionId reads the field player; for a preloaded player this is the same
        // session, because setNextDataSource assigns it before preparing.
        intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, getAudioSessionId());
        intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, context.getPackageName());
        intent.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC);
        context.sendBroadcast(intent);
        return true;
    }

    @Override
    public void setNextDataSource(String path) {
        if (context == null) {
            return;
        }
        try {
            // Unchains the current player first; IllegalArgumentException is only logged, while
            // IllegalStateException stops the method before anything else changes.
            player.setNextMediaPlayer(null);
        } catch (IllegalArgumentException e) {
            Log.i(TAG, "Next media player is current one, continuing");
        } catch (IllegalStateException e) {
            Log.e(TAG, "Media player not initialized!");
            return;
        }
        if (nextPlayer != null) {
            nextPlayer.release();
            nextPlayer = null;
        }
        // A null path only clears the chain and the old preloaded player, which is how
        // setDataSource uses it.
        if (path == null) {
            return;
        }
        // With gapless playback off no next player is prepared, and a finished track is reported
        // through onTrackEnded instead.
        if (PlaybackSettings.getInstance(context).isGaplessPlayback()) {
            nextPlayer = new MediaPlayer();
            nextPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
            nextPlayer.setAudioSessionId(getAudioSessionId());
            // If preparing or chaining fails, the new player is released so nextPlayer never holds
            // a half-set-up player.
            if (prepareSource(nextPlayer, path)) {
                try {
                    player.setNextMediaPlayer(nextPlayer);
                } catch (IllegalArgumentException | IllegalStateException e) {
                    Log.e(TAG, "setNextDataSource: setNextMediaPlayer()", e);
                    if (nextPlayer != null) {
                        nextPlayer.release();
                        nextPlayer = null;
                    }
                }
            } else {
                if (nextPlayer != null) {
                    nextPlayer.release();
                    nextPlayer = null;
                }
            }
        }
    }

    @Override
    public void setListener(Playback.PlaybackCallbacks listener) {
        this.listener = listener;
    }

    @Override
    public boolean isPrepared() {
        return prepared;
    }

    @Override
    public boolean play() {
        try {
            player.start();
            // fadeIn does nothing unless the fade preference is on and the track runs over 10000
            // ms.
            fadeIn();
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /**
     * @see android.media.MediaPlayer#reset()
     */
    public void reset() {
        player.reset();
        prepared = false;
    }

    /**
     * @see android.media.MediaPlayer#release()
     */
    @Override
    public void release() {
        // The fade timer is stopped first so its task no longer sets the volume on the player
        // being released.
        if (fadeTimer != null) {
            fadeTimer.cancel();
        }
        reset();
        player.release();
        if (nextPlayer != null) {
            nextPlayer.release();
        }
    }

    /**
     * @see android.media.MediaPlayer#pause()
     */
    @Override
    public boolean pause() {
        try {
            player.pause();
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /**
     * @see android.media.MediaPlayer#isPlaying()
     */
    @Override
    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    /**
     * @see android.media.MediaPlayer#getDuration()
     */
    @Override
    public int getDuration() {
        // -1 is returned before preparation and also when MediaPlayer rejects the call in its
        // current state.
        if (!prepared) {
            return -1;
        }
        try {
            return player.getDuration();
        } catch (IllegalStateException e) {
            return -1;
        }
    }

    /**
     * @see android.media.MediaPlayer#getCurrentPosition()
     */
    @Override
    public int getPosition() {
        if (!prepared) {
            return -1;
        }
        try {
            return player.getCurrentPosition();
        } catch (IllegalStateException e) {
            return -1;
        }
    }

    /**
     * @see android.media.MediaPlayer#seekTo(int)
     */
    @Override
    public int seekTo(int whereto) {
        try {
            player.seekTo(whereto);
            // Returns the requested position, not one read back from the player.
            return whereto;
        } catch (IllegalStateException e) {
            return -1;
        }
    }

    /**
     * @see android.media.MediaPlayer#setVolume(float, float)
     */
    @Override
    public boolean setVolume(float vol) {
        try {
            player.setVolume(vol, vol);
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /**
     * @see android.media.MediaPlayer#getAudioSessionId()
     */
    @Override
    public int getAudioSessionId() {
        return player.getAudioSessionId();
    }

    public void fadeIn() {
        if (PlayerPreferences.isFadeVolumeEnabled(context) && player.getDuration() > 10000) {
            volume = 0.0f;
            if (fadeTimer != null) {
                fadeTimer.cancel();
                fadeTimer.purge();
            }
            fadeTimer = new Timer(true);

            // 5000 / 100 gives 50 steps of 0.02 every 100 ms: the first tick applies 0.0, and the
            // volume field reaches about 1.0 after 50 ticks, roughly 5 seconds, when the timer
            // cancels itself.
            final int FADE_DURATION = 5000;
            final int FADE_INTERVAL = 100;
            final int MAX_VOLUME = 1;
            final int numberOfSteps = FADE_DURATION / FADE_INTERVAL;
            final float deltaVolume = MAX_VOLUME / (float) numberOfSteps;

            if (fadeTask != null) {
                fadeTask.cancel();
            }

            fadeTask = new TimerTask() {
                @Override
                public void run() {
                    raiseVolume(deltaVolume);
                    Log.i(TAG, "VOLUMN: " + volume);
                    if (volume >= MAX_VOLUME) {
                        fadeTimer.cancel();
                        fadeTimer.purge();
                        fadeTask.cancel();
                    }
                }
            };

            fadeTimer.schedule(fadeTask, FADE_INTERVAL, FADE_INTERVAL);
        }
    }

    @Override
    public void fadeOut() {
        if (PlayerPreferences.isFadeVolumeEnabled(context) && player.getDuration() > 10000) {
            // Full volume is applied at once, then lowered by 0.02 every 100 ms; after about 50
            // ticks the field reaches 0 and the timer stops.
            volume = 1.0f;
            player.setVolume(volume, volume);

            final int FADE_DURATION = 5000;
            final int FADE_INTERVAL = 100;
            final int numberOfSteps = FADE_DURATION / FADE_INTERVAL;
            final float deltaVolume = volume / (float) numberOfSteps;

            if (fadeTimer != null) {
                fadeTimer.cancel();
                fadeTimer.purge();
            }
            fadeTimer = new Timer(true);
            if (fadeTask != null) {
                fadeTask.cancel();
            }
            fadeTask = new TimerTask() {
                @Override
                public void run() {
                    lowerVolume(deltaVolume);

                    if (volume <= 0.0f) {
                        fadeTimer.cancel();
                        fadeTimer.purge();
                        fadeTask.cancel();
                        volume = 1.0f; // then prepare for fade in
                        player.setVolume(volume, volume); // just in case
                    }
                }
            };

            fadeTimer.schedule(fadeTask, FADE_INTERVAL, FADE_INTERVAL);
        }
    }

    private void raiseVolume(float increment) {
        try {
            // The current value is applied before stepping, so each tick sets the previous step's
            // volume; if setVolume throws, the field is left unchanged.
            player.setVolume(volume, volume);
            volume += increment;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void lowerVolume(float decrement) {
        try {
            player.setVolume(volume, volume);
            volume -= decrement;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * @see android.media.MediaPlayer.OnCompletionListener#onCompletion(android.media.MediaPlayer)
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The swap happens only when the current player finishes with a preloaded one ready: the
        // old player is released and the chained one, which MediaPlayer starts on its own, becomes
        // current.
        if (mp == player && nextPlayer != null) {
            prepared = false;
            player.release();
            player = nextPlayer;
            prepared = true;
            nextPlayer = null;
            if (listener != null) {
                listener.onTrackWentToNext();
            }
        } else {
            // Any other completion, including one from a player that is no longer current, is
            // reported as the track ending.
            if (listener != null) {
                listener.onTrackEnded();
            }
        }
    }

    /**
     * @see android.media.MediaPlayer.OnErrorListener#onError(android.media.MediaPlayer,
     * int, int)
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // A failed preloaded player is only dropped; the current one plays on.
        if (nextPlayer != null && mp == nextPlayer) {
            setNextDataSource(null);
            return true;
        }
        // The failed player is replaced by a fresh one with no source, so prepared stays false
        // until setDataSource succeeds again.
        prepared = false;
        player.release();
        player = new MediaPlayer();
        player.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);

        if (context != null) {
            TimeFormat.showMessage(context, R.string.unplayable_file);
        }

        // Returning false marks the error as not handled by this listener.
        return false;
    }
}
