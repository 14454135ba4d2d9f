/*
 * Drives the one-row classic player widget from the music service in a single pass per update
 * call. It pushes the title, subtitle and control icons first, then loads the cover art through
 * Glide on the service's posted queue and pushes again once the bitmap or a failure arrives. The
 * same RemoteViews is filled in both steps, so the second push carries the text along with the
 * rounded cover. Image size and corner radius are read from resources once and cached in static
 * fields. The pending artwork request is kept so each load clears the previous one.
 */
package com.belvavex.music.pservices.appwidgets;

import android.content.Context;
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

public class AppWidget_5x1 extends BaseAppWidget {

    /**
     * Shared widget object returned by getInstance.
     */
    private static AppWidget_5x1 instance;
    /**
     * Corner radius and image side in pixels are cached across calls; zero means not read yet, so
     * a resource value of zero would be read again on every update.
     */
    private static float cornerRadius = 0;
    private static int imageSize = 0;

    /**
     * The artwork load in flight; it is cleared before each new one so a late result for an older
     * song cannot replace the newer cover.
     */
    private Target<Bitmap> imageTarget;

    public static synchronized AppWidget_5x1 getInstance() {
        if (instance == null) {
            instance = new AppWidget_5x1();
        }
        return instance;
    }
    
    @Override
    protected int[] getWidgetSizes(){
        return new int[]{350,80,4};
    }
    
    @Override
    public int getLayoutId(Context context) {
        // When neither the classic nor the compact layout setting is on, defaults are applied
        // first; the returned layout is the same either way.
        if (!isClassicLayoutEnabled(context) && !isCompactLayoutEnabled(context)) applyDefaults(context);
        return R.layout.bakaza_app_widget_classic_5x1;
    }

    @Override
    public void update(final MusicService service, final int[] ids) {
        DebugLog.loge("app_widget_5x1_classic");
        if (service == null) return;
        appWidgetIds = ids;
        RemoteViews views = new RemoteViews(service.getPackageName(), getLayoutId(service));
        linkButtons(service, views);
        final boolean isPlaying = service.isPlaying();
        final Song song = PlayerPreferences.getCurrentSong(service);
        // A cursorId of -1 takes the else branch, where the no-song message is shown, the controls
        // are hidden and no artwork is loaded.
        if (song.cursorId != -1) {
            views.setViewVisibility(R.id.msg_no_selected_song, View.GONE);
            views.setViewVisibility(R.id.rl_control_music, View.VISIBLE);
            // If both title and artist are empty, the title block is hidden and the shuffle and
            // repeat icons keep the layout's defaults.
            if (TextUtils.isEmpty(song.title) && TextUtils.isEmpty(song.artistName)) {
                views.setViewVisibility(R.id.media_titles, View.GONE);
            } else {
                views.setViewVisibility(R.id.media_titles, View.VISIBLE);
                views.setTextViewText(com.utility.R.id.title, song.title);
                views.setTextViewText(com.utility.R.id.text, getSongSubtitle(song));
                switch (service.getShuffleMode()) {
                    case MusicService.SHUFFLE_MODE_SHUFFLE:
                        views.setImageViewResource(R.id.ib_shuffle ,R.drawable.bakaza_ic_shuffle_widget_active);
                        break;
                    default:
                        views.setImageViewResource(R.id.ib_shuffle ,R.drawable.bakaza_ic_shuffle_widget);
                        break;
                }

                // No default case, so any other repeat mode leaves the layout's repeat icon as it
                // is.
                switch (service.getRepeatMode()) {
                    case MusicService.REPEAT_MODE_NONE:
                        views.setImageViewResource(R.id.ib_repeat, R.drawable.bakaza_ic_repeat_widget);
                        break;
                    case MusicService.REPEAT_MODE_ALL:
                        views.setImageViewResource(R.id.ib_repeat, R.drawable.bakaza_ic_repeatall_widget_active);
                        break;
                    case MusicService.REPEAT_MODE_THIS:
                        views.setImageViewResource(R.id.ib_repeat, R.drawable.bakaza_ic_repeatone_widget_active);
                        break;
                }
            }
            
            views.setImageViewResource(R.id.button_toggle_play_pause, isPlaying ? R.drawable.bakaza_ic_pause_widget : R.drawable.bakaza_ic_play_widget_active);

            views.setImageViewResource(R.id.button_next, R.drawable.bakaza_ic_next_widget);
            views.setImageViewResource(R.id.button_prev, R.drawable.bakaza_ic_previous_widget);
            // This first push happens before any artwork exists, so the text and controls appear
            // without waiting for Glide.
            pushUpdate(service, views, ids);

            if (imageSize == 0) {
                imageSize = service.getResources().getDimensionPixelSize(R.dimen.app_widget_classic_image_size);
            }
            if (cornerRadius == 0) {
                cornerRadius = service.getResources().getDimension(R.dimen.app_widget_card_radius);
            }
            final Context appContext = service.getApplicationContext();
            // The load runs through the service's post and captures the song read above, so the
            // art matches the text just pushed.
            service.post(new Runnable() {
                @Override
                public void run() {
                    if (imageTarget != null) {
                        Glide.clear(imageTarget);
                    }
                    imageTarget = ArtworkLoader.ArtworkRequestBuilder.create(Glide.with(appContext), song)
                            .setUseSongData(true)
                            .build()
                            .buildRequest()
                            .into(new SimpleTarget<Bitmap>(imageSize, imageSize) {
                                @Override
                                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                    super.onLoadFailed(e, errorDrawable);
                                    applyBitmap(null);
                                }
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {

                                    applyBitmap(resource);
                                }
                                private void applyBitmap(Bitmap bitmap) {

                                    if (bitmap == null) {
                                        Bitmap placeholder = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.bakaza_ic_cover_widget);
                                        views.setImageViewBitmap(com.utility.R.id.image, placeholder);
                                    } else {
                                        // The loaded bitmap is scaled, then cut to imageSize x
                                        // imageSize, with cornerRadius passed for two of the four
                                        // corner arguments and zero for the other two.
                                        bitmap = createRoundedBitmap(
                                                scaleBitmap(service.getResources(), bitmap),
                                                imageSize, imageSize, cornerRadius, 0, cornerRadius, 0);
                                        views.setImageViewBitmap(com.utility.R.id.image, bitmap);
                                    }
                                    // Second push of the same views object, now with the cover
                                    // set; a failed load uses the bundled placeholder cover.
                                    pushUpdate(service, views, ids);
                                }
                            });
                }
            });
        } else {
            views.setViewVisibility(R.id.msg_no_selected_song, View.VISIBLE);
            views.setViewVisibility(R.id.rl_control_music, View.GONE);
            pushUpdate(service, views, ids);
        }
    }

    @Override
    public String getWidgetName() {
        return "app_widget_5x1_classic";
    }

    @Override
    public int getWidgetType(){
        return 1;
    }
}
