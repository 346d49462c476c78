/*
 * Turns incoming broadcasts into playback commands on the TtsPlayerManager singleton, then reports
 * each command to JavaScript as a user action. Broadcasts arrive by two routes: the three custom
 * action strings, or system media-button intents that carry a KeyEvent. The notification buttons
 * use the second route. buildMediaButtonPendingIntent packs a PlaybackStateCompat action into a
 * key-down KeyEvent addressed to this class, and onReceive maps the key code back to resume, pause
 * or stop.
 */
package com.garsadex.plugin.capacitor;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

public class MediaButtonReceiver extends BroadcastReceiver {
    
    /**
     * These strings are compared against the broadcast action. TtsPlayerManager keeps identical
     * copies, so both sets must stay equal for such broadcasts to be recognised.
     */
    private static final String ACTION_PLAY = "com.garsadex.plugin.PLAY";
    private static final String ACTION_PAUSE = "com.garsadex.plugin.PAUSE";
    private static final String ACTION_STOP = "com.garsadex.plugin.STOP";
    
    /**
     * The user action is reported after the manager call whether or not the call changed anything,
     * for example a pause while already paused, because the manager methods return nothing to say
     * whether they acted.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The shared manager is fetched on each broadcast, and getInstance creates it here if it
        // does not exist yet.
        TtsPlayerManager playerManager = TtsPlayerManager.getInstance(context);
        
        if (ACTION_PLAY.equals(action)) {
            playerManager.resume();
            playerManager.notifyUserAction("resume");
        } else if (ACTION_PAUSE.equals(action)) {
            playerManager.pause();
            playerManager.notifyUserAction("pause");
        } else if (ACTION_STOP.equals(action)) {
            playerManager.stop();
            playerManager.notifyUserAction("stop");
        } else if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Only the key-down half of a press is handled, so the matching key-up cannot run the
            // command a second time. Other key codes, such as a play/pause toggle, fall through
            // the switch and are ignored.
            if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                int keyCode = keyEvent.getKeyCode();
                switch (keyCode) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        playerManager.resume();
                        playerManager.notifyUserAction("resume");
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        playerManager.pause();
                        playerManager.notifyUserAction("pause");
                        break;
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        playerManager.stop();
                        playerManager.notifyUserAction("stop");
                        break;
                }
            }
        }
    }
    
    /**
     * 创建 PendingIntent，用于通知栏按钮等场景
     * 发送 MEDIA_BUTTON 广播到本接收器
     * 
     * @param context 上下文
     * @param action PlaybackStateCompat.ACTION_PLAY/PAUSE/STOP 常量值
     * @return PendingIntent，用于点击事件
     */
    public static PendingIntent buildMediaButtonPendingIntent(Context context, long action) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setClass(context, MediaButtonReceiver.class);
        
        // 根据 PlaybackStateCompat 常量构建对应的 KeyEvent
        int keyCode = getKeyCodeForAction(action);
        KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        intent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
        
        // The three action constants are distinct single bits (stop 1, pause 2, play 4), so each
        // button gets its own request code. Intents that differ only in extras would otherwise
        // match one PendingIntent, and FLAG_UPDATE_CURRENT would overwrite its stored KeyEvent.
        int requestCode = (int) action;
        return PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }
    
    /**
     * 根据 PlaybackStateCompat 常量获取对应的 KeyEvent keyCode
     */
    private static int getKeyCodeForAction(long action) {
        if (action == PlaybackStateCompat.ACTION_PLAY) {
            return KeyEvent.KEYCODE_MEDIA_PLAY;
        } else if (action == PlaybackStateCompat.ACTION_PAUSE) {
            return KeyEvent.KEYCODE_MEDIA_PAUSE;
        } else if (action == PlaybackStateCompat.ACTION_STOP) {
            return KeyEvent.KEYCODE_MEDIA_STOP;
        }
        // Any other value, including a combination of flags, falls back to play.
        return KeyEvent.KEYCODE_MEDIA_PLAY; // 默认返回播放
    }
}
