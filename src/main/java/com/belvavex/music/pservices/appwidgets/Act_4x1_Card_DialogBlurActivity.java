/*
 * Configures the blur dialog for the 4x1 card widget. It supplies a three-value size array, the
 * card layout and a delayed refresh that sends one broadcast to the music service and one to the
 * AppWidget_4x1_Card provider.
 */
package com.belvavex.music.pservices.appwidgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;

import com.belvavex.music.pservices.MusicService;
import com.utility.DebugLog;

import equalizermusics.Playermusic.musiquemp3.audioplayers.musiclecteur.R;

public class Act_4x1_Card_DialogBlurActivity extends DialogBlurActivity {

  @Override
  protected int[] getWidgetSizes() {
    return new int[] {
        350, 80, 4
    };
  }


  @Override
  protected void scheduleWidgetUpdate() {
    // The work is posted 50 ms later on a Handler tied to the calling thread's looper. context and
    // appWidgetId are inherited, and any exception from either broadcast is only logged.
    new Handler().postDelayed(() -> {
      try {
        Intent updateIntent = new Intent(MusicService.APP_WIDGET_UPDATE);
        updateIntent.putExtra(MusicService.EXTRA_APP_WIDGET_NAME, "bakaza_app_widget_4x1_card");
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
        // FLAG_RECEIVER_REGISTERED_ONLY means only receivers registered at runtime get this
        // action. The name string equals AppWidget_4x1_Card.getWidgetName().
        updateIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        context.sendBroadcast(updateIntent);
        Intent intent = new Intent(context, AppWidget_4x1_Card.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, AppWidget_4x1_Card.class));
        // The provider broadcast carries every placed instance of this provider and is sent only
        // when at least one exists.
        if (ids != null && ids.length > 0) {
          intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
          context.sendBroadcast(intent);
        }
      } catch (Exception e) {
        DebugLog.loge(e);
      }
    }, 50);
  }


  @Override
  protected int getLayoutResId() {
    return R.layout.bakaza_app_widget_card;
  }
}
