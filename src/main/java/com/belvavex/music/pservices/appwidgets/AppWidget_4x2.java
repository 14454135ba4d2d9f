/*
 * Drives a 4x2 home-screen player widget that adds elapsed and total time and a progress bar to
 * the usual controls. update pushes the full state through buildViews. It then posts a Glide
 * artwork request whose callback pushes a fresh RemoteViews holding only the cover image. Last, it
 * starts a refresh loop on a Handler that calls buildViews every second unless
 * BaseApplication.skipWidgetRefresh is set. The loop reschedules itself only while the service
 * reports playing, so it ends after a pause until the next update starts it again. The singleton,
 * the cached image size and radius, the Handler, the refresh task and the last Glide target all
 * persist between updates.
 */
package com.belvavex.music.pservices.appwidgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.belvavex.music.BaseApplication;
import com.belvavex.music.data.local.store.PlayerPreferences;
import com.belvavex.music.data.models.Song;
import com.belvavex.music.pservices.MusicService;
import com.belvavex.music.pservices.artwork.ArtworkLoader;
import com.belvavex.music.pservices.appwidgets.base.BaseAppWidget;
import com.belvavex.music.utils.TimeFormat;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.utility.DebugLog;

import equalizermusics.Playermusic.musiquemp3.audioplayers.musiclecteur.R;

public class AppWidget_4x2 extends BaseAppWidget {

    private static AppWidget_4x2 instance;

    /**
     * Created lazily under synchronization, so every caller shares one object and its Handler and
     * refresh task.
     */
    public static synchronized AppWidget_4x2 getInstance() {
        if (instance == null) {
            instance = new AppWidget_4x2();
        }
        return instance;
    }

    /**
     * Loaded once from dimension resources; 0 means not yet loaded, and the static fields are
     * shared by every instance.
     */
    private static int imageSize = 0;
    private static float cornerRadius = 0;

    /**
     * Handler() binds to the Looper of the thread that creates the instance, so the refresh ticks
     * run on that thread.
     */
    private Handler handler = new Handler();
    /**
     * The pending refresh loop is kept so that the next update can cancel it before starting a new
     * one.
     */
    private Runnable refreshTask = null;

    /**
     * Cleared before each new artwork request so a stale load cannot replace newer artwork.
     */
    private Target<Bitmap> imageTarget;

    @Override
    public int getLayoutId(Context context) {
        if (isTablet(context))
            return R.layout.bakaza_app_widget_small_large;
        else if (isLargeScreen(context))
            return R.layout.bakaza_app_widget_small_large;
        else if (isHighResolution(context))
            return R.layout.bakaza_app_widget_small_large;
        else
            return R.layout.bakaza_app_widget_small;
    }

