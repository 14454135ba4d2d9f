/*
 * Reads the picture embedded in a song file and serves it as an InputStream. BaseApplication
 * registers its Factory for SongPathModel models. Glide asks the Factory for a loader, then asks
 * the loader for a fetcher per model, and calls loadData off the main thread. The fetcher's id,
 * the file path, is what the cache is keyed on.
 */
package com.belvavex.music.ui.custom.glide.model;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.StreamModelLoader;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Loads the picture embedded in a song file. A file without one fails the load.
 */
public class SongPathModelLoader implements StreamModelLoader<SongPathModel> {

    @Override
    public DataFetcher<InputStream> getResourceFetcher(final SongPathModel model, int width, int height) {
        return new DataFetcher<InputStream>() {
            @Override
            public InputStream loadData(Priority priority) throws Exception {
                // A new retriever is made for each load and released in finally, so it is freed on
                // success, on a missing picture and on any failure while reading.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(model.path);
                    byte[] picture = retriever.getEmbeddedPicture();
                    if (picture == null) {
                        // Throwing here fails the load, which lets Glide fall back to whatever the
                        // request sets for errors.
                        throw new FileNotFoundException("No embedded picture in " + model.path);
                    }
                    // The whole picture is already in memory, so the stream holds nothing that
                    // needs closing.
                    return new ByteArrayInputStream(picture);
                } finally {
                    retriever.release();
                }
            }

            @Override
            public void cleanup() {
            }

            @Override
            public String getId() {
                // The cache key is the path alone, so a file whose picture changes keeps its
                // cached image until the cache is cleared.
                return model.path;
            }

            @Override
            public void cancel() {
            }
        };
    }

    /**
     * Holds no state, so every build returns a new loader and teardown has nothing to free.
     */
    public static class Factory implements ModelLoaderFactory<SongPathModel, InputStream> {

        @Override
        public ModelLoader<SongPathModel, InputStream> build(Context context, GenericLoaderFactory factories) {
            return new SongPathModelLoader();
        }

        @Override
        public void teardown() {
        }
    }
}
