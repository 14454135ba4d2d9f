/*
 * Turns media button broadcasts into MusicService commands sent as service intents.
 * handleMediaButton maps each key code to an action and acts only on the first key-down; most keys
 * send their command at once, while headset hook presses are counted in static fields and
 * delivered later through a static Handler. A partial wake lock is held until no click message is
 * pending. All state is static, so every receiver instance and direct caller shares one click
 * count and one wake lock.
 */
package com.belvavex.music.pservices;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.KeyEvent;

public class MediaButtonIntentReceiver extends BroadcastReceiver {
    public static final String TAG = "MediaButtonIntentReceiver";

    /**
     * Created on the first scheduled click and not reference-counted, so one release drops it
     * however many times acquire ran; set back to null once released.
     */
    private static PowerManager.WakeLock wakeLock;

    private static int clickCount = 0;
    private static long lastClickTime = 0;

    @SuppressLint("HandlerLeak")
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2) {
                String action = null;
                switch (msg.arg1) {
                    case 1:
                        action = MusicService.ACTION_TOGGLE_PAUSE;
                        break;

                    case 2:
                        action = MusicService.ACTION_SKIP;
                        break;

                    case 3:
                        action = MusicService.ACTION_REWIND;
                        break;
                }
                if (action != null) {
                    sendCommand((Context) msg.obj, action);
                }
            }
            // Runs after every message, but the release is skipped while another click message is
            // still queued.
            releaseWakeLockIfIdle();
        }
    };

    static void releaseWakeLockIfIdle() {
        releaseWakeLock();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Aborting only when the press was handled and the broadcast is ordered keeps
        // lower-priority receivers from acting on the same press.
        if (handleMediaButton(context, intent) && isOrderedBroadcast()) {
            abortBroadcast();
        }
    }

    public static boolean handleMediaButton(Context context, Intent intent) {
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null) {
                return false;
            }
            int keycode = event.getKeyCode();
            String action = null;
            int keyAction = event.getAction();
            long eventtime = event.getEventTime();

            switch (keycode) {
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    action = MusicService.ACTION_STOP;
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    action = MusicService.ACTION_SKIP;
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    action = MusicService.ACTION_REWIND;
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    action = MusicService.ACTION_PAUSE;
                    break;
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    action = MusicService.ACTION_TOGGLE_PAUSE;
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    action = MusicService.ACTION_TOGGLE_PAUSE;
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    action = MusicService.ACTION_PLAY;
                    break;
                default:
                    break;
            }
            // Key-up events and auto-repeats fall through to false, so a held key produces only
            // one command.
            if (action != null && keyAction == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                if (keycode == KeyEvent.KEYCODE_HEADSETHOOK) {
                    // Headset hook: clicks within 400 ms are counted; 1 = toggle, 2 = skip, 3 = rewind
                    if (eventtime - lastClickTime >= 400) {
                        clickCount = 0;
                    }

                    clickCount++;

                    // Each new click replaces the pending message. Example: presses at 1000, 1200
                    // and 1350 give counts 1, 2 and 3; the first two messages are removed before
                    // they fire, and the third goes out with no delay as a rewind.
                    handler.removeMessages(2);

                    Message msg = handler.obtainMessage(2, clickCount, 0, context);

                    long delay = 400;
                    if (clickCount >= 3) {
                        delay = 0;
                    }

                    // Resetting after the third click makes a fourth quick press start a new
                    // sequence at 1.
                    if (clickCount >= 3) {
                        clickCount = 0;
                    }

                    lastClickTime = eventtime;

                    scheduleClick(context, msg, delay);
                } else {
                    sendCommand(context, action);
                }
                return true;
            }
        }
        return false;
    }

    private static void sendCommand(Context context, String command) {
        Intent i = new Intent(context, MusicService.class);
        i.setAction(command);
        // From Android O onward, starting the service from the background goes through
        // startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(i);
        } else {
            context.startService(i);
        }
    }

    private static void scheduleClick(Context context, Message msg, long delay) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Phonograph headset button");
            wakeLock.setReferenceCounted(false);
        }
        // The 10000 timeout bounds how long the lock stays held if the release path never runs.
        wakeLock.acquire(10000);

        handler.sendMessageDelayed(msg, delay);
    }

    private static void releaseWakeLock() {

        if (handler.hasMessages(2)) {
            return;
        }

        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }
}
