/*
 * Drives the large home-screen player widget from the music service. Each update call redraws the
 * text, progress and control icons at once, then starts a one-second loop that redraws them and
 * reloads the cover art. The loop runs on a Handler and keeps going only while the service reports
 * playback, and a new update call cancels the previous loop before starting its own. Artwork is
 * fetched through Glide on the service's posted queue. The pending request is kept in a field so
 * each new load first clears the last one.
 */
package com.belvavex.music.pservices.appwidgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.belvavex.music.BaseApplication;
import com.belvavex.music.data.local.store.PlayerPreferences;
import com.belvavex.music.data.models.Song;
import com.belvavex.music.pservices.MusicService;
import com.belvavex.music.pservices.appwidgets.base.BaseAppWidget;
import com.belvavex.music.pservices.artwork.ArtworkLoader;
import com.belvavex.music.pservices.utils.ScreenUtils;
import com.belvavex.music.utils.TimeFormat;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.utility.DebugLog;

import equalizermusics.Playermusic.musiquemp3.audioplayers.musiclecteur.R;

public class AppWidget_4x5 extends BaseAppWidget {
    
    /**
     * Shared widget object returned by getInstance, so every caller reaches the same loop and the
     * same pending artwork request.
     */
    private static AppWidget_4x5 instance;
    /**
     * The artwork load currently in flight; it is cleared before each new load so an older, slower
     * result cannot overwrite the newer cover.
     */
    private Target<Bitmap> imageTarget;
    private Handler handler = new Handler();
    /**
     * The loop scheduled by the latest update call, kept so the next call can remove it and two
     * loops never tick side by side.
     */
    private Runnable refreshTask = null;
    
    public static synchronized AppWidget_4x5 getInstance() {
        if (instance == null) {
            instance = new AppWidget_4x5();
        }
        return instance;
    }
    
