/*
 * Declares the 5-column, 2-row widget. All of its behaviour is inherited from AppWidget_4x2; only
 * the layout, sizes, name and type number are overridden. getInstance gives the one object that
 * MusicService keeps in its widget array.
 */
package com.belvavex.music.pservices.appwidgets;

import android.content.Context;

import equalizermusics.Playermusic.musiquemp3.audioplayers.musiclecteur.R;

/**
 * The 5-column kin of AppWidget_4x2: it shows the same, in its own layout and size.
 */
public class AppWidget_5x2 extends AppWidget_4x2 {

    private static AppWidget_5x2 instance;

    /**
     * synchronized, so concurrent first calls still create one instance.
     */
    public static synchronized AppWidget_5x2 getInstance() {
        if (instance == null) {
            instance = new AppWidget_5x2();
        }
        return instance;
    }

    @Override
    public int getLayoutId(Context context) {
        return R.layout.bakaza_app_widget_5x2;
    }

    @Override
    protected int[] getWidgetSizes() {
        return new int[]{350, 250, 4};
    }

    @Override
    public String getWidgetName() {
        // This name must stay unique and unchanged. MusicService matches refresh broadcasts by it,
        // and BaseAppWidget builds this widget's layout preference key from it.
        return "bakaza_app_widget_5x2";
    }

    @Override
    public int getWidgetType() {
        return 2;
    }
}
