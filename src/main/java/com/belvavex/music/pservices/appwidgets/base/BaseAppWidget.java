/*
 * Provides the shared behaviour of the home-screen widget providers. On a system update, onUpdate
 * pushes the subclass layout with its buttons wired to MusicService actions. It then broadcasts a
 * refresh request that only a running service can receive; that service calls update to draw the
 * current song. The class also holds bitmap helpers for artwork and screen-class checks for
 * picking layouts. It also stores a classic or compact layout choice per widget name in
 * SharedPreference.
 */
package com.belvavex.music.pservices.appwidgets.base;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.util.DisplayMetrics;
import android.widget.RemoteViews;

import com.belvavex.music.data.models.Song;
import com.belvavex.music.pservices.MusicService;
import com.utility.SharedPreference;

import equalizermusics.Playermusic.musiquemp3.audioplayers.musiclecteur.R;

/**
 * Base of the home-screen widgets. A provider pushes its layout with linked buttons on its own;
 * the running MusicService fills in the song through update.
 */
public abstract class BaseAppWidget extends AppWidgetProvider {

    private static final String LAYOUT_CLASSIC = "classic";
    private static final String LAYOUT_COMPACT = "compact";

    protected int[] appWidgetIds;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each call builds a fresh RemoteViews with every button linked. This way the widget works
        // even when the service is not running and the song text stays empty.
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));
        linkButtons(context, views);
        pushUpdate(context, views, appWidgetIds);

        // A running service fills in the song, as after the Act_* dialogs.
        Intent updateIntent = new Intent(MusicService.APP_WIDGET_UPDATE);
        updateIntent.putExtra(MusicService.EXTRA_APP_WIDGET_NAME, getWidgetName());
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        // Only receivers registered at runtime get this broadcast. It never starts the service, so
        // when none is running the widget keeps the bare layout.
        updateIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        context.sendBroadcast(updateIntent);
    }

    protected void pushUpdate(Context context, RemoteViews views, int[] appWidgetIds) {
        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetIds, views);
    }

    protected void linkButtons(Context context, RemoteViews views) {
        views.setOnClickPendingIntent(R.id.button_toggle_play_pause, buildServiceIntent(context, MusicService.ACTION_TOGGLE_PAUSE));
        views.setOnClickPendingIntent(R.id.button_next, buildServiceIntent(context, MusicService.ACTION_SKIP));
        views.setOnClickPendingIntent(R.id.button_prev, buildServiceIntent(context, MusicService.ACTION_REWIND));
        views.setOnClickPendingIntent(R.id.ib_shuffle, buildServiceIntent(context, MusicService.ACTION_TOGGLE_SHUFFLE));
        views.setOnClickPendingIntent(R.id.ib_repeat, buildServiceIntent(context, MusicService.ACTION_CYCLE_REPEAT));
    }

    /**
     * All actions use request code 0. The PendingIntents stay distinct because the action is part
     * of intent equality. On Android 8 and later getForegroundService lets a tap start the service
     * from the background, and MusicService.onStartCommand then meets the startForeground
     * requirement.
     */
    private PendingIntent buildServiceIntent(Context context, String action) {
        Intent intent = new Intent(action).setComponent(new ComponentName(context, MusicService.class));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return PendingIntent.getForegroundService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        }
        return PendingIntent.getService(context, 0, intent, 0);
    }

    protected String getSongSubtitle(Song song) {
        return song.artistName;
    }

    /** Scales a bitmap larger than the screen's shorter side down to it; RemoteViews have a size limit. */
    protected Bitmap scaleBitmap(Resources resources, Bitmap bitmap) {
        // The limit is the shorter screen side in pixels. For example, a 1080x2340 screen and a
        // 2000x1500 bitmap give a scale of 1080/2000 = 0.54, producing 1080x810 with the aspect
        // ratio kept.
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int maxSize = Math.min(metrics.widthPixels, metrics.heightPixels);
        int size = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (size <= maxSize) {
            return bitmap;
        }
        float scale = (float) maxSize / size;
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
    }

    /** Draws the bitmap into width x height with the corner radii top-left, top-right, bottom-right, bottom-left. */
    protected Bitmap createRoundedBitmap(Bitmap bitmap, int width, int height, float topLeft, float topRight,
                                         float bottomRight, float bottomLeft) {
        // The source is stretched to exactly width x height, so its aspect ratio is not kept. The
        // clamped shader then paints it through the rounded path, and anti-aliasing smooths the
        // corner edges. Radii are in pixels.
        Bitmap rounded = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(Bitmap.createScaledBitmap(bitmap, width, height, true),
                Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        Path path = new Path();
        // Each corner takes an x and y radius pair, in clockwise order starting from top-left,
        // which matches the Path.Direction given.
        path.addRoundRect(new RectF(0, 0, width, height), new float[]{topLeft, topLeft, topRight, topRight,
                bottomRight, bottomRight, bottomLeft, bottomLeft}, Path.Direction.CW);
        new Canvas(rounded).drawPath(path, paint);
        return rounded;
    }

    protected boolean isTablet(Context context) {
        // A smallest width of 600 dp or more counts as a tablet, whatever the orientation.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    protected boolean isLargeScreen(Context context) {
        // The screen size bits are masked out before comparing, so both large and xlarge screens
        // count.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    protected boolean isHighResolution(Context context) {
        // This is true at 480 dpi and above.
        return context.getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_XXHIGH;
    }

    /** An 18.5:9 screen. */
    protected boolean isS8Screen(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The ratio is long side over short side, so it does not depend on orientation. For
        // example, 2960x1440 gives about 2.0556, which is within 0.01 of 18.5/9.
        float ratio = (float) Math.max(metrics.widthPixels, metrics.heightPixels)
                / Math.min(metrics.widthPixels, metrics.heightPixels);
        return Math.abs(ratio - 18.5f / 9f) < 0.01f;
    }

    /** An 18.5:9 screen of 6 inches or more. */
    protected boolean isNote8Screen(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The screen diagonal in inches comes from each side in pixels divided by that axis's dpi.
        double inches = Math.hypot(metrics.widthPixels / metrics.xdpi, metrics.heightPixels / metrics.ydpi);
        return isS8Screen(context) && inches >= 6;
    }

    private String getLayoutKey() {
        // The key is the widget name plus "_layout". Each widget keeps its own choice, so renaming
        // a widget loses its stored layout.
        return getWidgetName() + "_layout";
    }

    protected boolean isClassicLayoutEnabled(Context context) {
        // Classic and compact read the same key, so at most one of them is true. Both are false
        // while nothing is stored.
        return LAYOUT_CLASSIC.equals(SharedPreference.getString(context, getLayoutKey(), null));
    }

    protected boolean isCompactLayoutEnabled(Context context) {
        return LAYOUT_COMPACT.equals(SharedPreference.getString(context, getLayoutKey(), null));
    }

    protected void applyDefaults(Context context) {
        SharedPreference.setString(context, getLayoutKey(), LAYOUT_CLASSIC);
    }

    public abstract int getLayoutId(Context context);

    public abstract void update(MusicService service, int[] appWidgetIds);

    protected abstract int[] getWidgetSizes();

    public abstract String getWidgetName();

    public abstract int getWidgetType();
}