    @Override
    public void update(final MusicService service, final int[] appWidgetIds) {

        if (service == null) {
            return;
        }

        this.appWidgetIds = appWidgetIds;

        if (null == handler)
            handler = new Handler();

        // The text, controls and progress are pushed before the artwork request starts.
        buildViews(service, appWidgetIds);

        final Song song = PlayerPreferences.getCurrentSong(service);

        if (imageSize == 0)
            imageSize = service.getResources().getDimensionPixelSize(R.dimen.app_widget_small_image_size);
        if (cornerRadius == 0)
            cornerRadius = service.getResources().getDimension(R.dimen.app_widget_card_radius);

        final Context appContext = service.getApplicationContext();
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

                            private void applyBitmap(Bitmap bitmap) {
                                // buildViews keeps its views local, so the artwork callback builds
                                // its own RemoteViews and sets only the image on it.
                                RemoteViews views = new RemoteViews(service.getPackageName(), getLayoutId(service));

                                if (bitmap == null) {
                                    Bitmap bitmapPlaceHolder = BitmapFactory.decodeResource(appContext.getResources(),
                                            R.drawable.bakaza_ic_cover_widget);
                                    views.setImageViewBitmap(com.utility.R.id.image, bitmapPlaceHolder);
                                } else {
                                    bitmap = scaleBitmap(service.getResources(), bitmap);
                                    // Only one corner argument is nonzero, so one corner is
                                    // rounded, unlike the two corners of the 4x1 widget.
                                    Bitmap roundedBitmap = createRoundedBitmap(bitmap, imageSize, imageSize, cornerRadius, 0, 0, 0);
                                    views.setImageViewBitmap(com.utility.R.id.image, roundedBitmap);
                                }

                                pushUpdate(service, views, appWidgetIds);
                            }
                        });
            }
        });

        // Stop the previous refresh loop before starting a new one
        if (refreshTask != null)
            handler.removeCallbacks(refreshTask);
        // Each tick redraws and then decides whether to schedule the next tick.
        refreshTask = new Runnable() {
            @Override
            public void run() {

                if (service == null) {
                    return;
                }

                // The skip flag suppresses the redraw but not the rescheduling, so the loop keeps
                // ticking while the flag is set.
                if (!BaseApplication.skipWidgetRefresh) {
                    buildViews(service, appWidgetIds);
                }

                // For example, after a pause the next tick draws once more and then stops posting,
                // so the display freezes until update runs again.
                if (service.isPlaying())
                    handler.postDelayed(this, 1000);
            }
        };
        // Removes any pending copy before posting; the first tick comes 1000 ms after update.
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, 1000);
    }

    @Override
    protected int[] getWidgetSizes() {
        return new int[]{250, 200, 4};
    }

    //Used for refreshing the seekbar while playing
    private void buildViews(final MusicService service, int[] appWidgetIds) {
        // Logged on every call, which includes each one-second refresh tick.
        DebugLog.loge(getWidgetName());
        if (service == null) {
            return;
        }

        // Set again because refresh ticks reach buildViews without going through update.
        this.appWidgetIds = appWidgetIds;

        RemoteViews views = new RemoteViews(service.getPackageName(), getLayoutId(service));
        linkButtons(service, views);

        final Song song = PlayerPreferences.getCurrentSong(service);
        boolean isPlaying = service.isPlaying();

        // A cursorId of -1 means no current song, so the branch below shows the empty-state
        // message.
        if (song.cursorId != -1) {
            views.setViewVisibility(R.id.msg_no_selected_song, View.GONE);
            views.setViewVisibility(R.id.rl_control_music, View.VISIBLE);
            // Time labels, the progress bar, and the shuffle and repeat icons are refreshed only
            // when there is a title or an artist.
            if (TextUtils.isEmpty(song.title) && TextUtils.isEmpty(song.artistName)) {
                views.setViewVisibility(R.id.media_titles, View.GONE);
            } else {
                views.setViewVisibility(R.id.media_titles, View.VISIBLE);
                views.setTextViewText(com.utility.R.id.title, song.title);
                // The subtitle here is the raw artistName, whereas the 4x1 widget uses
                // getSongSubtitle.
                views.setTextViewText(com.utility.R.id.text, song.artistName);

                if (service.getShuffleMode() == MusicService.SHUFFLE_MODE_SHUFFLE)
                    views.setImageViewResource(R.id.ib_shuffle, R.drawable.bakaza_ic_shuffle_widget_active);
                else
                    views.setImageViewResource(R.id.ib_shuffle, R.drawable.bakaza_ic_shuffle_widget);

                // repeat
                final int repeat = service.getRepeatMode();
                // A repeat value other than these three leaves the icon unchanged.
                if (repeat == MusicService.REPEAT_MODE_NONE) {
                    views.setImageViewResource(R.id.ib_repeat, R.drawable.bakaza_ic_repeat_widget);
                } else if (repeat == MusicService.REPEAT_MODE_ALL) {
                    views.setImageViewResource(R.id.ib_repeat, R.drawable.bakaza_ic_repeatall_widget_active);
                } else if (repeat == MusicService.REPEAT_MODE_THIS) {
                    views.setImageViewResource(R.id.ib_repeat, R.drawable.bakaza_ic_repeatone_widget_active);
                }

                // The end label uses song.duration, but the bar compares the position with
                // service.getDuration(); the bar's maximum is 100.
                final int position = service.getSongProgressMillis();
                views.setTextViewText(R.id.endTime, TimeFormat.formatDuration(song.duration));
                views.setTextViewText(R.id.startTime, TimeFormat.formatDuration(position));

                views.setProgressBar(R.id.pb_playing_song, 100, TimeFormat.getProgressPercent(position, service.getDuration()), false);
            }

            views.setImageViewResource(R.id.button_toggle_play_pause, isPlaying
                    ? R.drawable.bakaza_ic_pause_widget
                    : R.drawable.bakaza_ic_play_widget_active);

            views.setImageViewResource(R.id.button_next, R.drawable.bakaza_ic_next_widget);
            views.setImageViewResource(R.id.button_prev, R.drawable.bakaza_ic_previous_widget);
            // The full view is pushed on every call, both from update and from each refresh tick.
            pushUpdate(service, views, appWidgetIds);
        } else {
            // With no song, the message replaces the control block.
            views.setViewVisibility(R.id.msg_no_selected_song, View.VISIBLE);
            views.setViewVisibility(R.id.rl_control_music, View.GONE);
            pushUpdate(service, views, appWidgetIds);
        }
    }

    @Override
    public int getWidgetType() {
        // The 4x1 classic widget returns 1.
        return 2;
    }

    @Override
    public String getWidgetName() {
        // Also written to the debug log on each buildViews call.
        return "app_widget_small_4x2";
    }
}
