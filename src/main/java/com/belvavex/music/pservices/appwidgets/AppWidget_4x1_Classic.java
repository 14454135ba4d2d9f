/*
 * Builds and pushes the home-screen view for a 4x1 player widget from the state of MusicService.
 * One shared instance comes from getInstance. update reads the current song from
 * PlayerPreferences, fills in the titles, the shuffle, repeat and transport icons, and pushes the
 * layout at once. It then posts a Glide artwork request through the service. When that request
 * succeeds or fails, the same RemoteViews object gets either the cover or a placeholder and is
 * pushed a second time. The image size and corner radius are cached in static fields, and the last
 * Glide target is kept so that each new update cancels the older load.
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
import com.belvavex.music.pservices.artwork.ArtworkLoader;
import com.belvavex.music.pservices.appwidgets.base.BaseAppWidget;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.utility.DebugLog;

import equalizermusics.Playermusic.musiquemp3.audioplayers.musiclecteur.R;

public class AppWidget_4x1_Classic extends BaseAppWidget {
    /**
     * Created lazily; getInstance is synchronized so concurrent first calls still produce one
     * object.
     */
    private static AppWidget_4x1_Classic instance;

    public static synchronized AppWidget_4x1_Classic getInstance() {
        if (instance == null) {
            instance = new AppWidget_4x1_Classic();
        }
        return instance;
    }
    @Override
    protected int[] getWidgetSizes() {
        // These values are read by the base class.
        return new int[]{300, 80, 4};
    }

    /**
     * Pixel sizes are loaded from dimension resources on the first update that has a song; 0 means
     * not yet loaded, and the fields are static so every instance shares them.
     */
    private static int imageSize = 0;
    private static float cornerRadius = 0;

    /**
     * Target of the last artwork request, cleared before the next request so an older, slower load
     * cannot later overwrite newer artwork.
     */
    private Target<Bitmap> imageTarget;

    @Override
    public int getLayoutId(Context context) {
        // Tablet, large-screen and high-resolution devices all get the large layout; only the
        // remaining devices use the regular one.
        if (isTablet(context))
            return R.layout.bakaza_app_widget_classic_large;
        else if (isLargeScreen(context))
            return R.layout.bakaza_app_widget_classic_large;
        else if (isHighResolution(context))
            return R.layout.bakaza_app_widget_classic_large;
        else
            return R.layout.bakaza_app_widget_classic;
    }

    @Override
    public void update(final MusicService service, final int[] appWidgetIds) {
        DebugLog.loge(getWidgetName());
        // Without a service there is no state to show, so the widget is left unchanged.
        if (service == null) {
            return;
        }


        this.appWidgetIds = appWidgetIds;

        RemoteViews views = new RemoteViews(service.getPackageName(), getLayoutId(service));
        linkButtons(service, views);

        boolean isPlaying = service.isPlaying();

        final Song song = PlayerPreferences.getCurrentSong(service);
        // A cursorId of -1 means there is no current song; the else branch then shows the
        // empty-state message instead of the controls.
        if (song.cursorId != -1) {
            views.setViewVisibility(R.id.msg_no_selected_song, View.GONE);
            views.setViewVisibility(R.id.rl_control_music, View.VISIBLE);
            // The shuffle and repeat icons are only set when there is a title or an artist, so
            // when both are empty they keep the layout defaults.
            if (TextUtils.isEmpty(song.title) && TextUtils.isEmpty(song.artistName)) {
                views.setViewVisibility(R.id.media_titles, View.GONE);
            } else {
                views.setViewVisibility(R.id.media_titles, View.VISIBLE);
                views.setTextViewText(com.utility.R.id.title, song.title);
                views.setViewVisibility(com.utility.R.id.text, View.VISIBLE);
                views.setTextViewText(com.utility.R.id.text, getSongSubtitle(song));

                if (service.getShuffleMode() == MusicService.SHUFFLE_MODE_SHUFFLE)
                    views.setImageViewResource(R.id.ib_shuffle, R.drawable.bakaza_ic_shuffle_widget_active);
                else
                    views.setImageViewResource(R.id.ib_shuffle, R.drawable.bakaza_ic_shuffle_widget);

                // repeat
                int repeat = service.getRepeatMode();
                // A repeat value other than these three sets no icon.
                if (repeat == MusicService.REPEAT_MODE_NONE) {
                    views.setImageViewResource(R.id.ib_repeat, R.drawable.bakaza_ic_repeat_widget);
                } else if (repeat == MusicService.REPEAT_MODE_ALL) {
                    views.setImageViewResource(R.id.ib_repeat, R.drawable.bakaza_ic_repeatall_widget_active);
                } else if (repeat == MusicService.REPEAT_MODE_THIS) {
                    views.setImageViewResource(R.id.ib_repeat, R.drawable.bakaza_ic_repeatone_widget_active);
                }
            }

            views.setImageViewResource(R.id.button_toggle_play_pause, isPlaying
                    ? R.drawable.bakaza_ic_pause_widget
                    : R.drawable.bakaza_ic_play_widget_active);

            views.setImageViewResource(R.id.button_next, R.drawable.bakaza_ic_next_widget);
            views.setImageViewResource(R.id.button_prev, R.drawable.bakaza_ic_previous_widget);

            // This first push shows the text and controls without waiting for the artwork, which
            // arrives in a second push.
            pushUpdate(service, views, appWidgetIds);

            if (imageSize == 0)
                imageSize = service.getResources().getDimensionPixelSize(R.dimen.app_widget_classic_image_size);
            if (cornerRadius == 0)
                cornerRadius = service.getResources().getDimension(R.dimen.app_widget_card_radius);

            // Glide.with on the application context ties the request to the app's lifetime rather
            // than to a shorter-lived component.
            final Context appContext = service.getApplicationContext();
            // The artwork request runs through service.post instead of inside update.
            service.post(new Runnable() {
                @Override
                public void run() {
                    if (imageTarget != null)
                        Glide.clear(imageTarget);
                    // The bitmap is requested at imageSize by imageSize pixels.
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
                                public void onResourceReady(final Bitmap bitmap, GlideAnimation<? super Bitmap> transition) {
                                    applyBitmap(bitmap);
                                }

                                // Shared by the success and failure callbacks, where null selects
                                // the placeholder; it changes the views captured from update and
                                // pushes them again.
                                private void applyBitmap(Bitmap bitmap) {
                                    if (bitmap == null) {
                                        Bitmap bitmapPlaceHolder = BitmapFactory.decodeResource(appContext.getResources(),
                                                R.drawable.bakaza_ic_cover_widget);
                                        views.setImageViewBitmap(com.utility.R.id.image, bitmapPlaceHolder);
                                    } else {
                                        bitmap = scaleBitmap(appContext.getResources(), bitmap);
                                        // Passes cornerRadius in two of the four corner arguments
                                        // and 0 in the other two, so only two corners are rounded.
                                        Bitmap roundedBitmap = createRoundedBitmap(bitmap, imageSize, imageSize, cornerRadius, 0, cornerRadius, 0);
                                        views.setImageViewBitmap(com.utility.R.id.image, roundedBitmap);
                                    }
                                    pushUpdate(service, views, appWidgetIds);
                                }
                            });
                }
            });
        } else {
            // With no song, only the message is visible and the control block is hidden.
            views.setViewVisibility(R.id.msg_no_selected_song, View.VISIBLE);
            views.setViewVisibility(R.id.rl_control_music, View.GONE);

            pushUpdate(service, views, appWidgetIds);
        }
    }

    @Override
    public int getWidgetType() {
        // The 4x2 widget returns 2.
        return 1;
    }

    @Override
    public String getWidgetName() {
        // This name is also logged at the start of each update.
        return "bakaza_app_widget_4x1_classic";
    }
}
