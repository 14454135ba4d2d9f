/*
 * Registers SongPathModelLoader with Glide when the process starts, so any later Glide load keyed
 * by a SongPathModel reads the picture embedded in that song file.
 */
package com.belvavex.music;

import android.app.Application;

import com.belvavex.music.ui.custom.glide.model.SongPathModel;
import com.belvavex.music.ui.custom.glide.model.SongPathModelLoader;
import com.bumptech.glide.Glide;

import java.io.InputStream;

public class BaseApplication extends Application {

    /** While set, the widgets' refresh loops push nothing. */
    public static boolean skipWidgetRefresh;

    @Override
    public void onCreate() {
        super.onCreate();
        Glide.get(this).register(SongPathModel.class, InputStream.class, new SongPathModelLoader.Factory());
    }
}
