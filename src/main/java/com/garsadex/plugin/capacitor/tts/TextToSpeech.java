/*
 * Singleton that connects Capacitor plugin calls to a bound TtsAudioPlayerService and a
 * TtsFileHandler. ttsPlay clears old state and looks up the first utterance on a worker thread.
 * checkPlay starts caching, then on the main thread either plays the utterance's audio URL or
 * reports "loading" and polls the handler for the URL. The file handler reports load results
 * through IAudioLoadListener, and the service reports state and position through
 * TtsPlaybackCallbacks. Both paths feed notify, which sends "ttsPlayerStateChanged" events. While
 * the app is in the background, only the latest event of each state is kept, and those are
 * replayed in time order when it returns.
 */
package com.garsadex.plugin.capacitor.tts;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.google.gson.reflect.TypeToken;
import com.garsadex.plugin.capacitor.INotifyListeners;
import com.garsadex.plugin.capacitor.tts.entity.TtsEngineOptions;
import com.garsadex.plugin.capacitor.tts.entity.Utterance;
import com.garsadex.plugin.capacitor.utils.GsonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

public class TextToSpeech implements ITextToSpeech, IAudioLoadListener, TtsPlaybackCallbacks {
    /**
     * Process-wide instance; getInstance keeps the context from the first call only.
     */
    private static TextToSpeech instance;
    /**
     * Together with LOADING_RETRY_MAX_TIMES, the URL is checked at 350, 700 … 2100 ms, and the
     * seventh callback at 2450 ms only logs exhaustion.
     */
    private static final long LOADING_RETRY_INTERVAL_MS = 350;
    private static final int LOADING_RETRY_MAX_TIMES = 6;
    /**
     * Shared worker pool for utterance lookup, voice listing and disposal, keeping that work off
     * the calling thread.
     */
    private static final ExecutorService executorService = Executors.newCachedThreadPool();
    private static final String TAG = "TextToSpeech";
    private TtsAudioPlayerService ttsAudioPlayerService;
    private Context context;
    private String title;
    private String coverUrl;
    /**
     * Index of the current utterance, -1 when none; playNext from -1 asks for index 0.
     */
    private volatile long playingIndex = -1;
    private INotifyListeners notifyListeners;
    private ITtsFileHandler ttsFileHandler;
    /**
     * Written by the connection callbacks on the main thread and polled from worker threads in
     * ensureServiceBound.
     */
    private volatile boolean serviceBound = false;
    /**
     * On connect, this instance is attached as the service's playback callbacks, so service events
     * flow into notify; on disconnect they are detached and the reference dropped.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            TtsAudioPlayerService.LocalBinder binder = (TtsAudioPlayerService.LocalBinder) service;
            ttsAudioPlayerService = binder.getService();
            serviceBound = true;
            ttsAudioPlayerService.attachCallbacks(TextToSpeech.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (ttsAudioPlayerService != null) {
                ttsAudioPlayerService.detachCallbacks();
            }
            serviceBound = false;
            ttsAudioPlayerService = null;
        }
    };
    /**
     * Service calls in checkPlay and the loading retries are posted here, so they run on the main
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Object playbackLock = new Object();
    private volatile boolean isAppInForeground = true;
    private volatile Utterance playingUtterance = null;
    /**
     * JSON form of the playing utterance sent with every notification; time updates write
     * currentTime into it, and it is replaced only when a URL starts playing.
     */
    private volatile JSObject playingUtteranceObj = null;
    private volatile long lastTimeUpdateMs = -1;
    private final Object pendingNotifyLock = new Object();
    /**
     * Keyed by state, so repeated events of one state collapse while backgrounded; e.g. a hundred
     * time updates leave only the last.
     */
    private final Map<String, PendingNotifyEvent> pendingNotifyByType = new HashMap<>();
    /**
     * Generation number for loading retries: a scheduled retry runs only while its token still
     * equals this value, so raising it cancels every pending chain.
     */
    private volatile long loadingRetryToken = 0;

    /**
     * The file handler gets this instance as its load listener; binding starts at once, but the
     * service arrives later through the connection callback.
     */
    private TextToSpeech(Context context) {
        this.context = context;
        this.ttsFileHandler = new TtsFileHandler(context, this);
        bindTtsAudioPlayerService();
    }

