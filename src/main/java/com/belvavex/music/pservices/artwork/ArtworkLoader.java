package com.belvavex.music.pservices.artwork;

import android.graphics.Bitmap;

import com.belvavex.music.data.models.Song;
import com.belvavex.music.pservices.util.AlbumArtUri;
import com.belvavex.music.ui.custom.glide.model.SongPathModel;
import com.bumptech.glide.a_2;
import com.bumptech.glide.d_2;
import com.bumptech.glide.h.c;
import com.bumptech.glide.j;
import com.bumptech.glide.load.b.b_2;
import com.bumptech.glide.load.c_2;

import equalizermusics.Playermusic.musiquemp3.audioplayers.musiclecteur.R;

/**
 * Builds artwork requests for a song. Every request gets the same disk strategy, a 400 by 400
 * size, the same placeholder, a fade-in and a signature taken from the song.
 */
public class ArtworkLoader {

    public static final b_2 diskStrategy = b_2.NONE;

    // Width and height the artwork is loaded at
    private static final int FULL_IMAGE_WIDTH = 400;

    /**
     * When useSongData is true the image comes from the song's file path (song.data). Otherwise it
     * comes from the album id through AlbumArtUri.
     */
    public static d_2 createRequest(j requestManager, Song song, boolean useSongData) {
        if (useSongData) {
            return requestManager.a(new SongPathModel(song.data));
        } else {
            return requestManager.a(AlbumArtUri.fromAlbumId(song.albumId));
        }
    }

    /**
     * The only argument that changes here is song.dateModified, so two songs with equal
     * dateModified produce equal arguments.
     */
    public static c_2 createSignature(Song song) {
        return new c("", song.dateModified, 0);
    }

    /**
     * Keeps a reference to the builder and reads its fields only when buildRequest runs, so
     * changing useSongData after build() still affects the request.
     */
    public static class ArtworkRequest {

        private final ArtworkRequestBuilder builder;

        public ArtworkRequest(ArtworkRequestBuilder builder) {
            this.builder = builder;
        }

        public a_2<?, Bitmap> buildRequest() {
            return createRequest(builder.requestManager, builder.song, builder.useSongData)
                    .l()
                    .a(diskStrategy)
                    .a(FULL_IMAGE_WIDTH, FULL_IMAGE_WIDTH)
                    .c(R.drawable.bakaza_ic_img_song_default)
                    .a(android.R.anim.fade_in)
                  .a(createSignature(builder.song));
        }
    }

    /**
     * useSongData starts as false, so album art by id is used unless setUseSongData(true) is
     * called.
     */
    public static class ArtworkRequestBuilder {
        final j requestManager;
        final Song song;

        boolean useSongData;

        public static ArtworkRequestBuilder create(j requestManager, Song song) {
            return new ArtworkRequestBuilder(requestManager, song);
        }

        private ArtworkRequestBuilder(j requestManager, Song song) {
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