    @Override
    public void update(final MusicService service, final int[] ids) {
        DebugLog.loge("app_widget_big_4x5");
        if (service == null) return;
        appWidgetIds = ids;
        if(handler == null) handler = new Handler();
        updateViews(service, ids);
        // Cancels the loop left by the previous update call before refreshTask is replaced below.
        handler.removeCallbacks(refreshTask);
        // Refreshes the widget and its artwork every second while music is playing
        refreshTask = new Runnable() {
            @Override
            public void run() {
                if(service == null) return;
                // When the flag is set, this tick draws nothing, but the reschedule check at the
                // end still runs, so drawing resumes on a later tick once the flag is cleared.
                if(!BaseApplication.skipWidgetRefresh){
                    updateViews(service,ids);
                    final Song song = PlayerPreferences.getCurrentSong(service);
                    Point p = ScreenUtils.getScreenSize(service);
                    // Artwork is requested as a square of the screen's shorter side; for example,
                    // a 1080x2340 screen gives 1080x1080.
                    final int previewSize = Math.min(p.x, p.y);
                    final Context appContext = service.getApplicationContext();
                    
                    // The song is read before posting, so the artwork loaded on the service's
                    // queue matches the song that updateViews just drew.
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
                                    .into(new SimpleTarget<Bitmap>(previewSize, previewSize) {
                                        @Override
                                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                            applyBitmap(bitmap);
                                        }
                                        
                                        @Override
                                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                            super.onLoadFailed(e, errorDrawable);
                                            applyBitmap(null);
                                        }
                                        
                                        private void applyBitmap(Bitmap bitmap) {
                                            // A fresh RemoteViews on which only the cover image is
                                            // set; a failed load arrives here as null and falls
                                            // back to the bundled cover drawable.
                                            RemoteViews views = new RemoteViews(service.getPackageName(), getLayoutId(service));
                                            if (bitmap == null) {
                                                views.setImageViewBitmap(com.utility.R.id.image,
                                                        BitmapFactory.decodeResource(appContext.getResources(), R.drawable.bakaza_ic_cover_widget));
                                            } else {
                                                views.setImageViewBitmap(com.utility.R.id.image, bitmap);
                                            }
                                            pushUpdate(service, views, ids);
                                        }
                                    });
                        }
                    });
                }
                
                
                // Reschedules only while playing; once a tick finds playback stopped, the loop
                // ends until the next update call starts a new one.
                if (service.isPlaying()) handler.postDelayed(this, 1000);
            }
        };
        // The first tick always runs one second later, even when paused, so a paused widget still
        // gets one artwork load per update call.
        handler.postDelayed(refreshTask,1000);
    }
    
    @Override
    protected int[] getWidgetSizes(){
        return new int[]{250,350,4};
    }
    
    
    /**
     * Builds a full RemoteViews from the service's current state and pushes it, showing either the
     * controls with song details or the no-song message with the controls hidden.
     */
    private void updateViews(final MusicService service, int[] ids) {
        if (service == null) return;
        RemoteViews views = new RemoteViews(service.getPackageName(), getLayoutId(service));
        linkButtons(service, views);
        final boolean isPlaying = service.isPlaying();
        final Song song = PlayerPreferences.getCurrentSong(service);
        if (song.cursorId != -1) {
            views.setViewVisibility(R.id.msg_no_selected_song, View.GONE);
            views.setViewVisibility(R.id.rl_control_music, View.VISIBLE);
            // With both title and artist empty, both text rows are hidden, and the position,
            // times, progress bar, shuffle and repeat icons keep whatever the layout has.
            if (TextUtils.isEmpty(song.title) && TextUtils.isEmpty(song.artistName)) {
                views.setViewVisibility(com.utility.R.id.title, View.GONE);
                views.setViewVisibility(com.utility.R.id.text, View.GONE);
            } else {
                views.setViewVisibility(com.utility.R.id.title, View.VISIBLE);
                views.setViewVisibility(com.utility.R.id.text, View.VISIBLE);
                views.setTextViewText(com.utility.R.id.title, song.title);
                // The queue position is zero-based, hence the +1: index 2 in a 10-song queue shows
                // 3/10.
                views.setTextViewText(R.id.position, (service.getPosition() + 1) + "/" + service.getPlayingQueue().size());

                views.setTextViewText(com.utility.R.id.text, getSongSubtitle(song));
                int progress = service.getSongProgressMillis();
                views.setTextViewText(R.id.endTime, TimeFormat.formatDuration(song.duration));
                views.setTextViewText(R.id.startTime, TimeFormat.formatDuration(progress));
                // The bar's maximum is fixed at 100, so the result of getProgressPercent is read
                // on a 0 to 100 scale.
                views.setProgressBar(R.id.pb_playing_song, 100, TimeFormat.getProgressPercent(progress, song.duration), false);

                
                switch (service.getShuffleMode()) {
                    case MusicService.SHUFFLE_MODE_SHUFFLE:
                        views.setImageViewResource(R.id.ib_shuffle ,R.drawable.bakaza_ic_shuffle_widget_active);
                        break;
                    default:
                        views.setImageViewResource(R.id.ib_shuffle ,R.drawable.bakaza_ic_shuffle_widget);
                        break;
                }
                
                // No default case, so a repeat mode outside these three leaves the layout's repeat
                // icon unchanged.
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
            pushUpdate(service, views, ids);
        } else {
            views.setViewVisibility(R.id.msg_no_selected_song, View.VISIBLE);
            views.setViewVisibility(R.id.rl_control_music, View.GONE);
            pushUpdate(service, views, ids);
        }
        
    }
    
    @Override
    public int getLayoutId(Context context) {
        return R.layout.bakaza_app_widget_big;
    }
    
    @Override
    public String getWidgetName(){
        return "app_widget_big_4x5";
    }
    @Override
    public int getWidgetType(){
        return 5;
    }
    
}
