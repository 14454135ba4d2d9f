/*
 * Defines what MusicService needs from a player: open a song, optionally queue the next one for
 * gapless handover, control playback and fade out. It also defines the two callbacks that report a
 * handover or a plain end.
 */
package com.belvavex.music.pservices.playback;

/**
 * A player of one song at a time, with an optional next song preloaded for gapless handover.
 */
public interface Playback {

    /**
     * MusicService treats true as prepared and only then preloads the next song.
     */
    boolean setDataSource(String path);

    /**
     * MusicService passes null when no song should follow.
     */
    void setNextDataSource(String path);

    void setListener(PlaybackCallbacks listener);

    boolean isPrepared();

    boolean play();

    void release();

    boolean pause();

    boolean isPlaying();

    int getDuration();

    int getPosition();

    int seekTo(int whereto);

    boolean setVolume(float vol);

    int getAudioSessionId();

    void fadeOut();

    interface PlaybackCallbacks {

        /**
         * MusicService handles this by taking the preloaded index as current.
         */
        void onTrackWentToNext();

        /**
         * MusicService handles this by opening the next song itself, or by stopping when there is
         * none.
         */
        void onTrackEnded();
    }
}