    /**
     * Synchronized so concurrent first calls build only one instance.
     */
    public static synchronized TextToSpeech getInstance(Context context) {
        if (instance == null) {
            instance = new TextToSpeech(context);
        }
        return instance;
    }

    /**
     * BIND_AUTO_CREATE starts the service if needed; a failure is only printed, leaving
     * serviceBound false so ensureServiceBound can bind again later.
     */
    private void bindTtsAudioPlayerService() {
        Intent intent = new Intent(context, TtsAudioPlayerService.class);
        try {
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isPlaying() {
        if (isServiceRunning() && ttsAudioPlayerService != null) {
            try {
                return ttsAudioPlayerService.isPlaying();
            } catch (Exception e) {
                Log.e(TAG, "Error getting play state from service", e);
                return false;
            }
        }
        return false;
    }

    public boolean isServiceRunning() {
        if (serviceBound && ttsAudioPlayerService != null && ttsAudioPlayerService.isServiceReady()) {
            return true;
        }
        return false;
    }

    /**
     * Returns whether the service is usable now, rebinding if unbound. On the main thread it
     * cannot wait, so right after a fresh bind it returns false; other threads poll up to ten
     * times at 100 ms.
     */
    private boolean ensureServiceBound() {
        if (isServiceRunning()) {
            return true;
        }

        if (!serviceBound && context != null) {
            bindTtsAudioPlayerService();
        }

        // The connection callback arrives on the main thread, so only another thread can wait for it.
        if (!serviceBound && Looper.myLooper() != Looper.getMainLooper()) {
            int waitedMs = 0;
            while (!serviceBound && waitedMs < 1000) {
                try {
                    Thread.sleep(100);
                    waitedMs += 100;
                } catch (InterruptedException e) {
                    // Restores the interrupt flag for the caller and stops waiting.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        return isServiceRunning();
    }

    /**
     * Stops current audio and clears cached text audio on the caller's thread; the lookup runs on
     * the pool and falls back to index 0 when the file and text id give nothing.
     */
    public void ttsPlay(String playText, String textId) {
        stopPlaying();
        ttsFileHandler.resetTextAudios();
        // Resetting to -1 makes the following checkPlay see a new index and start caching, unless
        // the utterance's own index is -1.
        playingIndex = -1;
        executorService.execute(() -> {
            try {
                Utterance utterance = ttsFileHandler.getUtterance(playText, textId);
                if (utterance == null) {
                    utterance = ttsFileHandler.getUtteranceByIndex(0L);
                }
                if (utterance != null) {
                    // Set before checkPlay so load callbacks and retries can match against this
                    // utterance's textId.
                    playingUtterance = utterance;
                }
                checkPlay(utterance);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void stopPlaying() {
        if (isPlaying()) {
            ttsAudioPlayerService.stopPlaying();
        }
    }

    /**
     * Steps back from playingIndex; at index 0 it asks for -1, and a null result leaves playback
     * unchanged.
     */
    public void playPrevious() {
        try {
            long currentIndex = playingIndex;
            long previousIndex = currentIndex - 1;
            Utterance utterance = ttsFileHandler.getUtteranceByIndex(previousIndex);
            if (utterance != null) {
                playingUtterance = utterance;
                checkPlay(utterance);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void playNext() {
        try {
            long currentIndex = playingIndex;
            long nextIndex = currentIndex + 1;
            Utterance utterance = ttsFileHandler.getUtteranceByIndex(nextIndex);
            Log.d(TAG, "playNext currentIndex=" + currentIndex + ", nextIndex=" + nextIndex + ", hasNextUtterance=" + (utterance != null));
            if (utterance != null) {
                playingUtterance = utterance;
                checkPlay(utterance);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Caching restarts only when the index changes, so replaying the same index does not trigger
     * it again. playingIndex is updated before the main-thread post, so a quick next or previous
     * counts from the new item.
     */
    public void checkPlay(Utterance utterance) {
        if (utterance == null) {
            Log.w(TAG, "checkPlay skipped: utterance is null");
            return;
        }

        Log.d(TAG, "checkPlay index=" + utterance.index
                + ", textId=" + utterance.textId
                + ", hasAudioUrl=" + (utterance.audioUrl != null)
                + ", audioUrl=" + (utterance.audioUrl != null ? utterance.audioUrl : "null")
                + ", prevPlayingIndex=" + playingIndex);

        if (playingIndex != utterance.index) {
            ttsFileHandler.startCachingAudio(utterance.index);
        }
        playingIndex = utterance.index;
        mainHandler.post(() -> {
            boolean serviceReady = ensureServiceBound();
            Log.d(TAG, "checkPlay mainThread index=" + utterance.index
                    + ", textId=" + utterance.textId
                    + ", serviceReady=" + serviceReady
                    + ", hasAudioUrl=" + (utterance.audioUrl != null));
            if (!serviceReady) {
                Log.w(TAG, "checkPlay skipped play: service not ready, index=" + utterance.index + ", textId=" + utterance.textId);
                return;
            }
            // Metadata and text are pushed on every play, so the player shows values stored even
            // before the service bound.
            ttsAudioPlayerService.updateMetadata(title, coverUrl);
            ttsAudioPlayerService.setCurrentText(utterance.text);
            if (utterance.audioUrl != null) {
                // Any loading retry still pending now holds an older token and stops.
                loadingRetryToken++;
                try {
                    // The Gson JSON of the utterance becomes the notification payload; a parse
                    // failure is rethrown on the main thread.
                    playingUtteranceObj = new JSObject(GsonUtils.toJson(utterance));
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                Log.d(TAG, "checkPlay -> playUrl index=" + utterance.index + ", textId=" + utterance.textId);
                ttsAudioPlayerService.playUrl(utterance.audioUrl);
            } else {
                Log.d(TAG, "checkPlay -> notify loading index=" + utterance.index + ", textId=" + utterance.textId);
                notify("loading");
                // The retry chain takes the next token; e.g. with token 4, the new chain uses 5
                // and an older chain holding 4 ends at its next callback.
                scheduleLoadingRetry(utterance, 1, loadingRetryToken + 1);
            }
        });
    }

    /**
     * The token is stored first, even for a null utterance, which cancels earlier chains. Each
     * callback checks, in order: the token, the attempt limit, and whether the current utterance
     * still has the same textId.
     */
    private void scheduleLoadingRetry(Utterance sourceUtterance, int attempt, long token) {
        loadingRetryToken = token;
        if (sourceUtterance == null) {
            return;
        }
        long sourceIndex = sourceUtterance.index;
        String sourceTextId = sourceUtterance.textId;
        mainHandler.postDelayed(() -> {
            if (token != loadingRetryToken) {
                return;
            }
            if (attempt > LOADING_RETRY_MAX_TIMES) {
                Log.w(TAG, "loading retry exhausted index=" + sourceIndex + ", textId=" + sourceTextId);
                return;
            }
            if (playingUtterance == null || !Objects.equals(playingUtterance.textId, sourceTextId)) {
                Log.d(TAG, "loading retry cancelled by current item change, targetTextId=" + sourceTextId);
                return;
            }
            // Re-reads the utterance by index, because the captured one had no audioUrl and the
            // handler may have filled it since.
            Utterance latestUtterance = ttsFileHandler.getUtteranceByIndex(sourceIndex);
            boolean hasAudioUrl = latestUtterance != null && latestUtterance.audioUrl != null && !latestUtterance.audioUrl.isEmpty();
            Log.d(TAG, "loading retry attempt=" + attempt + ", index=" + sourceIndex + ", textId=" + sourceTextId + ", hasAudioUrl=" + hasAudioUrl);
            if (hasAudioUrl) {
                playingUtterance = latestUtterance;
                // checkPlay with a URL raises the token, ending this chain.
                checkPlay(latestUtterance);
                return;
            }
            // Keeps the same token, so the chain stays valid until something else changes it.
            scheduleLoadingRetry(sourceUtterance, attempt + 1, token);
        }, LOADING_RETRY_INTERVAL_MS);
    }

    public void notify(String state) {
        notify(state, -1);
    }

    public void notifyTimeUpdate(long position) {
        notify("timeupdate", position);
    }

    /**
     * Does nothing, not even queuing, while notifyListeners is null. A timeupdate position in ms
     * is written as seconds, e.g. 12500 becomes 12.5. Exceptions are swallowed so callbacks never
     * throw.
     */
    public void notify(String state, long position) {
        try {
            if (notifyListeners != null) {
                if (Objects.equals(state, "timeupdate")) {
                    lastTimeUpdateMs = position;
                    double currentTime = position / 1000.0;
                    if (playingUtteranceObj != null) {
                        playingUtteranceObj.put("currentTime", currentTime);
                    }
                }
                if (!isAppInForeground) {
                    enqueuePendingNotify(state, position);
                    return;
                }
                emitNotifyNow(state, playingUtteranceObj);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The snapshot copies the payload so later time updates don't alter a queued event.
     * elapsedRealtime stamps it for ordering, and an earlier event of the same state is replaced.
     */
    private void enqueuePendingNotify(String state, long position) {
        JSObject snapshot = cloneJsObject(playingUtteranceObj);
        PendingNotifyEvent pendingEvent = new PendingNotifyEvent(state, position, SystemClock.elapsedRealtime(), snapshot);
        synchronized (pendingNotifyLock) {
            pendingNotifyByType.put(state, pendingEvent);
        }
    }

    /**
     * The map is copied and cleared under the lock, and events are emitted outside it. Sorting by
     * stamp replays states by their last occurrence, e.g. pause at 100 ms goes before timeupdate
     * at 300 ms.
     */
    private void flushPendingNotifiesInOrder() {
        List<PendingNotifyEvent> pendingList;
        synchronized (pendingNotifyLock) {
            if (pendingNotifyByType.isEmpty()) {
                return;
            }
            pendingList = new ArrayList<>(pendingNotifyByType.values());
            pendingNotifyByType.clear();
        }
        Collections.sort(pendingList, Comparator.comparingLong(e -> e.eventAtMs));
        for (PendingNotifyEvent event : pendingList) {
            // Skips the -1 position that non-time events carry.
            if (Objects.equals(event.type, "timeupdate") && event.currentTime >= 0) {
                lastTimeUpdateMs = event.currentTime;
            }
            emitNotifyNow(event.type, event.utteranceSnapshot);
        }
    }

    /**
     * Payload is {state, utterance}; utterance may be null, e.g. after stop.
     */
    private void emitNotifyNow(String state, JSObject utteranceObj) {
        if (notifyListeners == null) {
            return;
        }
        JSObject notifyData = new JSObject();
        notifyData.put("state", state);
        notifyData.put("utterance", utteranceObj);
        notifyListeners.notifyListeners("ttsPlayerStateChanged", notifyData);
    }

    /**
     * A round trip through the JSON string makes an independent copy; if parsing fails, the same
     * object is returned and later changes will show in it.
     */
    private JSObject cloneJsObject(JSObject source) {
        if (source == null) {
            return null;
        }
        try {
            return new JSObject(source.toString());
        } catch (JSONException ignored) {
            return source;
        }
    }

    /**
     * Stored so checkPlay can reapply them when the service becomes ready later.
     */
    private void updateMetadata(String title, String coverUrl) {
        this.title = title;
        this.coverUrl = coverUrl;
        if (isServiceRunning()) {
            ttsAudioPlayerService.updateMetadata(title, coverUrl);
        }
    }

    /**
     * Uses isServiceRunning, so it never rebinds; without a ready service it still emits "pause"
     * so the JS side stays in step.
     */
    public void pause() {
        if (isServiceRunning()) {
            ttsAudioPlayerService.pause();
        } else {
            notify("pause");
        }
    }

    /**
     * May rebind; if the service is still unavailable, it emits "start" itself.
     */
    public void resume() {
        if (ensureServiceBound()) {
            ttsAudioPlayerService.play();
        } else {
            notify("start");
        }
    }

    /**
     * On the main thread this fails right after a rebind, because the connection cannot arrive
     * while this call runs.
     */
    public void previous() {
        if (!ensureServiceBound()) {
            return;
        }
        playPrevious();
    }

    public void next() {
        if (!ensureServiceBound()) {
            return;
        }
        playNext();
    }

    @Override
    public void onNotifyState(String state) {
        notify(state);
    }

    @Override
    public void onNotifyTimeUpdate(long position) {
        lastTimeUpdateMs = position;
        notifyTimeUpdate(position);
    }

    /**
     * Queued events are flushed only on a background-to-foreground change; repeated true calls do
     * nothing.
     */
    @Override
    public void setAppInForeground(boolean isAppInForeground) {
        boolean wasInForeground = this.isAppInForeground;
        this.isAppInForeground = isAppInForeground;
        if (!wasInForeground && isAppInForeground) {
            flushPendingNotifiesInOrder();
        }
    }

    /**
     * Requests from the player's own controls come from the service, so they skip
     * ensureServiceBound.
     */
    @Override
    public void requestPlayPreviousFromPlayer() {
        playPrevious();
    }

    @Override
    public void requestPlayNextFromPlayer() {
        playNext();
    }

    /**
     * "stop" is emitted before the utterance fields are cleared, so the event still carries the
     * stopped utterance; playingIndex is left unchanged.
     */
    public void stop() {
        if (isServiceRunning()) {
            ttsAudioPlayerService.stopAndAwaitMainThread();
        }
        if (ttsFileHandler != null) {
            ttsFileHandler.resetTextAudios();
        }
        notify("stop");
        synchronized (playbackLock) {
            playingUtterance = null;
            playingUtteranceObj = null;
        }
    }

    /**
     * Unbinding happens on the caller's thread, while stop and the handler's disposal run on the
     * pool.
     */
    public void dispose() {
        unbindTtsAudioPlayerService();
        executorService.execute(() -> {
            stop();
            if (ttsFileHandler != null) {
                ttsFileHandler.dispose();
            }
        });
    }

    /**
     * Callbacks are detached before unbinding so no more service events arrive; the fields are
     * reset here because Android does not call onServiceDisconnected for an explicit unbind.
     */
    public void unbindTtsAudioPlayerService() {
        if (serviceBound && context != null) {
            try {
                if (ttsAudioPlayerService != null) {
                    ttsAudioPlayerService.detachCallbacks();
                }
                context.unbindService(serviceConnection);
                serviceBound = false;
                ttsAudioPlayerService = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setNotifyListeners(INotifyListeners notifyListeners) {
        this.notifyListeners = notifyListeners;
    }

    @Override
    public void ttsProviderInitialize(PluginCall call) {
        String engineName = call.getString("engineName");
        String cacheDir = call.getString("cacheDir");
        TtsEngineOptions engineOptions = GsonUtils.fromJson(call.getObject("ttsEngineOptions").toString(), new TypeToken<TtsEngineOptions>() {
        }.getType());
        String cachePath = getFilePath(cacheDir);
        ttsFileHandler.reset(engineName, cachePath, engineOptions);
        JSObject res = new JSObject();
        res.put("available", true);
        call.resolve(res);
    }

    /**
     * Runs on the pool; if the voice list can't be turned into a JSArray, it resolves with an
     * empty array.
     */
    @Override
    public void ttsGetVoices(PluginCall call) {
        executorService.execute(() -> {
            JSObject res = new JSObject();
            JSArray voices = new JSArray();
            try {
                voices = new JSArray(GsonUtils.toJson(ttsFileHandler.getVoices()));
            } catch (JSONException ignored) {
            }
            res.put("voices", voices);
            call.resolve(res);
        });
    }

    /**
     * A missing rate or volume falls back to 1.0. Without a usable service the settings are
     * dropped, but the call still resolves.
     */
    @Override
    public void ttsSetSettings(PluginCall call) {
        Float rate = call.getFloat("rate");
        Float volume = call.getFloat("volume");
        if (ensureServiceBound()) {
            ttsAudioPlayerService.setPlaybackSpeed(rate != null ? rate : 1.0f);
            ttsAudioPlayerService.setVolume(volume != null ? volume : 1.0f);
        }
        call.resolve();
    }

    @Override
    public void ttsChangeProviderOptions(PluginCall call) {
        // A missing or unparsable options object, or a failing reset, rejects the call.
        try {
            String engineName = call.getString("engineName");
            TtsEngineOptions engineOptions = GsonUtils.fromJson(call.getObject("ttsEngineOptions").toString(), new TypeToken<TtsEngineOptions>() {
            }.getType());
            ttsFileHandler.resetProviderOptions(engineName, engineOptions);
        } catch (Exception e) {
            call.reject(e.getMessage());
            return;
        }
        call.resolve();
    }

    @Override
    public void ttsPlayerSetMetaData(PluginCall call) {
        String title = call.getString("title");
        String coverUrl = call.getString("coverUrl");
        updateMetadata(title, getFilePath(coverUrl));
        call.resolve();
    }

    /**
     * Resolves right away; lookup and playback continue asynchronously, and their problems surface
     * only as events.
     */
    @Override
    public void ttsPlayerStartPlay(PluginCall call) {
        String filePath = call.getString("filePath");
        String textId = call.getString("textId");
        if (filePath == null || textId == null) {
            call.reject("Missing required parameters: filePath = " + filePath + ",textId = " + textId);
            return;
        }

        ttsPlay(getFilePath(filePath), textId);
        call.resolve();
    }

    /**
     * Unknown or missing actions are ignored, and the call still resolves.
     */
    @Override
    public void ttsPlayerAction(PluginCall call) {
        String action = call.getString("action");
        if (Objects.equals(action, "play")) {
            // "play" does nothing here
        } else if (Objects.equals(action, "pause")) {
            pause();
        } else if (Objects.equals(action, "resume")) {
            resume();
        } else if (Objects.equals(action, "stop")) {
            stop();
        }
        call.resolve();
    }

    /**
     * paused is always the negation of speaking, so a stopped or unbound player reports paused
     * true.
     */
    @Override
    public void ttsPlayerGetState(PluginCall call) {
        JSObject res = new JSObject();
        res.put("speaking", isPlaying());
        res.put("paused", !isPlaying());
        call.resolve(res);
    }

    @Override
    public void resetTextAudios(PluginCall call) {
        stopPlaying();
        ttsFileHandler.resetTextAudios();
        call.resolve();
    }

    @Override
    public void ttsDispose(PluginCall call) {
        dispose();
        call.resolve();
    }

    private String getFilePath(String path) {
        if (path != null && path.startsWith("file://")) {
            return path.substring(7);
        }
        return path;
    }

    /**
     * Results for anything but the current textId are ignored. A load with a URL plays it; a load
     * without one skips to the next utterance on the main thread.
     */
    @Override
    public void onAudioLoadedSuccess(Utterance utterance) {
        if (utterance == null || playingUtterance == null || !Objects.equals(utterance.textId, playingUtterance.textId)) {
            Log.d(TAG, "onAudioLoadedSuccess ignored, utteranceNull=" + (utterance == null) + ", playingUtteranceNull=" + (playingUtterance == null) + ", loadedTextId=" + (utterance != null ? utterance.textId : "null") + ", currentTextId=" + (playingUtterance != null ? playingUtterance.textId : "null"));
            return;
        }
        Log.d(TAG, "onAudioLoadedSuccess textId=" + utterance.textId + ", index=" + utterance.index + ", hasAudioUrl=" + (utterance.audioUrl != null) + ", isAppInForeground=" + isAppInForeground);
        if (utterance.audioUrl != null) {
            checkPlay(utterance);
        } else {
            mainHandler.post(this::playNext);
        }
    }

    /**
     * A failure for the current utterance skips ahead to the next index instead of retrying.
     */
    @Override
    public void onAudioLoadedFail(Utterance utterance, String errorMsg) {
        if (utterance == null || playingUtterance == null || !Objects.equals(playingUtterance.textId, utterance.textId)) {
            Log.w(TAG, "onAudioLoadedFail ignored, utteranceNull=" + (utterance == null) + ", playingUtteranceNull=" + (playingUtterance == null) + ", failedTextId=" + (utterance != null ? utterance.textId : "null") + ", currentTextId=" + (playingUtterance != null ? playingUtterance.textId : "null") + ", errorMsg=" + (errorMsg == null ? "unknown" : errorMsg));
            return;
        }
        Log.w(TAG, "onAudioLoadedFail textId=" + utterance.textId
                + ", index=" + utterance.index
                + ", errorMsg=" + (errorMsg == null ? "unknown" : errorMsg)
                + ", isAppInForeground=" + isAppInForeground
                + ", action=playNext");
        mainHandler.post(this::playNext);
    }

    /**
     * Queued notification with the position passed to notify (-1 for non-time events), its
     * elapsedRealtime stamp and a copy of the payload.
     */
    private static final class PendingNotifyEvent {
        private final String type;
        private final long currentTime;
        private final long eventAtMs;
        private final JSObject utteranceSnapshot;

        private PendingNotifyEvent(String type, long currentTime, long eventAtMs, JSObject utteranceSnapshot) {
            this.type = type;
            this.currentTime = currentTime;
            this.eventAtMs = eventAtMs;
            this.utteranceSnapshot = utteranceSnapshot;
        }
    }
}
