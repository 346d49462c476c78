/*
 * Plays one audio URL or file at a time with a Media3 ExoPlayer inside a bound Android service,
 * and exposes it through a MediaSession and a media-style foreground notification. A client binds
 * through LocalBinder, attaches a TtsPlaybackCallbacks and calls playUrl. The player listener
 * starts playback once the item is ready, and at completion or on error it clears the item and
 * asks the callbacks for the next track, so the queue itself lives outside this class. Player work
 * is funnelled onto the main thread through mainHandler, while volatile flags let other threads
 * read state. Title, text and a cover bitmap decoded on a worker thread are pushed into player
 * metadata and the notification whenever they change. Audio focus, a timed partial wake lock and a
 * Wi-Fi lock keep playback going in the background.
 */
package com.garsadex.plugin.capacitor.tts;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.media3.common.C;
import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSession;

import com.garsadex.plugin.capacitor.tts.entity.TtsDefinitionsType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * TTS 音乐播放服务。
 * 通过 {@link #attachCallbacks} / {@link #detachCallbacks} 与 plugin 解耦所有状态通知。
 */
public class TtsAudioPlayerService extends Service {

    /**
     * Also used as the tag of the wake lock and the Wi-Fi lock.
     */
    private static final String TAG = "AudioPlayerService";
    private static final String CHANNEL_ID = "tts_player_channel";
    private static final int NOTIFICATION_ID = 1001;
    /**
     * 20 × 60 × 1000 = 1,200,000 ms. Each acquire while playing restarts this timer, so the lock
     * lapses 20 minutes after the last refresh.
     */
    private static final long WAKE_LOCK_TIMEOUT = 20 * 60 * 1000L;
    /**
     * Upper bound on how long runBlockingOnMainThread waits. After 10 s the caller moves on even
     * if the task has not run yet.
     */
    private static final long MAIN_THREAD_TASK_TIMEOUT_MS = 10_000L;

    /** 播放进度回调间隔，约 300ms */
    private static final int POSITION_UPDATE_INTERVAL_MS = 300;

    /**
     * Bound to the main looper; player calls, metadata syncs and position ticks are all posted
     * through it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Generation counter for position ticks. stopPositionUpdates increments it, so a tick that
     * captured 4 sees 5 and stops rescheduling itself.
     */
    private int positionSession = 0;
    /**
     * Latest tick runnable, kept so it can be removed from the handler queue.
     */
    private Runnable positionRunnable;

    /**
     * Volatile because attach and detach can come from any thread. Each reader copies it into a
     * local first, so the null check and the call see the same object.
     */
    private volatile TtsPlaybackCallbacks playbackCallbacks;

    /**
     * In-process binding that hands the client this service instance directly; it only works for
     * clients in the same process.
     */
    public class LocalBinder extends Binder {
        TtsAudioPlayerService getService() { return TtsAudioPlayerService.this; }
    }

    private final IBinder binder = new LocalBinder();
    /**
     * Created in onCreate and set to null in onDestroy; almost every method checks it for null
     * before use.
     */
    private ExoPlayer exoPlayer;
    private AudioManager audioManager;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    /**
     * Set by playUrlOnMainThread and consumed by the first STATE_READY. Pause, track change and
     * errors clear it, so a late READY does not start audio.
     */
    private boolean pendingStartAfterPrepare;
    private NotificationManager notificationManager;

    /**
     * Becomes true only at the very end of onCreate. A duplicate instance returns before that
     * point, so isServiceReady stays false for it.
     */
    private volatile boolean serviceInitialized = false;
    /**
     * LOCK and isRunning are static, so they are shared by every instance in the process and allow
     * only one instance to be live at a time.
     */
    private static final Object LOCK = new Object();
    private static volatile boolean isRunning = false;

    /**
     * Rate and volume are stored even while no player exists, and resetMediaPlayerSetting
     * reapplies them.
     */
    private float currentRate = 1.0f;
    private float currentVolume = 1.0f;
    private String currentTitle = "TextToSpeech";
    private String currentText = "";
    private String currentCoverUrl;
    /**
     * Owned by the service: it is recycled when replaced and in onDestroy.
     */
    private Bitmap coverBitmap;
    /** 与当前 {@link ExoPlayer} 中唯一 {@link MediaItem} 同步，供 {@link MediaSession} 读取 {@link MediaMetadata}。 */
    private Uri currentPlayingMediaUri;

    private MediaSession mediaSession;
    private TtsSessionPlayer sessionPlayer;

    /** 播放中展示媒体样式前台通知；暂停后仍维持前台。 */
    private volatile boolean mediaForegroundNotificationShown = false;

    /**
     * Holds the most recent focus request. abandonAudioFocus releases this one, and each
     * requestAudioFocus replaces it.
     */
    private AudioFocusRequest audioFocusRequest;
    /**
     * Set only when a focus loss paused audio that was playing. AUDIOFOCUS_GAIN resumes playback
     * only if it is set, and a user pause clears it.
     */
    private boolean wasPlayingBeforeFocusLoss = false;

    /** 由 {@link Player.Listener#onIsPlayingChanged} 更新，供 {@link #startPositionUpdates()} 与 {@link #isPlaying()} 使用。 */
    private volatile boolean playbackIsPlaying;

    /**
     * Wraps the ExoPlayer for the MediaSession. System next and previous commands go to the
     * service's track-change methods, which defer to the callbacks, and stop becomes a pause.
     */
    private final class TtsSessionPlayer extends ForwardingPlayer {
        TtsSessionPlayer(Player player) {
            super(player);
        }

        @Override
        public Player.Commands getAvailableCommands() {
            // Adds next and previous to the offered commands, so controllers show those buttons
            // even though the playlist holds a single item.
            return super.getAvailableCommands().buildUpon()
                    .add(COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
                    .add(COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
                    .build();
        }

        @Override
        public void seekToNext() {
            TtsAudioPlayerService.this.playNext();
        }

        @Override
        public void seekToNextMediaItem() {
            TtsAudioPlayerService.this.playNext();
        }

        @Override
        public void seekToPrevious() {
            TtsAudioPlayerService.this.playPrevious();
        }

        @Override
        public void seekToPreviousMediaItem() {
            TtsAudioPlayerService.this.playPrevious();
        }

        @Override
        public void stop() {
            // Inside this class, pause() resolves to the inherited ForwardingPlayer method. It
            // therefore pauses the wrapped ExoPlayer directly, not through the service's pause(),
            // and the media item stays loaded.
            pause();
        }
    }

    private AudioManager.OnAudioFocusChangeListener focusChangeListener =
            focusChange -> runOnMainThread(() -> {
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                        if (exoPlayer != null) {
                            // Restores the stored volume and speed, which also undoes the 0.3 duck
                            // level. Playback then resumes only if a focus loss paused it.
                            resetMediaPlayerSetting();
                            if (wasPlayingBeforeFocusLoss && !isPlaying()) {
                                playOnMainThread();
                            }
                        }
                        wasPlayingBeforeFocusLoss = false;
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS:
                        if (exoPlayer != null && isPlaying()) {
                            wasPlayingBeforeFocusLoss = true;
                            pauseOnMainThread();
                        }
                        // For a permanent loss the request is also abandoned. The next
                        // playOnMainThread builds and requests a fresh one.
                        abandonAudioFocus();
                        break;
                    // For a transient loss the request is kept, so the listener still receives the
                    // later AUDIOFOCUS_GAIN.
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        if (exoPlayer != null && isPlaying()) {
                            wasPlayingBeforeFocusLoss = true;
                            pauseOnMainThread();
                        }
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        if (exoPlayer != null && isPlaying()) {
                            try {
                                // Ducking only lowers the volume to 0.3 without pausing. The
                                // stored currentVolume is left untouched, so a later GAIN can
                                // restore it.
                                exoPlayer.setVolume(0.3f);
                            } catch (Exception e) {
                                Log.e(TAG, "Error setting volume for ducking", e);
                            }
                        }
                        break;
                }
            });

    /**
     * Replaces any earlier callbacks; only one receiver is held at a time.
     */
    public void attachCallbacks(TtsPlaybackCallbacks callbacks) {
        this.playbackCallbacks = callbacks;
    }

    public void detachCallbacks() {
        this.playbackCallbacks = null;
    }

    public boolean isServiceReady() {
        // True only when onCreate completed and both the player and the session exist.
        return serviceInitialized && exoPlayer != null && mediaSession != null;
    }

    private void runOnMainThread(Runnable task) {
        // On the main thread the task runs inline, so main-thread callers see its effects at once.
        // From other threads it is queued and the call returns immediately.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    private void runBlockingOnMainThread(Runnable task) {
        // Runs inline on the main thread, because blocking the main thread on the latch would stop
        // the posted task from ever running.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
            return;
        }
        CountDownLatch latch = new CountDownLatch(1);
        mainHandler.post(() -> {
            try {
                task.run();
            } finally {
                latch.countDown();
            }
        });
        try {
            // On timeout the caller continues while the task may still run later on the main
            // thread.
            if (!latch.await(MAIN_THREAD_TASK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                Log.e(TAG, "Timeout waiting for main thread task");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up can see the interruption.
            Thread.currentThread().interrupt();
            Log.w(TAG, "Interrupted waiting for main thread task", e);
        }
    }

    private void initializeMediaSession() {
        // The session wraps the player, so it can only be built after initializeExoPlayer has run.
        if (exoPlayer == null) {
            Log.e(TAG, "Cannot create MediaSession without ExoPlayer");
            return;
        }
        sessionPlayer = new TtsSessionPlayer(exoPlayer);
        mediaSession = new MediaSession.Builder(this, sessionPlayer)
                .setId("AudioPlayerService")
                .build();
        // Pushes the current title, text and artwork into the player, so the new session starts
        // with them.
        syncPlaylistMetadata();
    }

    // ---------------- 服务生命周期 ----------------

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Service onCreate");
        // The check and the set happen under one lock, so two concurrent onCreate calls cannot
        // both claim the running slot.
        synchronized (LOCK) {
            if (isRunning) {
                Log.i(TAG, "Service already running, stopping duplicate instance");
                // The rest of setup is skipped here, so this instance has no player or session and
                // isServiceReady stays false.
                stopSelf();
                return;
            }
            isRunning = true;
        }
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The player is created before the session because the session wraps it.
        initializeExoPlayer();
        initializeMediaSession();
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // The wake lock is only created here; refreshWakeLockForPlayback acquires it when playback
        // starts.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        // Without reference counting, repeated acquire(timeout) calls on each playing change only
        // restart the timeout, and one release frees the lock.
        wakeLock.setReferenceCounted(false);
        // The Wi-Fi lock is taken at creation and held until onDestroy.
        acquireWifiLock();
        // The channel must exist before any startForeground call uses CHANNEL_ID.
        createNotificationChannel();
        serviceInitialized = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service if it is killed; the intent's contents are
        // ignored.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * A null title keeps the previous one, but coverUrl is taken as given, so null clears the
     * cover. Metadata is synced once the decode finishes.
     */
    public void updateMetadata(String title, String coverUrl) {
        if (title != null) currentTitle = title;
        currentCoverUrl = coverUrl;
        runOnMainThread(this::loadCoverImage);
    }

    /**
     * Null text becomes "". The sync is always posted, even from the main thread, so it runs after
     * the current main-thread work.
     */
    public void setCurrentText(String text) {
        currentText = text != null ? text : "";
        mainHandler.post(() -> {
            syncPlaylistMetadata();
            refreshMediaForegroundNotificationIfShown();
        });
    }

    /**
     * The speed takes effect immediately if a player exists; otherwise it is applied by the next
     * resetMediaPlayerSetting.
     */
    public void setPlaybackSpeed(float speed) {
        currentRate = speed;
        runOnMainThread(() -> {
            if (exoPlayer != null) {
                resetMediaPlayerSetting();
            }
        });
    }

    public void setVolume(float volume) {
        currentVolume = volume;
        runOnMainThread(() -> {
            if (exoPlayer != null) {
                resetMediaPlayerSetting();
            }
        });
    }

    // ---------------- MediaSession / 通知 ----------------

    private void createNotificationChannel() {
        // Guarded by notificationManager, so the channel is created at most once per instance. Low
        // importance plus null sound and vibration keep updates silent.
        if (notificationManager == null) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, "player", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("tts player");
            channel.setShowBadge(false);
            channel.setSound(null, null);
            channel.setVibrationPattern(null);
            notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /** 通知内缩放封面供 MediaStyle 展示。 */
    private Bitmap getBitmapForNotificationLargeIcon() {
        // Scales the cover to fit 512 px while keeping its aspect ratio. For 1024×768 the ratios
        // are 0.5 and 0.667; the minimum, 0.5, gives 512×384.
        if (coverBitmap == null || coverBitmap.isRecycled()) {
            return null;
        }
        int srcWidth = coverBitmap.getWidth();
        int srcHeight = coverBitmap.getHeight();
        if (srcWidth <= 0 || srcHeight <= 0) {
            return null;
        }
        int maxDimension = 512;
        if (srcWidth <= maxDimension && srcHeight <= maxDimension) {
            // A cover already within 512×512 is returned as the same object, not a copy.
            return coverBitmap;
        }
        float widthRatio = maxDimension / (float) srcWidth;
        float heightRatio = maxDimension / (float) srcHeight;
        float scaleRatio = Math.min(widthRatio, heightRatio);
        // Math.max(1, …) stops a thin edge rounding to 0. For 2000×1 the scale is 0.256, and 1 ×
        // 0.256 rounds to 0, which becomes 1.
        int newWidth = Math.max(1, Math.round(srcWidth * scaleRatio));
        int newHeight = Math.max(1, Math.round(srcHeight * scaleRatio));
        return Bitmap.createScaledBitmap(coverBitmap, newWidth, newHeight, true);
    }

    /**
     * 与系统媒体展示一致：标题 = 歌曲标题（currentTitle），描述 = 正文/说明（currentText）。
     */
    private Notification createNotification() {
        // The play/pause action reflects the state when this method runs, so the notification has
        // to be rebuilt to change that button.
        boolean isPlaying = isPlaying();

        // Each transport action gets its own request code: 301 for previous, 302 for play/pause,
        // 303 for next.
        PendingIntent playPauseIntent = TtsMediaButtonReceiver.buildTransportActionPendingIntent(
                this,
                isPlaying ? TtsDefinitionsType.ACTION_PAUSE : TtsDefinitionsType.ACTION_PLAY,
                302);
        PendingIntent prevIntent = TtsMediaButtonReceiver.buildTransportActionPendingIntent(
                this,
                TtsDefinitionsType.ACTION_PREVIOUS,
                301);
        PendingIntent nextIntent = TtsMediaButtonReceiver.buildTransportActionPendingIntent(
                this,
                TtsDefinitionsType.ACTION_NEXT,
                303);

        String playPauseLabel = isPlaying ? "PAUSE" : "PLAY";
        int playPauseIcon = isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play;

        // May be null, in which case tapping the notification opens nothing.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent contentIntent = null;
        if (launchIntent != null) {
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            contentIntent = PendingIntent.getActivity(
                    this,
                    0,
                    launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        MediaSessionCompat.Token compatToken = null;
        if (mediaSession != null) {
            // Converts the Media3 session's platform token into the compat token that MediaStyle
            // expects.
            compatToken = MediaSessionCompat.Token.fromToken(mediaSession.getPlatformToken());
        }

        androidx.media.app.NotificationCompat.MediaStyle mediaStyle =
                new androidx.media.app.NotificationCompat.MediaStyle()
                        .setShowActionsInCompactView(0, 1, 2);
        if (compatToken != null) {
            mediaStyle.setMediaSession(compatToken);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(currentTitle)
                .setContentText(currentText)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setStyle(mediaStyle)
                .addAction(android.R.drawable.ic_media_previous, "Previous", prevIntent)
                .addAction(playPauseIcon, playPauseLabel, playPauseIntent)
                .addAction(android.R.drawable.ic_media_next, "Next", nextIntent)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT);

        Bitmap largeIconBitmap = getBitmapForNotificationLargeIcon();
        if (largeIconBitmap != null) {
            builder.setLargeIcon(largeIconBitmap);
        }

        return builder.build();
    }

    private void showMediaForegroundNotification() {
        // The flag is set first, so refreshMediaForegroundNotificationIfShown calls from then on
        // rebuild the notification.
        mediaForegroundNotificationShown = true;
        startForeground(NOTIFICATION_ID, createNotification());
    }

    private void refreshMediaForegroundNotificationIfShown() {
        if (!mediaForegroundNotificationShown) return;
        // startForeground with the same id replaces the visible notification with one built from
        // the current state.
        startForeground(NOTIFICATION_ID, createNotification());
    }

    // ---------------- 音频焦点 ----------------

    private void requestAudioFocus() {
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        // Each call builds a new request and overwrites the stored one. Accepting delayed gain
        // means the result may be delayed: it takes the warning branch, and the listener gets
        // AUDIOFOCUS_GAIN later. Playback does not wait on the result.
        audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(audioAttributes)
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(focusChangeListener)
                .build();
        int result = audioManager.requestAudioFocus(audioFocusRequest);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.d(TAG, "Audio focus granted");
        } else {
            Log.w(TAG, "Audio focus request failed with result: " + result);
        }
    }

    private void abandonAudioFocus() {
        // Before the first request this does nothing.
        if (audioFocusRequest != null) {
            audioManager.abandonAudioFocusRequest(audioFocusRequest);
        }
    }

    // ---------------- ExoPlayer ----------------

    private void initializeExoPlayer() {
        // Idempotent: an existing player is kept.
        if (exoPlayer != null) return;
        exoPlayer = new ExoPlayer.Builder(this).build();
        exoPlayer.setPlayWhenReady(false);
        androidx.media3.common.AudioAttributes attrs = new androidx.media3.common.AudioAttributes.Builder()
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .setUsage(C.USAGE_MEDIA)
                .build();
        // false means ExoPlayer does not manage audio focus; the service handles it itself through
        // focusChangeListener.
        exoPlayer.setAudioAttributes(attrs, false);
        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // The flag is cleared before starting, so later READY states, for example after a
                // seek or a rebuffer, do not call play again.
                if (state == Player.STATE_READY && pendingStartAfterPrepare) {
                    pendingStartAfterPrepare = false;
                    Log.d(TAG, "ExoPlayer ready");
                    startPlayback();
                } else if (state == Player.STATE_ENDED) {
                    Log.d(TAG, "ExoPlayer completed");
                    // Completion clears the item, reports "end" and asks the callbacks for the
                    // next track.
                    playNextInternal(true);
                }
            }

            @Override
            public void onIsPlayingChanged(boolean playing) {
                Log.d(TAG, "ExoPlayer isPlaying：" + playing);
                // This is the only place that writes playbackIsPlaying, besides its initial value
                // and onDestroy. The wake lock is refreshed only when the value is true.
                playbackIsPlaying = playing;
                refreshWakeLockForPlayback(playbackIsPlaying);
                if (playbackIsPlaying) {
                    startPositionUpdates();
                } else {
                    stopPositionUpdates();
                }
                TtsPlaybackCallbacks cb = playbackCallbacks;
                if (cb != null) {
                    // Reports "pause" whenever the player stops playing, whatever the cause.
                    cb.onNotifyState(playbackIsPlaying ? "start" : "pause");
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                Log.e(TAG, "ExoPlayer error", error);
                // An error is handled like a completion, including the "end" notice, so the queue
                // moves on.
                pendingStartAfterPrepare = false;
                playNextInternal(true);
            }
        });
        // Seeds the mirrored flag from the new player before any listener call arrives.
        playbackIsPlaying = exoPlayer.isPlaying();
    }

    public void playUrl(String url) {
        // Null or empty input is logged and ignored; nothing is stopped.
        if (url == null || url.isEmpty()) {
            Log.w(TAG, "playUrl: URL is null or empty");
            return;
        }
        Log.d(TAG, "playUrl: " + url);
        runOnMainThread(() -> playUrlOnMainThread(url));
    }

    /**
     * Normalises the URL, stops and clears the old item, loads one new item with current metadata
     * and prepares it with playWhenReady false. Audio starts later, when the listener sees
     * STATE_READY while pendingStartAfterPrepare is set.
     */
    private void playUrlOnMainThread(String url) {
        try {
            initializeExoPlayer();
            if (exoPlayer == null) {
                Log.e(TAG, "ExoPlayer initialization failed");
                return;
            }
            String finalUrl = getFileUrl(url);
            // Set before prepare so the READY produced by this prepare triggers startPlayback.
            pendingStartAfterPrepare = true;
            exoPlayer.stop();
            exoPlayer.clearMediaItems();
            // Stored so syncPlaylistMetadata can rebuild this item with fresh metadata.
            currentPlayingMediaUri = Uri.parse(finalUrl);
            MediaItem mediaItem = new MediaItem.Builder()
                    .setUri(currentPlayingMediaUri)
                    .setMediaMetadata(buildMediaMetadataForSession())
                    .build();
            exoPlayer.setMediaItem(mediaItem);
            exoPlayer.setPlayWhenReady(false);
            exoPlayer.prepare();
            // Focus is requested here and again in playOnMainThread once playback starts.
            requestAudioFocus();
        } catch (IllegalStateException e) {
            Log.e(TAG, "ExoPlayer in illegal state", e);
            // Either failure clears the pending start, abandons focus and asks the callbacks for
            // the next track.
            pendingStartAfterPrepare = false;
            releaseResources();
        } catch (Exception e) {
            Log.e(TAG, "Unexpected error in playUrl", e);
            pendingStartAfterPrepare = false;
            releaseResources();
        }
    }

    private static String getFileUrl(String url) {
        if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://")) {
            return url;
        } else if (url.startsWith("/")) {
            return "file://" + url;
        } else {
            File tempFile = new File(url);
            return "file://" + tempFile.getAbsolutePath();
        }
    }

    /**
     * Reapplies the stored volume and speed. It runs before every play and on focus gain, which
     * also undoes ducking.
     */
    private void resetMediaPlayerSetting() {
        if (exoPlayer != null) {
            try {
                exoPlayer.setVolume(currentVolume);
                exoPlayer.setPlaybackSpeed(currentRate);
            } catch (Exception e) {
                Log.e(TAG, "Error resetting media player settings", e);
            }
        }
    }

    void play() {
        runOnMainThread(this::playOnMainThread);
    }

    /**
     * In order: settings, focus, start if not already playing, metadata, foreground notification,
     * wake lock. The explicit wake-lock refresh covers the gap before onIsPlayingChanged fires.
     */
    private void playOnMainThread() {
        if (exoPlayer == null) return;
        resetMediaPlayerSetting();
        requestAudioFocus();
        if (!exoPlayer.isPlaying()) {
            try {
                exoPlayer.play();
            } catch (IllegalStateException e) {
                Log.e(TAG, "Error starting ExoPlayer", e);
                // After a failed start, releaseResources asks for the next track; the method still
                // goes on to post the notification.
                releaseResources();
            }
        }
        syncPlaylistMetadata();
        showMediaForegroundNotification();
        refreshWakeLockForPlayback(true);
    }

    /** A pause by the user: focus coming back must not resume it. */
    void pause() {
        // The flag is cleared on the main thread before pausing, so a later focus gain does not
        // resume.
        runOnMainThread(() -> {
            wasPlayingBeforeFocusLoss = false;
            pauseOnMainThread();
        });
    }

    boolean isPlaying() {
        // Reads the flag mirrored from the listener, not exoPlayer.isPlaying(). It can be read
        // from any thread but lags the player until the callback arrives.
        return exoPlayer != null && playbackIsPlaying;
    }

    private void pauseOnMainThread() {
        // Cleared even when nothing is playing, so an item still preparing does not auto-start on
        // READY.
        pendingStartAfterPrepare = false;
        if (exoPlayer != null && exoPlayer.isPlaying()) {
            try {
                exoPlayer.pause();
                syncPlaylistMetadata();
                refreshMediaForegroundNotificationIfShown();
                stopPositionUpdates();
            } catch (IllegalStateException e) {
                Log.e(TAG, "Error pausing ExoPlayer", e);
            }
        }
    }

    /** 切歌 / 手动上下首前：停止当前播放并清空媒体项，前台 Service 与通知保持。 */
    private void stopCurrentPlaybackForTrackChange() {
        // Ticks stop first, so no time update is reported for the old track after it is cleared.
        stopPositionUpdates();
        pendingStartAfterPrepare = false;
        if (exoPlayer != null) {
            try {
                exoPlayer.stop();
                // With the item count at 0, the sync below sets only playlist metadata and does
                // not touch an item.
                exoPlayer.clearMediaItems();
            } catch (IllegalStateException e) {
                Log.e(TAG, "Error stopping ExoPlayer for track change", e);
            }
        }
        syncPlaylistMetadata();
        refreshMediaForegroundNotificationIfShown();
    }

    void playNext() {
        // A user skip passes false, so no "end" notice is sent.
        runOnMainThread(() -> playNextInternal(false));
    }

    private void playNextInternal(boolean fromCompletion) {
        // The service does not choose the next track itself; it asks the callbacks. With no
        // callbacks attached, playback just stops here.
        stopCurrentPlaybackForTrackChange();
        TtsPlaybackCallbacks cb = playbackCallbacks;
        if (cb != null) {
            if (fromCompletion) {
                cb.onNotifyState("end");
            }
            cb.requestPlayNextFromPlayer();
        }
        // Renews the 20-minute wake lock, so the device stays awake while the next track is
        // fetched.
        refreshWakeLockForPlayback(true);
    }

    /** 停止当前播放，并请求 plugin 播放上一首。 */
    void playPrevious() {
        runOnMainThread(this::playPreviousOnMainThread);
    }

    private void playPreviousOnMainThread() {
        // Unlike playNextInternal, this sends no "end" notice and does not refresh the wake lock.
        stopCurrentPlaybackForTrackChange();
        TtsPlaybackCallbacks cb = playbackCallbacks;
        if (cb != null) {
            cb.requestPlayPreviousFromPlayer();
        }
    }

    void stopPlaying() {
        // Blocks the caller until the stop has run or the 10 s timeout passes.
        runBlockingOnMainThread(this::stopPlayingOnMainThread);
    }

    private void stopPlayingOnMainThread() {
        if (exoPlayer != null) {
            try {
                // The player is stopped only if it is playing; a paused item stays loaded, while
                // focus is still abandoned.
                if (exoPlayer.isPlaying()) exoPlayer.stop();
                // With the URI cleared, syncPlaylistMetadata updates only the playlist metadata,
                // not the item.
                currentPlayingMediaUri = null;
                syncPlaylistMetadata();
                stopPositionUpdates();
                abandonAudioFocus();
            } catch (IllegalStateException e) {
                Log.e(TAG, "Error stopping ExoPlayer", e);
            }
        }
    }

    public void stopAndAwaitMainThread() {
        // Stops playback and then calls stopSelf. Under Android's service rules, a service that is
        // still bound is destroyed only after its clients also unbind.
        runBlockingOnMainThread(this::stopIfNeededOnMainThread);
    }

    private void stopIfNeededOnMainThread() {
        try {
            stopPlayingOnMainThread();
            stopSelf();
        } catch (IllegalStateException e) {
            Log.e(TAG, "Error stopping ExoPlayer", e);
        }
    }

    private void seekTo(long milliseconds) {
        if (exoPlayer != null) {
            // Metadata and the notification are refreshed after the seek so the session sees the
            // new position state.
            exoPlayer.seekTo(milliseconds);
            syncPlaylistMetadata();
            refreshMediaForegroundNotificationIfShown();
        }
    }

    private void startPlayback() {
        // Called from the STATE_READY listener; it goes through play() so focus, settings and the
        // notification are handled there.
        play();
    }

    private MediaMetadata buildMediaMetadataForSession() {
        // The title goes to title and the body text to artist. For artwork, the decoded bitmap is
        // preferred, with the cover URL as a fallback while the bitmap is still loading.
        MediaMetadata.Builder mdb = new MediaMetadata.Builder();
        if (currentTitle != null) {
            mdb.setTitle(currentTitle);
        }
        if (currentText != null) {
            mdb.setArtist(currentText);
        }
        if (coverBitmap != null && !coverBitmap.isRecycled()) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Re-encoded as PNG on every sync; PNG is lossless, so the quality value 90 has no
                // effect.
                coverBitmap.compress(Bitmap.CompressFormat.PNG, 90, baos);
                mdb.setArtworkData(
                        baos.toByteArray(), MediaMetadata.PICTURE_TYPE_FRONT_COVER);
            } catch (Exception e) {
                Log.e(TAG, "buildMediaMetadataForSession artwork from bitmap failed", e);
            }
        } else if (currentCoverUrl != null && !currentCoverUrl.isEmpty()) {
            try {
                Uri artUri =
                        Uri.parse(
                                currentCoverUrl.startsWith("file://")
                                        || currentCoverUrl.startsWith("http://")
                                        || currentCoverUrl.startsWith("https://")
                                        ? currentCoverUrl
                                        : "file://" + currentCoverUrl);
                mdb.setArtworkUri(artUri);
            } catch (Exception e) {
                Log.e(TAG, "buildMediaMetadataForSession artwork uri failed", e);
            }
        }
        return mdb.build();
    }

    /** 将当前元数据写入播放器，以便 {@link MediaSession} 同步到系统会话。 */
    private void syncPlaylistMetadata() {
        // Without a player there is nothing to sync. Errors are logged so a metadata problem
        // cannot break playback calls.
        if (exoPlayer == null) return;
        try {
            MediaMetadata metadata = buildMediaMetadataForSession();
            exoPlayer.setPlaylistMetadata(metadata);
            // The item is replaced only when one is loaded and its URI is known. The rebuilt item
            // keeps the same URI and carries the new metadata.
            if (exoPlayer.getMediaItemCount() > 0 && currentPlayingMediaUri != null) {
                MediaItem updated =
                        new MediaItem.Builder()
                                .setUri(currentPlayingMediaUri)
                                .setMediaMetadata(metadata)
                                .build();
                exoPlayer.replaceMediaItem(0, updated);
            }
        } catch (Exception e) {
            Log.e(TAG, "syncPlaylistMetadata failed", e);
        }
    }

    /**
     * Cancels any running chain, captures the current generation and posts a tick at once, then
     * every 300 ms. The chain runs while the generation matches and isPlaying() stays true.
     */
    private void startPositionUpdates() {
        stopPositionUpdates();
        final int mySession = positionSession;
        positionRunnable = new Runnable() {
            @Override
            public void run() {
                // If playback stopped without stopPositionUpdates being called, the chain ends
                // itself here.
                if (mySession != positionSession || !isPlaying()) return;
                try {
                    long position = exoPlayer.getCurrentPosition();
                    TtsPlaybackCallbacks cb = playbackCallbacks;
                    if (cb != null) {
                        cb.onNotifyTimeUpdate(position);
                    }
                    // Checked again because the callback may have called stopPositionUpdates
                    // synchronously.
                    if (mySession == positionSession) {
                        mainHandler.postDelayed(this, POSITION_UPDATE_INTERVAL_MS);
                    }
                } catch (Exception e) {
                    // An exception ends the chain, since nothing is rescheduled after it.
                    Log.e(TAG, "Error updating playback position", e);
                }
            }
        };
        mainHandler.post(positionRunnable);
    }

    private void stopPositionUpdates() {
        // Incrementing the counter also stops a tick that is already executing, which
        // removeCallbacks alone could not reach.
        positionSession++;
        if (positionRunnable != null) {
            mainHandler.removeCallbacks(positionRunnable);
            positionRunnable = null;
        }
    }

    // ---------------- WakeLock / WifiLock ----------------

    private void acquireWifiLock() {
        try {
            // The lock is created once, in high-performance mode and not reference-counted, so a
            // single release frees it.
            if (wifiLock == null) {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG);
                    if (wifiLock != null) wifiLock.setReferenceCounted(false);
                }
            }
            if (wifiLock != null && !wifiLock.isHeld()) {
                wifiLock.acquire();
                Log.d(TAG, "WifiLock acquired");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error acquiring WifiLock", e);
        }
    }

    private void releaseWifiLock() {
        try {
            // The field is set to null only after a held lock is released or when release throws.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
                wifiLock = null;
                Log.d(TAG, "WifiLock released");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error releasing WifiLock", e);
            wifiLock = null;
        }
    }

    private void releaseWakeLock() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                Log.d(TAG, "WakeLock released");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error releasing WakeLock", e);
        }
    }

    /** 播放时按超时持有 PartialWakeLock；暂停时不主动释放，由超时自动释放。 */
    private void refreshWakeLockForPlayback(boolean playing) {
        // A false argument does nothing; the timeout alone lets the lock lapse.
        if (wakeLock == null) return;
        try {
            if (playing) {
                wakeLock.acquire(WAKE_LOCK_TIMEOUT);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error refreshing WakeLock, shouldHold=" + playing, e);
        }
    }

    private void releaseResources() {
        // Abandons focus and asks the callbacks for the next track; the player, locks and
        // notification stay in place.
        abandonAudioFocus();
        TtsPlaybackCallbacks cb = playbackCallbacks;
        if (cb != null) {
            cb.requestPlayNextFromPlayer();
        }
    }

    // ---------------- 资源释放 ----------------

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        // Callbacks are detached first, so no cleanup step below can report back to the plugin.
        detachCallbacks();
        serviceInitialized = false;
        stopPositionUpdates();

        // The session wraps the player, so it is released before the player.
        if (mediaSession != null) {
            try {
                mediaSession.release();
            } catch (Exception e) {
                Log.e(TAG, "Error releasing MediaSession", e);
            }
            mediaSession = null;
        }
        sessionPlayer = null;

        if (exoPlayer != null) {
            // Cleared so isPlaying() reports false during and after release.
            playbackIsPlaying = false;
            try {
                exoPlayer.release();
                exoPlayer = null;
            } catch (Exception e) {
                Log.e(TAG, "Error releasing ExoPlayer", e);
            }
        }
        if (coverBitmap != null && !coverBitmap.isRecycled()) {
            coverBitmap.recycle();
            coverBitmap = null;
        }
        abandonAudioFocus();
        releaseWakeLock();
        wakeLock = null;
        releaseWifiLock();

        // Cleared before stopForeground so no later refresh puts the notification back.
        mediaForegroundNotificationShown = false;
        try {
            stopForeground(true);
        } catch (Exception e) {
            Log.e(TAG, "onDestroy stopForeground failed", e);
        }
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }

        synchronized (LOCK) {
            // Cleared last, so a new instance can start only after cleanup has finished.
            isRunning = false;
        }
    }

    /**
     * Runs on the main thread. An empty URL clears the cover. Otherwise the old bitmap is recycled
     * before the new one loads, so nothing is shown until the decode finishes. The decode may yield
     * null, leaving no artwork; a decode for a cover that is no longer current is dropped.
     */
    private void loadCoverImage() {
        if (currentCoverUrl == null || currentCoverUrl.isEmpty()) {
            // The old bitmap is only dereferenced here, not recycled.
            coverBitmap = null;
            return;
        }
        if (coverBitmap != null && !coverBitmap.isRecycled()) {
            coverBitmap.recycle();
            coverBitmap = null;
        }
        // Network and file decoding run off the main thread, with up to 60 s each for connect and
        // read. The bitmap is set and metadata synced back on the main thread.
        final String coverUrl = currentCoverUrl;
        // A new thread is started for each call and none is cancelled. Several loads can overlap,
        // and the check below keeps only the current one.
        new Thread(() -> {
            InputStream inputStream = null;
            HttpURLConnection conn = null;
            try {
                Bitmap bitmap;
                if (coverUrl.startsWith("http://") || coverUrl.startsWith("https://")) {
                    URL url = new URL(coverUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setDoInput(true);
                    conn.setConnectTimeout(60000);
                    conn.setReadTimeout(60000);
                    conn.connect();
                    inputStream = conn.getInputStream();
                    bitmap = BitmapFactory.decodeStream(inputStream);
                } else {
                    bitmap = BitmapFactory.decodeFile(coverUrl);
                }
                // Posted even when decoding returns null. coverBitmap then becomes null, and the
                // metadata falls back to the cover URI.
                mainHandler.post(() -> {
                    // If cover A is still loading when cover B is set, A's result arrives here,
                    // fails the comparison and is dropped.
                    if (!coverUrl.equals(currentCoverUrl)) {
                        return;
                    }
                    coverBitmap = bitmap;
                    syncPlaylistMetadata();
                    refreshMediaForegroundNotificationIfShown();
                });
            } catch (Exception e) {
                Log.e(TAG, "Error loading cover image: " + coverUrl, e);
            } finally {
                // The stream is closed and the connection disconnected whether or not decoding
                // succeeded.
                if (inputStream != null) {
                    try { inputStream.close(); } catch (IOException e) {
                        Log.e(TAG, "Error closing input stream", e);
                    }
                }
                if (conn != null) conn.disconnect();
            }
        }).start();
    }
}
