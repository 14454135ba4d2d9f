/*
 * Renders the 4x1 card home-screen widget for the music service. update() builds RemoteViews for
 * the current song and pushes them at once. It then loads the artwork through ArtworkLoader and
 * Glide inside a runnable given to service.post, and pushes the same views again with a rounded
 * bitmap or a placeholder. A lazily created singleton keeps the last Glide target, so each new
 * artwork run cancels the one before it. Static fields keep the artwork size and radius across
 * calls.
 */
package com.belvavex.music.pservices.appwidgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.belvavex.music.data.local.store.PlayerPreferences;
import com.belvavex.music.data.models.Song;
import com.belvavex.music.pservices.MusicService;
import com.belvavex.music.pservices.appwidgets.base.BaseAppWidget;
import com.belvavex.music.pservices.artwork.ArtworkLoader;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.utility.DebugLog;

import equalizermusics.Playermusic.musiquemp3.audioplayers.musiclecteur.R;

public class AppWidget_4x1_Card extends BaseAppWidget {

    /**
     * In pixels, read with getDimension. Zero marks it as not yet loaded, and it is used for two
     * of the radius arguments to createRoundedBitmap.
     */
    private static float artworkRadius;
    private static int artworkSize;

    private static AppWidget_4x1_Card instance;

    /**
     * Holds the previous artwork request. Each artwork run passes it to Glide.clear before replacing it
     * with the new one.
     */
    private Target<Bitmap> artworkTarget;

    /**
     * Synchronized so that two first calls cannot create two instances. Updates made through this
     * one instance share artworkTarget, which is what lets them cancel each other's loads.
     */
    public static synchronized AppWidget_4x1_Card getInstance() {
        if (instance == null)
            instance = new AppWidget_4x1_Card();
        return instance;
    }

    @Override
    protected int[] getWidgetSizes() {
        return new int[]{350, 80, 4};
    }

    @Override
    public int getLayoutId(Context context) {
        // The checks run in the order note8, S8, large, then default, so a screen matching several
        // tests gets the first matching layout.
        return isNote8Screen(context) ?
                R.layout.bakaza_app_widget_card_note8 :
                isS8Screen(context) ?
                        R.layout.bakaza_app_widget_card_s8 :
                        isLargeScreen(context) ?
                                R.layout.bakaza_app_widget_card_lager:
                                R.layout.bakaza_app_widget_card;
    }


    @Override
    public void update(MusicService service, final int[] appWidgetIds) {
        DebugLog.loge("bakaza_app_widget_4x1_card");
        if (service == null) {
            // Service is dead
            return;
        }
        // Each call replaces the ids kept from the previous update.
        this.appWidgetIds = appWidgetIds;
        final RemoteViews views = new RemoteViews(service.getPackageName(), getLayoutId(service));

        // Connect up various buttons and touch events
        linkButtons(service, views);
        boolean playerActive = service.isPlaying();
        final Song song = PlayerPreferences.getCurrentSong(service);
        // A cursorId of -1 is the no-song case: the else branch shows the message, hides the
        // controls and skips artwork loading.
        if (song.cursorId != -1) {
            views.setViewVisibility(R.id.msg_no_selected_song, View.GONE);
            views.setViewVisibility(R.id.rl_control_music, View.VISIBLE);
            // Current info
            if (TextUtils.isEmpty(song.title) && TextUtils.isEmpty(song.artistName)) {
                // The title row is hidden only when both title and artist are empty. If just one
                // is empty, the row stays visible.
                views.setViewVisibility(R.id.media_titles, View.GONE);
            } else {
                views.setViewVisibility(R.id.media_titles, View.VISIBLE);
                views.setTextViewText(com.utility.R.id.title, song.title);
                views.setTextViewText(com.utility.R.id.text, getSongSubtitle(song));
            }
            // The icon follows the playing state read once at the start of this call, showing
            // pause while playing and play otherwise.
            views.setImageViewResource(R.id.button_toggle_play_pause,
                    playerActive ? R.drawable.bakaza_ic_pause_widget : R.drawable.bakaza_ic_play_widget_active);
            views.setImageViewResource(R.id.button_next, R.drawable.bakaza_ic_next_widget);
            views.setImageViewResource(R.id.button_prev, R.drawable.bakaza_ic_previous_widget);

            //apply changes immediately
            pushUpdate(service, views, appWidgetIds);

            // Artwork size and corner radius are read once and cached
            if (artworkSize == 0) {
                artworkSize = service.getResources().getDimensionPixelSize(R.dimen.app_widget_card_image_size);
            }
            if (artworkRadius == 0f) {
                artworkRadius = service.getResources().getDimension(R.dimen.app_widget_card_radius);
            }

            // The application context is captured so the posted runnable and its Glide callbacks
            // do not depend on the service context for Glide or resource lookups.
            final Context appContext = service.getApplicationContext();
            // The artwork load is handed to service.post after the first pushUpdate, so text and
            // buttons are already shown however long the load takes.
            service.post(new Runnable() {
                @Override
                public void run() {
                    // Clearing cancels a load still running for an earlier song, so its late
                    // result cannot replace the current song's artwork.
                    if (artworkTarget != null) {
                        Glide.clear(artworkTarget);
                    }
                    // Loads from the song's file path into a square target of artworkSize pixels.
                    // Both success and failure end in applyBitmap, so the widget is pushed again
                    // either way.
                    artworkTarget = ArtworkLoader.ArtworkRequestBuilder.create(Glide.with(appContext), song).setUseSongData(true).build().buildRequest().into(new SimpleTarget<Bitmap>(artworkSize, artworkSize) {
                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            super.onLoadFailed(e, errorDrawable);
                            applyBitmap(null);
                        }

                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                            applyBitmap(bitmap);
                        }

                        private void applyBitmap(Bitmap bitmap) {
                            if (bitmap == null) {
                                // On failure or a null bitmap, the bundled cover drawable is
                                // decoded on every call and shown without rounding.
                                final Bitmap placeholder = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.bakaza_ic_cover_widget);
                                views.setImageViewBitmap(com.utility.R.id.image, placeholder);
                            } else {
                                final Resources res = appContext.getResources();
                                // The loaded bitmap is scaled first, then rounded at artworkSize
                                // square using the cached radius, and the result replaces it for
                                // this push.
                                bitmap = createRoundedBitmap(scaleBitmap(res, bitmap), artworkSize, artworkSize, artworkRadius, 0f, artworkRadius, 0f);
                                views.setImageViewBitmap(com.utility.R.id.image, bitmap);
                            }

                            pushUpdate(service, views, appWidgetIds);
                        }
                    });
                }
            });
        } else {
            views.setViewVisibility(R.id.msg_no_selected_song, View.VISIBLE);
            views.setViewVisibility(R.id.rl_control_music, View.GONE);
            //apply changes immediately
            pushUpdate(service, views, appWidgetIds);
        }
    }

    @Override
    public String getWidgetName() {
        // The same string that the 4x1 card dialog activity puts in EXTRA_APP_WIDGET_NAME.
        return "bakaza_app_widget_4x1_card";
    }

    @Override
    public int getWidgetType() {
        return 1;
    }
}
