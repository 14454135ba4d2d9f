/*
 * Shows the setup dialog for a widget being placed and reports the launcher's result. onCreate
 * sets a cancelled result and then reads the widget id, finishing at once when it is missing. It
 * sizes a preview from the subclass's dp sizes and inflates the subclass's layout into it. Add
 * replies OK with the id and asks the subclass to schedule its widget update before closing.
 */
package com.belvavex.music.pservices.appwidgets;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import equalizermusics.Playermusic.musiquemp3.audioplayers.musiclecteur.R;

/**
 * The configuration dialog that the launcher starts with EXTRA_APPWIDGET_ID when a widget is
 * placed: a preview of the widget over a blurred background, and an Add button.
 */
public abstract class DialogBlurActivity extends Activity {

    protected int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    protected Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This uses the application context, so whatever the subclass does with it does not hold
        // on to this activity.
        context = getApplicationContext();
        // The launcher removes the widget when the dialog closes any other way than through Add.
        setResult(RESULT_CANCELED);
        appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // Without a widget id there is nothing to configure. The activity closes with the
        // cancelled result already set.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        setContentView(R.layout.dialog_blur);

        // Sizes are in dp: width, height, padding.
        int[] sizes = getWidgetSizes();
        float density = getResources().getDisplayMetrics().density;
        FrameLayout preview = findViewById(R.id.widget_preview);
        // dp values are multiplied by the screen density and rounded. For example, 350 dp at
        // density 3.0 gives 1050 px, and 4 dp of padding gives 12 px.
        preview.setLayoutParams(new LinearLayout.LayoutParams(Math.round(sizes[0] * density), Math.round(sizes[1] * density)));
        int padding = Math.round(sizes[2] * density);
        preview.setPadding(padding, padding, padding, padding);
        // The preview is inflated straight into the frame, so its size is set by the frame above.
        getLayoutInflater().inflate(getLayoutResId(), preview, true);

        findViewById(R.id.button_add).setOnClickListener(v -> {
            // The launcher requires the widget id in the OK result before it keeps the widget.
            setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
            scheduleWidgetUpdate();
            finish();
        });
    }

    protected abstract int[] getWidgetSizes();

    protected abstract void scheduleWidgetUpdate();

    protected abstract int getLayoutResId();
}
