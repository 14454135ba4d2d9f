/*
 * Builds Glide bitmap requests for a song's artwork. Callers chain ArtworkRequestBuilder.create,
 * an optional setUseSongData, build and buildRequest, then pass the result into a target. The
 * static helpers set the source choice, fixed load size, placeholder, fade-in and a signature
 * based on the modification date.
 */
package com.belvavex.music.pservices.artwork;

import android.graphics.Bitmap;

import com.belvavex.music.data.models.Song;
import com.belvavex.music.pservices.util.AlbumArtUri;
import com.belvavex.music.ui.custom.glide.model.SongPathModel;
import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.MediaStoreSignature;

import equalizermusics.Playermusic.musiquemp3.audioplayers.musiclecteur.R;

public class ArtworkLoader {

    /**
     * NONE keeps artwork out of Glide's disk cache, so a load that misses the memory cache decodes
     * from the source again.
     */
    public static final DiskCacheStrategy diskStrategy = DiskCacheStrategy.NONE;

    // Width and height the artwork is loaded at
    private static final int FULL_IMAGE_WIDTH = 400;

    /**
     * When true, artwork is loaded from the song's file path through SongPathModel. When false, it
     * comes from the album art URI built from albumId.
     */
    public static DrawableTypeRequest<?> createRequest(RequestManager requestManager, Song song, boolean useSongData) {
        if (useSongData) {
            return requestManager.load(new SongPathModel(song.data));
        } else {
            return requestManager.load(AlbumArtUri.fromAlbumId(song.albumId));
        }
    }

    /**
     * The key depends on dateModified, so changing the song file's modification date yields a new
     * cache key and a fresh load instead of a cached image.
     */
    public static Key createSignature(Song song) {
        return new MediaStoreSignature("", song.dateModified, 0);
    }

    public static class ArtworkRequest {

        private final ArtworkRequestBuilder builder;

        public ArtworkRequest(ArtworkRequestBuilder builder) {
            this.builder = builder;
        }

        /**
         * The request is rebuilt from the builder's current fields on each call, so a later
         * setUseSongData on the same builder affects the next request.
         */
        public BitmapRequestBuilder<?, Bitmap> buildRequest() {
            return createRequest(builder.requestManager, builder.song, builder.useSongData)
                    .asBitmap()
                    .diskCacheStrategy(diskStrategy)
                    .override(FULL_IMAGE_WIDTH, FULL_IMAGE_WIDTH)
                    .placeholder(R.drawable.bakaza_ic_img_song_default)
                    .animate(android.R.anim.fade_in)
                  .signature(createSignature(builder.song));
        }
    }

    public static class ArtworkRequestBuilder {
        final RequestManager requestManager;
        final Song song;

        /**
         * Left false unless setUseSongData is called, which selects the album-art URI source.
         */
        boolean useSongData;

        public static ArtworkRequestBuilder create(RequestManager requestManager, Song song) {
            return new ArtworkRequestBuilder(requestManager, song);
        }

        private ArtworkRequestBuilder(RequestManager requestManager, Song song) {
            this.requestManager = requestManager;
            this.song = song;
        }

        public ArtworkRequest build() {
            return new ArtworkRequest(this);
        }

        public ArtworkRequestBuilder setUseSongData(boolean useSongData) {
            this.useSongData = useSongData;
            return this;
        }
    }
}
