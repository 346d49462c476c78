/*
 * Turns broadcasts into calls on the shared TextToSpeech instance. Two kinds of intent are
 * handled: the custom transport actions from TtsDefinitionsType, and the standard media-button
 * intent, which carries a KeyEvent. Two static builders create the PendingIntents that send those
 * broadcasts back to this receiver. buildMediaButtonPendingIntent turns a bit-flag action into a
 * key code through getKeyCodeForAction. On both paths a stop request only pauses playback.
 */
package com.garsadex.plugin.capacitor.tts;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.garsadex.plugin.capacitor.tts.entity.TtsDefinitionsType;

public class TtsMediaButtonReceiver extends BroadcastReceiver {

    /**
     * Each action is a distinct single bit (1, 2, 4, 32, 64), and the same value doubles as the
     * PendingIntent request code.
     */
    public static final long MEDIA_ACTION_STOP = 1L;
    public static final long MEDIA_ACTION_PAUSE = 2L;
    public static final long MEDIA_ACTION_PLAY = 4L;
    public static final long MEDIA_ACTION_SKIP_TO_PREVIOUS = 32L;
    public static final long MEDIA_ACTION_SKIP_TO_NEXT = 64L;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        TextToSpeech ttsInstance = TextToSpeech.getInstance(context.getApplicationContext());

        if(TtsDefinitionsType.ACTION_PLAY.equals(action)) {
            ttsInstance.resume();
        }
        else if(TtsDefinitionsType.ACTION_PAUSE.equals(action)) {
            ttsInstance.pause();
        }
        else if(TtsDefinitionsType.ACTION_STOP.equals(action)) {
            // STOP calls pause, just as KEYCODE_MEDIA_STOP does further down.
            ttsInstance.pause();
        }
        else if(TtsDefinitionsType.ACTION_PREVIOUS.equals(action)) {
            ttsInstance.previous();
        }
        else if(TtsDefinitionsType.ACTION_NEXT.equals(action)) {
            ttsInstance.next();
        }
        else if(Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Only key-down events are acted on, so a button press that also delivers key-up runs
            // one command, not two. Key codes not listed below fall through the switch and do
            // nothing.
            if(event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                switch(event.getKeyCode()) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        ttsInstance.resume();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        ttsInstance.pause();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        ttsInstance.pause();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        ttsInstance.previous();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        ttsInstance.next();
                        break;
                }
            }
        }
    }

    /**
     * The request code is the action value, so for example MEDIA_ACTION_SKIP_TO_NEXT (64) gets
     * request code 64 and each button keeps its own PendingIntent. FLAG_UPDATE_CURRENT replaces
     * the extras of a matching intent that already exists, and FLAG_IMMUTABLE is the mutability
     * flag that newer Android releases require.
     */
    public static PendingIntent buildMediaButtonPendingIntent(Context context, long action) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setClass(context, TtsMediaButtonReceiver.class);
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, getKeyCodeForAction(action)));
        return PendingIntent.getBroadcast(
                context,
                (int) action,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The caller chooses the request code. Intents with different action strings are already
     * separate PendingIntents, so the code matters only when one action is reused.
     */
    public static PendingIntent buildTransportActionPendingIntent(
            Context context,
            String action,
            int requestCode) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        intent.setClass(context, TtsMediaButtonReceiver.class);
        return PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The checks use exact equality, so any other value falls back to KEYCODE_MEDIA_PLAY. This
     * includes 0 and combined bits such as 6.
     */
    private static int getKeyCodeForAction(long action) {
        if(action == MEDIA_ACTION_PLAY) return KeyEvent.KEYCODE_MEDIA_PLAY;
        if(action == MEDIA_ACTION_PAUSE) return KeyEvent.KEYCODE_MEDIA_PAUSE;
        if(action == MEDIA_ACTION_STOP) return KeyEvent.KEYCODE_MEDIA_STOP;
        if(action == MEDIA_ACTION_SKIP_TO_PREVIOUS) return KeyEvent.KEYCODE_MEDIA_PREVIOUS;
        if(action == MEDIA_ACTION_SKIP_TO_NEXT) return KeyEvent.KEYCODE_MEDIA_NEXT;
        return KeyEvent.KEYCODE_MEDIA_PLAY;
    }
}
