/*
 * Drives text-to-speech audio through one MediaPlayer, one MediaSessionCompat and one media
 * notification, and keeps all three consistent through two flags. Playing is isPlaying true with
 * isPaused false, paused is the reverse, and idle or stopped is both false. play replaces any
 * current player and prepares the URL asynchronously; audio, the foreground service and the
 * notification start only when preparation finishes. Each state change calls
 * updateMediaSessionState, usually with updateNotification, and both rebuild everything from the
 * current fields. Events reach JavaScript through the plugin given to initialize, so that call
 * must come before playback or button events.
 */
package com.garsadex.plugin.capacitor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;

import com.getcapacitor.JSObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class TtsPlayerManager {
    
    /**
     * Created lazily by getInstance; the receiver and the service obtain the same object the same
     * way.
     */
    private static TtsPlayerManager instance;
    private Context context;
    /**
     * Null before the first play and after stop; play releases the old player and builds a fresh
     * one each time.
     */
    private MediaPlayer mediaPlayer;
    private MediaSessionCompat mediaSession;
    private NotificationManager notificationManager;
    /**
     * Shared with TtsPlayerService, so notify here and startForeground there update one
     * notification instead of posting two.
     */
    public static final int NOTIFICATION_ID = 1001;
    private static final String CHANNEL_ID = "tts_player_channel";

    // Intent Action
    private static final String ACTION_PLAY = "com.garsadex.plugin.PLAY";
    private static final String ACTION_PAUSE = "com.garsadex.plugin.PAUSE";
    private static final String ACTION_STOP = "com.garsadex.plugin.STOP";

    /**
     * Together these flags encode three states. getState and updateMediaSessionState both derive
     * from the pair, so every transition sets both.
     */
    private boolean isPlaying = false;
    private boolean isPaused = false;
    /**
     * Settings remembered for every new player: volume is applied right after setDataSource, and
     * rate once preparation completes or on resume.
     */
    private float currentRate = 1.0f;
    private float currentVolume = 1.0f;
    private String currentTitle = "朗读";
    private String currentText = "";
    /**
     * Volatile because the cover-loading thread reads the URL and writes the bitmap while other
     * methods use them.
     */
    private volatile String currentCoverUrl;
    private volatile Bitmap coverBitmap;
    private GarsadexCapacitorPlugin plugin;
    /**
     * Set by TtsPlayerService when it starts and cleared when it is destroyed. While it is set,
     * notification updates are also pushed through startForeground.
     */
    private Service foregroundService;
    
    /**
     * Synchronized so two first callers cannot build two instances; only the first caller's
     * context is used and later ones are ignored.
     */
    public static synchronized TtsPlayerManager getInstance(Context context) {
        if (instance == null) {
            instance = new TtsPlayerManager(context);
        }
        return instance;
    }
    
    private TtsPlayerManager(Context context) {
        // The application context is kept rather than the caller's, since the static instance
        // lives on after any single activity, service or receiver.
        this.context = context.getApplicationContext();
        createNotificationChannel();
        // 尽可能在初始化阶段就创建 MediaSession，避免 updateMediaSessionState 时为空
        initializeMediaSession();
    }
    
    private void createNotificationChannel() {
        // Low importance, with sound and vibration cleared, keeps the ongoing playback
        // notification silent when it is posted or updated.
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "朗读播放器",
            NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("显示朗读播放状态");
        channel.setShowBadge(false);
        channel.setSound(null, null);
        channel.setVibrationPattern(null);
        
        notificationManager = context.getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }
    
    private void initializeMediaSession() {
        try {
            mediaSession = new MediaSessionCompat(context, "TtsPlayerSession");
            // These flags ask the session to handle media buttons and transport controls, which
            // reach the callback below. The callback mirrors the receiver: run the command, then
            // report it to JavaScript.
            mediaSession.setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | 
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
            );
            
            mediaSession.setCallback(new MediaSessionCompat.Callback() {
                @Override
                public void onPlay() {
                    resume();
                    notifyUserAction("resume");
                }
                
                @Override
                public void onPause() {
                    pause();
                    notifyUserAction("pause");
                }
                
                @Override
                public void onStop() {
                    stop();
                    notifyUserAction("stop");
                }
            });
            
            // If construction throws, mediaSession stays null. updateMediaSessionState then does
            // nothing, and buildNotification falls back to BigTextStyle.
            mediaSession.setActive(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void initialize(GarsadexCapacitorPlugin plugin) {
        this.plugin = plugin;
    }
    
    /**
     * A null argument leaves that setting unchanged. Volume takes effect at once, even while
     * paused. Rate reaches the live player only while it is actively playing; otherwise it is
     * picked up on prepare or resume.
     */
    public void setSettings(Float rate, Float volume) {
        if (rate != null) {
            currentRate = rate;
            // 正在播放时立即应用新的速率
            if (mediaPlayer != null && isPlaying && !isPaused) {
                mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(rate));
            }
        }
        if (volume != null) {
            currentVolume = volume;
            if (mediaPlayer != null) {
                mediaPlayer.setVolume(volume, volume);
            }
        }
    }
    
    /**
     * Stores the metadata, starts the cover download, releases any old player, publishes the idle
     * state, then builds and prepares a new player whose listeners drive the rest. Each listener
     * captures assetId, so JavaScript can tell which request an onPrepared, onCompletion or
     * onError event belongs to.
     */
    public void play(String url, String assetId, String title, String text, String coverUrl, Boolean showNotification) {
        this.currentTitle = title != null ? title : "朗读";
        this.currentText = text != null ? text : "";
        // Set before the download starts, so any download still running for an earlier cover sees
        // a different URL and discards its bitmap. With a null cover, every older download is
        // discarded.
        this.currentCoverUrl = coverUrl;
        
        // 加载封面图片
        if (coverUrl != null) {
            loadCoverImage(coverUrl);
        } else {
            // Clearing the bitmap removes the previous item's cover from the session and the
            // notification.
            coverBitmap = null;
        }
        
        // 停止当前播放
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                mediaPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mediaPlayer = null;
        }
        
        // The flags are cleared before the new player exists, so during preparation the item
        // counts as idle: pause and resume do nothing, and getState reports neither speaking nor
        // paused.
        isPlaying = false;
        isPaused = false;
        updateMediaSessionState();
        
        try {
            mediaPlayer = new MediaPlayer();
            
            mediaPlayer.setDataSource(url);
            mediaPlayer.setVolume(currentVolume, currentVolume);
            
            // Preparation runs in the background; nothing is audible until the prepared listener
            // calls start.
            mediaPlayer.prepareAsync();
            
            // 设置准备完成监听器
            mediaPlayer.setOnPreparedListener(mp -> {
                // 应用播放速率
                try {
                    // The rate is set before start, so the first words already play at
                    // currentRate. A failure here is only logged, and playback continues at
                    // whatever speed the player had.
                    mp.setPlaybackParams(mp.getPlaybackParams().setSpeed(currentRate));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                // 先启动前台服务
                startForegroundService();
                
                // 然后开始播放并更新通知
                mp.start();
                // The foreground service is requested just before start so playback can continue
                // in the background. The service posts its notification under the same ID, and the
                // updateNotification call here refreshes it with the playing state.
                isPlaying = true;
                isPaused = false;
                updateMediaSessionState();
                updateNotification();
                
                // 通知播放准备完成
                JSObject result = new JSObject();
                result.put("state", "onPrepared");
                result.put("assetId", assetId);
                plugin.notifyListeners("ttsPlayerStateChanged", result);
            });
            
            // 设置完成监听器
            mediaPlayer.setOnCompletionListener(mp -> {
                // After a natural end the player is kept, not released, so the notification stays
                // up with a play button. resume does nothing because isPaused is false, so a new
                // play call is needed to hear the item again.
                isPlaying = false;
                isPaused = false;
                updateMediaSessionState();
                updateNotification();
                
                JSObject result = new JSObject();
                result.put("state", "onCompletion");
                result.put("assetId", assetId);
                plugin.notifyListeners("ttsPlayerStateChanged", result);
            });
            
            // 设置错误监听器
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                isPlaying = false;
                isPaused = false;
                updateMediaSessionState();
                updateNotification();
                
                JSObject result = new JSObject();
                result.put("state", "onError");
                result.put("assetId", assetId);
                plugin.notifyListeners("ttsPlayerStateChanged", result);
                // Returning false makes MediaPlayer also invoke the completion listener, so
                // JavaScript receives onError followed by onCompletion for the same assetId.
                return false;
            });
            
        } catch (IOException e) {
            // On a bad data source the flags stay cleared and JavaScript gets onError.
            e.printStackTrace();
            isPlaying = false;
            isPaused = false;
            JSObject result = new JSObject();
            result.put("state", "onError");
            result.put("assetId", assetId);
            plugin.notifyListeners("ttsPlayerStateChanged", result);
        }
    }
    
    /**
     * Acts only while actively playing; calls while paused, idle or still preparing are ignored.
     */
    public void pause() {
        if (mediaPlayer != null && isPlaying) {
            mediaPlayer.pause();
            isPlaying = false;
            isPaused = true;
            updateMediaSessionState();
            updateNotification();
        }
    }
    
    public void resume() {
        // Only a paused player resumes. After completion or an error both flags are false, so this
        // does nothing.
        if (mediaPlayer != null && isPaused) {
            // 重新应用播放速率
            try {
                // Reapplied because setRate and setSettings change the live player only while it
                // is playing. For example, setRate(1.5f) while paused stores 1.5, and it takes
                // effect here.
                mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(currentRate));
            } catch (Exception e) {
                e.printStackTrace();
            }
            mediaPlayer.start();
            isPlaying = true;
            isPaused = false;
            updateMediaSessionState();
            updateNotification();
        }
    }
    
    /**
     * Works from any state, including with no player. It always ends idle, reports STATE_STOPPED
     * to the session, stops the service and removes the notification.
     */
    public void stop() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                mediaPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mediaPlayer = null;
        }
        isPlaying = false;
        isPaused = false;
        updateMediaSessionState();
        stopForegroundService();
        // The notification is cancelled here as well, so it disappears even when no service was
        // running to remove it.
        hideNotification();
    }
    
    /**
     * 通知 JavaScript 层用户操作
     */
    public void notifyUserAction(String action) {
        // Called by the receiver and by the session callback after each button command; plugin
        // must already be set by initialize.
        JSObject result = new JSObject();
        result.put("action", action);
        plugin.notifyListeners("ttsPlayerUserAction", result);
    }
    
    /**
     * 设置播放速率
     */
    public void setRate(float rate) {
        // The value is always kept. The live player changes only while actively playing, and a
        // paused or preparing player picks up the value in resume or in the prepared listener.
        this.currentRate = rate;
        if (mediaPlayer != null && isPlaying && !isPaused) {
            // 如果正在播放，尝试更改播放速率
            try {
                mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(rate));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    public void setVolume(float volume) {
        this.currentVolume = volume;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }
    
    /**
     * A null argument keeps the current value. A new cover URL starts a download, so the
     * notification is rebuilt now and again when the image arrives, provided a player still exists
     * then.
     */
    public void updateNotification(String title, String text, String coverUrl) {
        if (title != null) {
            this.currentTitle = title;
        }
        if (text != null) {
            this.currentText = text;
        }
        if (coverUrl != null) {
            this.currentCoverUrl = coverUrl;
            loadCoverImage(coverUrl);
        }
        updateNotification();
    }
    
    public Bundle getState() {
        Bundle state = new Bundle();
        // speaking is true only in the playing state. Both false means idle, stopped, preparing or
        // finished.
        state.putBoolean("speaking", isPlaying && !isPaused);
        state.putBoolean("paused", isPaused);
        return state;
    }
    
    /**
     * After dispose the singleton remains but has no session, so later playback runs without
     * session updates and uses BigTextStyle notifications.
     */
    public void dispose() {
        stop();
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
    }
    
    private void updateMediaSessionState() {
        if (mediaSession == null) {
            return;
        }
        
        // The title goes into the session title, and the spoken text is published under the artist
        // key.
        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentTitle)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentText);
        
        if (coverBitmap != null) {
            metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, coverBitmap);
        }
        
        mediaSession.setMetadata(metadataBuilder.build());
        
        // 设置播放状态
        int state = PlaybackStateCompat.STATE_STOPPED;
        // For example, isPlaying true with isPaused false gives STATE_PLAYING, false with true
        // gives STATE_PAUSED, and both false keeps STATE_STOPPED.
        if (isPlaying && !isPaused) {
            state = PlaybackStateCompat.STATE_PLAYING;
        } else if (isPaused) {
            state = PlaybackStateCompat.STATE_PAUSED;
        }
        
        // Position is reported as unknown because no progress is tracked. Speed is currentRate,
        // and play, pause and stop are advertised in every state.
        PlaybackStateCompat playbackState = new PlaybackStateCompat.Builder()
            .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, currentRate)
            .setActions(
                PlaybackStateCompat.ACTION_PLAY | 
                PlaybackStateCompat.ACTION_PAUSE | 
                PlaybackStateCompat.ACTION_STOP
            )
            .build();

        mediaSession.setPlaybackState(playbackState);
    }
    
    private void updateNotification() {
        // If buildNotification returns null, nothing is posted.
        if (notificationManager != null) {
            Notification notification = buildNotification();
            if (notification != null) {
                notificationManager.notify(NOTIFICATION_ID, notification);
                // 如果前台服务存在，确保通知保持更新
                if (foregroundService != null) {
                    // Calling startForeground again with the same ID replaces the service's
                    // notification, keeping the foreground copy in step with the posted one.
                    foregroundService.startForeground(NOTIFICATION_ID, notification);
                }
            }
        }
    }
    
    private void hideNotification() {
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }
    
    /**
     * Each call starts a new thread, so overlapping requests can finish in any order; the URL
     * check below keeps only the latest request.
     */
    private void loadCoverImage(String coverUrl) {
        // 在后台线程加载图片
        new Thread(() -> {
            try {
                URL url = new URL(coverUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                Bitmap bitmap;
                try (InputStream input = connection.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(input);
                } finally {
                    connection.disconnect();
                }
                // A cover asked for later wins over this one.
                if (!coverUrl.equals(currentCoverUrl)) {
                    return;
                }
                // A failed decode yields a null bitmap, which clears the cover.
                coverBitmap = bitmap;
                
                // 图片加载完成后更新通知
                // (not after stop(), which leaves no player and hides the notification)
                if (mediaPlayer != null) {
                    updateNotification();
                }
            } catch (Exception e) {
                // Network and URL errors are only logged, and the previous cover stays in place.
                e.printStackTrace();
            }
        }).start();
    }
    
    private void startForegroundService() {
        // 启动前台服务以确保 APP 在后台时能持续播放
        Intent serviceIntent = new Intent(context, TtsPlayerService.class);
        // Called from the prepared listener just before start. The service's onStartCommand then
        // calls startForeground with the manager's notification.
        context.startForegroundService(serviceIntent);
    }
    
    private void stopForegroundService() {
        // 停止前台服务
        Intent serviceIntent = new Intent(context, TtsPlayerService.class);
        // Stopping the service runs its onDestroy, which clears foregroundService and drops its
        // foreground notification.
        context.stopService(serviceIntent);
    }
    
    /**
     * 设置前台服务引用，用于管理通知
     */
    public void setForegroundService(Service service) {
        this.foregroundService = service;
    }
    
    /**
     * 创建前台服务的通知（用于 Service.startForeground）
     */
    public Notification createForegroundNotification() {
        // Used by TtsPlayerService so that the foreground notification matches what
        // updateNotification posts.
        return buildNotification();
    }
    
    /**
     * 构建通知的核心方法
     */
    private Notification buildNotification() {
        // Without a NotificationManager nothing is built, and both updateNotification and the
        // service skip posting.
        if (notificationManager == null) {
            return null;
        }
        
        // 通知栏按钮点击事件
        Intent playIntent = new Intent(ACTION_PLAY);
        PendingIntent playPendingIntent = PendingIntent.getBroadcast(
            context, 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        
        Intent pauseIntent = new Intent(ACTION_PAUSE);
        PendingIntent pausePendingIntent = PendingIntent.getBroadcast(
            context, 0, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        
        Intent stopIntent = new Intent(ACTION_STOP);
        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(
            context, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        
        // 同步 MediaSession 的元数据与播放状态
        updateMediaSessionState();
        
        // By this point the session has just been synced through updateMediaSessionState, so the
        // MediaStyle controls reflect the same state as the buttons below.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(currentTitle)
            .setContentText(currentText)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setCategory(NotificationCompat.CATEGORY_TRANSPORT);
        
        // 使用 MediaStyle（如果 MediaSession 已初始化）
        if (mediaSession != null) {
            // The compact view shows actions 0 and 1, which are the play-or-pause button and the
            // stop button, added below in that order. Adding an action ahead of them would change
            // what the compact view shows.
            androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(mediaSession.getSessionToken())
                .setShowActionsInCompactView(0, 1);
            builder.setStyle(mediaStyle);
        } else {
            // 如果 MediaSession 为 null，使用 BigTextStyle 显示更多文本内容
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle()
                .bigText(currentText);
            builder.setStyle(bigTextStyle);
        }
        
        // 添加按钮时，使用 MediaButtonReceiver 构建的 PendingIntent
        if (isPlaying && !isPaused) {
            // Only one of pause or play is shown: pause while actively playing, and play when
            // paused, idle or finished. Each button sends a media-button broadcast that
            // MediaButtonReceiver maps back to a manager call.
            builder.addAction(new NotificationCompat.Action(
                android.R.drawable.ic_media_pause, 
                "暂停", 
                MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PAUSE)));
        } else {
            builder.addAction(new NotificationCompat.Action(
                android.R.drawable.ic_media_play, 
                "播放", 
                MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY)));
        }
        
        builder.addAction(new NotificationCompat.Action(
            android.R.drawable.ic_menu_close_clear_cancel, 
            "停止", 
            MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP)));
        
        if (coverBitmap != null) {
            builder.setLargeIcon(coverBitmap);
        }
        
        return builder.build();
    }
}
