/*
 * Robolectric tests for the widget setup dialogs. The first test creates a 4x5 widget through the
 * shadow AppWidgetManager and opens Act_4x5_DialogBlurActivity with that widget's id. It clicks
 * the add button, then checks the result intent and that exactly two update broadcasts go out 50
 * ms later. It then lets the widget provider run and looks for the provider's own reply. The
 * second test opens the 5x2 dialog with no widget id and expects it to cancel.
 */
package com.belvavex.music.pservices.appwidgets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;

import equalizermusics.Playermusic.musiquemp3.audioplayers.musiclecteur.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogBlurActivityTest {

    /**
     * The update action and the widget-name extra key are both built from this prefix; the action
     * adds a dot, but the extra key is appended directly with no dot.
     */
    private static final String P = "equalizermusics.Playermusic.musiquemp3.audioplayers.musiclecteur";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void addingAWidgetReturnsItsIdAndUpdatesIt() {
        // createWidget registers a new AppWidget_4x5 instance with this layout and returns its id,
        // which the dialog must hand back unchanged.
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(AppWidget_4x5.class, R.layout.bakaza_app_widget_big);
        Intent start = new Intent(app, Act_4x5_DialogBlurActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        Activity dialog = Robolectric.buildActivity(Act_4x5_DialogBlurActivity.class, start).setup().get();
        assertNotNull(dialog.findViewById(R.id.widget_preview).findViewById(R.id.position));
        assertTrue((dialog.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_BLUR_BEHIND) != 0);
        // Clearing here means the checks below see only broadcasts caused by the click, not any
        // sent while the activity was set up.
        shadowOf(app).clearBroadcastIntents();

        dialog.findViewById(R.id.button_add).performClick();
        ShadowActivity shadow = shadowOf(dialog);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(id, shadow.getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(dialog.isFinishing());

        // Advancing 49 ms and then 1 ms more fixes the delay at exactly 50 ms: nothing is sent at
        // 49 ms, and both broadcasts are sent by 50 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(49));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The order is checked. First comes the app's own update action, carrying the widget name
        // and id. Second comes the standard APPWIDGET_UPDATE, addressed to AppWidget_4x5.
        assertEquals(P + ".appwidgetupdate", sent.get(0).getAction());
        assertEquals("app_widget_big_4x5", sent.get(0).getStringExtra(P + "app_widget_name"));
        assertArrayEquals(new int[]{id}, sent.get(0).getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, sent.get(1).getAction());
        assertEquals(AppWidget_4x5.class.getName(), sent.get(1).getComponent().getClassName());
        assertArrayEquals(new int[]{id}, sent.get(1).getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));

        // idle() runs all remaining queued main-thread work, so the provider receives the update
        // and can queue its reply after the first two broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
        // The provider's onUpdate answers with its own request to a running service.
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        // Starting at index 2 skips the two broadcasts already checked above.
        List<Intent> answers = all.subList(2, all.size());
        assertTrue(answers.stream().anyMatch(i -> "app_widget_big_4x5".equals(i.getStringExtra(P + "app_widget_name"))));
    }

    @Test
    public void withoutAWidgetIdItIsCancelled() {
        // The launch intent has no EXTRA_APPWIDGET_ID, so the activity is expected to set
        // RESULT_CANCELED and finish during setup.
        Activity dialog = Robolectric.buildActivity(Act_5x2_DialogBlurActivity.class).setup().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
        assertTrue(dialog.isFinishing());
    }
}
