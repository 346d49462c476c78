/*
 * Manages the text and audio side of a text-to-speech player: it loads a JSON list of utterances
 * from a texts file, generates audio for them through an audio provider, writes that audio into a
 * cache directory and tells a listener about each success or failure. Lookups go through
 * ensureTextsFilePath, which reloads the list whenever the path changes. startCachingAudio drives
 * a single background task that generates files for a small window of indexes after the requested
 * start. loadedIndexFilePath records which index already has a file on disk, and the caching flags
 * under cachingLock coordinate start, restart and stop. reset must run before caching, because
 * without a cache directory no audio path can be built and every index is skipped.
 */
package com.garsadex.plugin.capacitor.tts;

import android.content.Context;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.garsadex.plugin.capacitor.tts.entity.TtsAudioResult;
import com.garsadex.plugin.capacitor.tts.entity.TtsEngineOptions;
import com.garsadex.plugin.capacitor.tts.entity.TtsVoice;
import com.garsadex.plugin.capacitor.tts.entity.Utterance;
import com.garsadex.plugin.capacitor.utils.GsonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * TTS 文件与缓存管理实现类
 * 仅负责文本解析、音频生成、缓存与落盘，不直接操作播放队列。
 */
public class TtsFileHandler implements ITtsFileHandler {

    private static final String TAG = "TtsFileHandler";
    /**
     * Only the file name gets this suffix; the bytes the provider returns are written to disk
     * unchanged.
     */
    private static final String FILE_EXTENSION = ".mp3";
    /**
     * Window size of one caching round. One task generates these indexes one at a time; start 5
     * covers 5, 6 and 7.
     */
    private static final int CACHE_WINDOW_SIZE = 3; // 每轮最多从起始位置向后缓存 3 段文本
    /**
     * Measured from lastCacheProgressAtMs, which is stamped only between items, so a new request
     * that arrives more than 12 s into one long generation also takes the restart path in
     * startCachingAudio.
     */
    private static final long CACHE_STALL_TIMEOUT_MS = 12_000L; // 超过该时长无缓存进度则判定任务阻塞
    /**
     * Upper bound for waiting on one provider future; when it expires, the TimeoutException branch
     * in generateAndSaveAudio reports a load failure.
     */
    private static final long AUDIO_GENERATION_TIMEOUT_SECONDS = 180L; // 单段音频生成超时时间

    /**
     * May be null; loadSuccess and loadFail check it before every callback.
     */
    private final IAudioLoadListener audioLoadListener;
    /**
     * Stays null until reset runs, so getVoices returns an empty list and generateAndSaveAudio
     * fails each item until then.
     */
    private ITtsAudioProvider audioProvider;
    private Context context;
    /**
     * Shared by the asynchronous file deletions in removeFile and by the caching task.
     */
    private ExecutorService executorService = Executors.newCachedThreadPool();

    // 当前加载的文件路径相关
    private String textsFilePath;
    /**
     * Kept with a trailing separator by reset, so getAudioFilePath can join it to a file name by
     * plain concatenation.
     */
    private String cacheDir;
    /**
     * Replaced as a whole by loadUtterancesFromFile, and read and written under utteranceLock
     * everywhere else.
     */
    private List<Utterance> utterances = new ArrayList<>();

    // data lock
    private final Object utteranceLock = new Object();
    /**
     * Guards isStopCaching, isProcessing and cacheTaskFuture together, so a stop request and the
     * future it cancels are seen as one change.
     */
    private final Object cachingLock = new Object();

    // 已经加载好的 audioUrl（key：utterances 的 index）
    private final ConcurrentHashMap<String, String> loadedIndexFilePath = new ConcurrentHashMap<>();

    // 内部状态控制
    private volatile boolean isProcessing = false;
    /**
     * Checked by the loop before each index; reset, dispose and the stall path set it, and
     * startCachingAudio clears it.
     */
    private volatile boolean isStopCaching = false;
    /**
     * Written by each startCachingAudio call and re-read by the running loop on every iteration,
     * which lets a running task jump to a new position.
     */
    private volatile int currentStartIndex = 0;
    /**
     * The compareAndSet in startCachingAudio lets only the caller that flips it submit a task;
     * runCachingTask clears it in its finally block.
     */
    private final AtomicBoolean isCacheTaskRunning = new AtomicBoolean(false);
    /**
     * Set by every start request and cleared at the start of each round, so a request that arrives
     * during a round triggers one more round.
     */
    private final AtomicBoolean hasPendingCacheRequest = new AtomicBoolean(false);
    /**
     * Stamped when a task is submitted and after each loop step. startCachingAudio compares it with
     * CACHE_STALL_TIMEOUT_MS when a task is already running.
     */
    private volatile long lastCacheProgressAtMs = 0L;
    /**
     * Kept so that reset, dispose and the stall path can cancel the task with interruption.
     */
    private volatile Future<?> cacheTaskFuture;

    /**
     * Creates no provider and sets no cache directory; reset has to follow before audio can be
     * generated.
     */
    public TtsFileHandler(Context context, IAudioLoadListener audioLoadListener) {
        this.context = context;
        this.audioLoadListener = audioLoadListener;
    }

    /**
     * 初始化文件处理器并设置缓存目录。
     */
    @Override
    public void reset(String engineName, String cacheDir, TtsEngineOptions engineOptions) {
        // For example, a cacheDir of "cache/tts" is stored as "cache/tts/".
        this.cacheDir = cacheDir;

        if (cacheDir != null && !cacheDir.isEmpty() && !cacheDir.endsWith(File.separator)) {
            this.cacheDir = cacheDir + File.separator;
        }
        // 初始化 AudioProvider
        if (audioProvider == null) {
            // The provider is created only on the first reset; later resets keep it and ignore
            // their engineOptions, so new options have to go through resetProviderOptions.
            audioProvider = new EdgeTtsAudioProvider(context, engineOptions);
        }
    }

    /**
     * Forwards new options to the existing provider; before the first reset there is nothing to
     * update, and the call only logs a warning.
     */
    @Override
    public void resetProviderOptions(String engineName, TtsEngineOptions engineOptions) {
        if (audioProvider != null) {
            audioProvider.resetProviderOptions(engineOptions);
        } else {
            Log.w(TAG, "Cannot reset provider options: audioProvider");
        }
    }

    /**
     * 根据 textId 获取对应的 Utterance 对象
     * @param textId 文本ID
     * @return Utterance 对象，可能为 null
     */
    @Override
    public Utterance getUtterance(String textsFilePath, String textId) {
        // An empty path returns null before any cached state is touched or reloaded.
        if (textsFilePath == null || textsFilePath.isEmpty()) {
            Log.w(TAG, "getUtterance: textsFilePath is null or empty");
            return null;
        }
        // 检查文件路径是否变化，如果变化则清除旧缓存
        ensureTextsFilePath(textsFilePath);

        // Searches linearly and writes the found position into the shared object's index field,
        // which callers then pass to startCachingAudio.
        synchronized (utteranceLock) {
            if (utterances.isEmpty()) {
                Log.w(TAG, "getUtterance: utterances list is empty");
                return null;
            }
            Utterance matchedUtterance = null;
            for (int i = 0; i < utterances.size(); i++) {
                Utterance item = utterances.get(i);
                if (item != null && Objects.equals(item.textId, textId)) {
                    item.index = i;
                    matchedUtterance = item;
                    break;
                }
            }
            // An unknown textId falls back to the first utterance, so a missing id starts playback
            // at index 0 instead of returning null.
            if (matchedUtterance == null) {
                matchedUtterance = utterances.get(0);
                if (matchedUtterance != null) {
                    matchedUtterance.index = 0;
                }
            }
            return matchedUtterance;
        }
    }

    /**
     * Returns null for an empty list or an index outside 0 to size-1, and otherwise the shared
     * object with its index field set, for example index 2 of a 5-item list.
     */
    @Override
    public Utterance getUtteranceByIndex(long index) {
        synchronized (utteranceLock) {
            if (utterances.isEmpty()) {
                Log.w(TAG, "getUtteranceByIndex: utterances list is empty");
                return null;
            }
            Utterance matchedUtterance = null;
            if (index < 0) {
                return null;
            } else if (index >= utterances.size()) {
                return null;
            } else if (index < utterances.size()) {
                matchedUtterance = utterances.get((int) index);
                if (matchedUtterance != null) {
                    matchedUtterance.index = index;
                }
            }
            return matchedUtterance;
        }
    }

    /**
     * 获取可用的 TTS 语音列表
     * @return 语音列表
     */
    @Override
    public List<TtsVoice> getVoices() {
        // Without a provider there are no voices, and callers get an immutable empty list.
        if (audioProvider != null) {
            return audioProvider.getVoices();
        }
        Log.w(TAG, "getVoices: audioProvider is null");
        return Collections.emptyList();
    }

    /**
     * 删除指定的文件
     * @param filePath 文件路径
     */
    @Override
    public void removeFile(String filePath) {
        // The deletion runs on the executor, so the method returns before the file is gone and
        // reports the result only in the log.
        if (filePath == null || filePath.isEmpty()) {
            Log.w(TAG, "removeFile: filePath is null or empty");
            return;
        }
        executorService.execute(() -> {
            try {
                File file = new File(filePath);
                if (file.exists()) {
                    if (file.delete()) {
                        Log.d(TAG, "File deleted: " + filePath);
                    } else {
                        Log.w(TAG, "Failed to delete file: " + filePath);
                    }
                } else {
                    Log.d(TAG, "File does not exist: " + filePath);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error removing file: " + filePath, e);
            }
        });
    }

    /**
     * 重置文本音频缓存，删除所有已生成的音频文件
     */
    @Override
    public void resetTextAudios() {
        // The stop flag and the current future are taken under cachingLock, and the cancel happens
        // outside it; the task's own finally clears isCacheTaskRunning.
        Future<?> taskToCancel;
        synchronized (cachingLock) {
            isStopCaching = true;
            isProcessing = false;
            hasPendingCacheRequest.set(false);
            taskToCancel = cacheTaskFuture;
            cacheTaskFuture = null;
        }
        if (taskToCancel != null) {
            // Cancelling with interruption can break a blocked future.get in generateAndSaveAudio,
            // which then ends in the generic catch and a loadFail callback.
            taskToCancel.cancel(true);
        }
        // With no recorded files there is nothing to delete, and the audioUrl values already
        // written into utterances are left as they are.
        if (loadedIndexFilePath.isEmpty()) {
            return;
        }

        try {
            int deletedCount = 0;
            // Deletes only files recorded in the map; any other file under the cache directory
            // stays on disk and can later be picked up by the existence check in
            // generateAndSaveAudio.
            for (Map.Entry<String, String> entry : loadedIndexFilePath.entrySet()) {
                String audioUrl = entry.getValue();
                if (audioUrl != null) {
                    File audioFile = new File(audioUrl);
                    if (audioFile.exists() && audioFile.delete()) {
                        deletedCount++;
                    }
                }
            }
            loadedIndexFilePath.clear();
            Log.d(TAG, "resetTextAudios: deleted " + deletedCount + " audio files");
        } catch (Exception e) {
            Log.e(TAG, "Error resetting text audios", e);
        }
    }

    /**
     * 清理资源，停止缓存任务
     */
    @Override
    public void dispose() {
        // Uses the same stop sequence as resetTextAudios, then clears the cached audio files and
        // the utterance list, so the handler ends empty but can be loaded again through
        // getUtterance.
        Log.d(TAG, "dispose: starting cleanup");
        Future<?> taskToCancel;
        synchronized (cachingLock) {
            isStopCaching = true;
            isProcessing = false;
            hasPendingCacheRequest.set(false);
            taskToCancel = cacheTaskFuture;
            cacheTaskFuture = null;
        }
        if (taskToCancel != null) {
            taskToCancel.cancel(true);
        }
        // 清理缓存音频
        clearCacheAudio();
        // 清理 utterances
        synchronized (utteranceLock) {
            utterances.clear();
        }
        // 清理已加载的文件路径
        loadedIndexFilePath.clear();
        Log.d(TAG, "dispose: cleanup completed");
    }

    /**
     * Does nothing when the same path is already loaded; otherwise it deletes the previous texts
     * file, drops all cached audio and reloads the list. A repeated path with an empty list is
     * reloaded without deleting anything.
     */
    private void ensureTextsFilePath(String textsFilePath) {
        if (textsFilePath == null || textsFilePath.isEmpty()) {
            Log.w(TAG, "ensureTextsFilePath: textsFilePath is null or empty");
            return;
        }
        if (Objects.equals(textsFilePath, this.textsFilePath) && !utterances.isEmpty()) {
            return;
        }
        // The previous texts file is removed from disk, so the handler treats each texts file it
        // receives as its own.
        if (this.textsFilePath != null && !Objects.equals(textsFilePath, this.textsFilePath)) {
            Log.d(TAG, "Texts file path changed from " + this.textsFilePath + " to " + textsFilePath);
            File oldFile = new File(this.textsFilePath);
            if (oldFile.exists() && oldFile.isFile()) {
                if (oldFile.delete()) {
                    Log.d(TAG, "Deleted old texts file: " + this.textsFilePath);
                }
            }
        }
        this.textsFilePath = textsFilePath;
        // Must come before the reload, because the loaded-file map is keyed by index and its
        // entries would otherwise point at positions in the new list.
        clearCacheAudio();
        loadUtterancesFromFile(textsFilePath);
    }

    /**
     * Empties the list first, so getUtterance and startCachingAudio find nothing while
     * resetTextAudios stops the task and deletes files.
     */
    private void clearCacheAudio() {
        synchronized (utteranceLock) {
            utterances.clear();
        }
        resetTextAudios();
    }

    /**
     * 从 JSON 文件加载 Utterance 列表
     */
    private void loadUtterancesFromFile(String textsFilePath) {
        // On any failure the list stays empty, because the caller has already cleared it, and
        // later lookups return null.
        File file = new File(textsFilePath);
        if (!file.exists() || !file.isFile()) {
            Log.e(TAG, "JSON file does not exist or is not a file: " + textsFilePath);
            return;
        }

        try (FileInputStream fis = new FileInputStream(file)) {
            long fileSize = file.length();
            if (fileSize <= 0) {
                Log.w(TAG, "JSON file is empty: " + textsFilePath);
                return;
            }
            if (fileSize > Integer.MAX_VALUE) {
                Log.e(TAG, "JSON file is too large: " + fileSize);
                return;
            }
            // The whole file is read with one read call, and decoding uses the count actually
            // read, which can be shorter than the file size.
            byte[] buffer = new byte[(int) fileSize];
            int bytesRead = fis.read(buffer);
            if (bytesRead != fileSize) {
                Log.w(TAG, "Expected to read " + fileSize + " bytes, but read " + bytesRead);
            }
            String json = new String(buffer, 0, bytesRead, StandardCharsets.UTF_8);
            if (json == null || json.isEmpty()) {
                Log.w(TAG, "JSON string is empty after reading file");
                return;
            }
            // The TypeToken keeps the generic element type so the JSON array is built as Utterance
            // objects.
            Type listType = new TypeToken<List<Utterance>>() {}.getType();
            List<Utterance> loadedUtterances = GsonUtils.fromJson(json, listType);
            if (loadedUtterances == null || loadedUtterances.isEmpty()) {
                Log.w(TAG, "No utterances loaded from file: " + textsFilePath);
                return;
            }
            synchronized (utteranceLock) {
                // The reference is swapped under the lock, and the last entry is flagged isLast so
                // consumers can tell where the text ends.
                this.utterances = Collections.synchronizedList(loadedUtterances);
                Utterance lastUtterance = utterances.get(utterances.size() - 1);
                if (lastUtterance != null) {
                    lastUtterance.isLast = true;
                }
            }
            Log.d(TAG, "Loaded " + loadedUtterances.size() + " utterances from file: " + textsFilePath);
        } catch (IOException e) {
            Log.e(TAG, "IO error loading utterances from file: " + textsFilePath, e);
        } catch (Exception e) {
            Log.e(TAG, "Error loading utterances from file: " + textsFilePath, e);
        }
    }

    /**
     * 启动缓存任务，每轮最多从起始位置向后缓存 CACHE_WINDOW_SIZE 段文本
     */
    @Override
    public void startCachingAudio(long startIndex) {
        // Checks the list and the index under utteranceLock, then either submits a new caching
        // task, redirects the running one, or replaces it when it looks stalled.
        int utterancesSize;
        synchronized (utteranceLock) {
            // 防止重复解析文本，先判断当前 utterances 是否为空；
            if (utterances.isEmpty()) {
                return;
            }
            utterancesSize = utterances.size();
            // For example, with 4 utterances only start indexes 0 to 3 are accepted.
            if (startIndex < 0 || startIndex >= utterancesSize) {
                Log.w(TAG, "startCachingAudio: invalid index " + startIndex + ", utterances size: " + utterancesSize);
                return;
            }
        }

        // 如果所有音频都已加载，直接返回
        if (loadedIndexFilePath.size() >= utterancesSize) {
            // The check compares counts only: the number of cached indexes against the list size,
            // without looking at which indexes are cached.
            Log.d(TAG, "startCachingAudio: all audio files already loaded");
            return;
        }

        // 开始进入异步解析；
        currentStartIndex = (int) startIndex;
        // Set before the compareAndSet so that a task already running sees the new request when
        // its round ends.
        hasPendingCacheRequest.set(true);
        synchronized (cachingLock) {
            isStopCaching = false;
        }
        // Losing the compareAndSet means a task is active; that task reads currentStartIndex on
        // its next iteration unless it is judged stalled.
        if (!isCacheTaskRunning.compareAndSet(false, true)) {
            // For example, progress stamped 15,000 ms ago exceeds 12,000 and restarts the task,
            // while 5,000 ms ago simply reuses it.
            long stalledMs = System.currentTimeMillis() - lastCacheProgressAtMs;
            if (stalledMs > CACHE_STALL_TIMEOUT_MS) {
                Log.w(TAG, "startCachingAudio: detect stalled cache task, stallMs=" + stalledMs + ", restart from index=" + currentStartIndex);
                // 卡住的任务立即取消，避免继续占用线程池。
                Future<?> oldTask = cacheTaskFuture;
                // The old task reads isStopCaching before each index and stops there, and the
                // cancel interrupts any wait it is blocked in.
                synchronized (cachingLock) {
                    // 标记旧任务停止，下一轮由当前请求接管。
                    isStopCaching = true;
                    isProcessing = false;
                    cacheTaskFuture = null;
                }
                if (oldTask != null) {
                    oldTask.cancel(true);
                }
                // 重置运行标记，让新任务能够直接启动
                isCacheTaskRunning.set(false);
                synchronized (cachingLock) {
                    isStopCaching = false;
                }
                // 重新启动任务，避免上一个任务被卡住导致无法缓存音频。
                lastCacheProgressAtMs = System.currentTimeMillis();
                cacheTaskFuture = executorService.submit(this::runCachingTask);
                isCacheTaskRunning.set(true);
                return;
            }
            // Only the start index changes here; the running loop moves its window on its next
            // iteration.
            Log.d(TAG, "startCachingAudio: reuse running cache task, update start index to " + startIndex);
            return;
        }
        Log.d(TAG, "startCachingAudio: create cache task, start index " + startIndex);
        // Stamped before the submit so stall time is counted from task creation, not from an old
        // task's last step.
        lastCacheProgressAtMs = System.currentTimeMillis();
        cacheTaskFuture = executorService.submit(this::runCachingTask);
    }

    /**
     * Runs caching rounds until stopped or until no new request has arrived, then releases the
     * running flag and, if needed, starts itself again.
     */
    private void runCachingTask() {
        try {
            while (true) {
                synchronized (cachingLock) {
                    if (isStopCaching) {
                        return;
                    }
                    isProcessing = true;
                }
                // Cleared before the round, so only requests that arrive during this round count
                // as pending afterwards.
                hasPendingCacheRequest.set(false);
                runCachingLoop();
                // Another round runs only when caching was not stopped, a new request came in, and
                // fewer indexes are cached than there are utterances.
                if (!isStopCaching && hasPendingCacheRequest.get() && hasRemainingCacheAudio()) {
                    Log.d(TAG, "runCachingTask: pending request detected, continue next round");
                    continue;
                }
                break;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in runCachingTask", e);
        } finally {
            // Always runs, including after a cancel or an exception, so a future start request can
            // win the compareAndSet.
            synchronized (cachingLock) {
                isProcessing = false;
                cacheTaskFuture = null;
            }
            isCacheTaskRunning.set(false);
            Log.d(TAG, "runCachingTask: stopped");
            // A request that arrived between the last check and the flag reset found the flag
            // still set and returned, so it is served here.
            if (!isStopCaching && hasPendingCacheRequest.get() && hasRemainingCacheAudio()) {
                Log.d(TAG, "runCachingTask: restart for pending request");
                startCachingAudio(currentStartIndex);
            }
        }
    }

    /**
     * Processes indexes from currentStartIndex up to CACHE_WINDOW_SIZE steps ahead, one after
     * another on the task thread, and writes results back into the shared list.
     */
    private void runCachingLoop() {
        int startIndex = currentStartIndex;
        int endIndex = startIndex + CACHE_WINDOW_SIZE;
        Log.d(TAG, "runCachingLoop startIndex=" + startIndex + ", maxCacheIndex=" + endIndex);
        int cacheIndex = startIndex;
        // Each round covers at most CACHE_WINDOW_SIZE indexes from the start index, one after
        // another. If currentStartIndex moves during the round, the window restarts there. For
        // example, start 4 caches 4, 5 and 6, but a move to 10 while 5 is generating continues
        // with 10, 11 and 12.
        while (!isStopCaching) {
            // 动态调整 startIndex - 允许用户在缓存过程中移动点
            if (startIndex != currentStartIndex) {
                cacheIndex = currentStartIndex;
                endIndex = cacheIndex + CACHE_WINDOW_SIZE;
                startIndex = cacheIndex;
            }
            Log.d(TAG, "startCachingAudio：isProcessing - cacheIndex：" + cacheIndex);
            final Utterance utterance;
            synchronized (utteranceLock) {
                int size = utterances.size();
                // The round ends at the end of the list, so a start of 8 in a 10-item list covers
                // only 8 and 9.
                if (cacheIndex < 0 || cacheIndex >= size) {
                    break;
                }
                if (cacheIndex >= endIndex) {
                    break;
                }
                Utterance original = utterances.get(cacheIndex);
                // Null entries are skipped but still use up a slot of the window.
                if (original == null) {
                    cacheIndex++;
                    continue;
                }
                // Generation fields are set on a copy so the shared entry changes only after a
                // valid file exists, and the list lock is not held during the slow provider call.
                utterance = original.deepCopy();
                // Null when textId is empty or cacheDir is not set; such an index is skipped and
                // never recorded.
                utterance.audioUrl = getAudioFilePath(original.textId);
            }
            if (utterance.audioUrl == null) {
                Log.w(TAG, "startCachingAudio: audioUrl is null for textId: " + utterance.textId);
                cacheIndex++;
                continue;
            }
            String audioUrl = utterance.audioUrl;
            String cacheKey = String.valueOf(cacheIndex);
            File audioFile = new File(audioUrl);
            // For example, map entry "5" whose file was deleted from disk still counts as needing
            // generation.
            boolean needsGeneration = loadedIndexFilePath.get(cacheKey) == null || !audioFile.exists();
            Log.d(TAG, "runCachingLoop target index=" + cacheIndex +
                    ", textId=" + utterance.textId +
                    ", needsGeneration=" + needsGeneration +
                    ", fileExists=" + audioFile.exists() +
                    ", fileLength=" + (audioFile.exists() ? audioFile.length() : 0));
            // Indexes with empty text go to the else branch, where they are recorded only if a
            // file already exists for them.
            if (needsGeneration && utterance.text != null && !utterance.text.isEmpty()) {
                utterance.index = cacheIndex;
                utterance.audioUrl = null; // 先置空，仅在生成并保存成功后才会被重新赋值
                // When the file already exists, this only records the map entry and returns
                // without a listener callback or chunks.
                generateAndSaveAudio(utterance, audioUrl);
                File generatedFile = new File(audioUrl);
                // Only a non-empty file on disk counts as a result; otherwise the shared entry
                // keeps its old values.
                if (utterance.audioUrl == null || !generatedFile.exists() || generatedFile.length() <= 0) {
                    Log.w(TAG, "startCachingAudio: generated audio invalid, skip write back, cacheIndex=" + cacheIndex +
                            ", textId=" + utterance.textId +
                            ", audioUrl=" + audioUrl +
                            ", exists=" + generatedFile.exists() +
                            ", length=" + (generatedFile.exists() ? generatedFile.length() : 0));
                } else {
                    synchronized (utteranceLock) {
                        // The list may have been cleared or replaced during generation, so the
                        // index is checked against its current size.
                        if (cacheIndex < utterances.size()) {
                            Utterance target = utterances.get(cacheIndex);
                            if (target != null) {
                                target.audioUrl = audioUrl;
                                target.chunks = utterance.chunks;
                            }
                        }
                    }
                }
            } else {
                // Reached when the index is already recorded and its file exists, or when the text
                // is empty.
                File existAudioFile = new File(audioUrl);
                if (existAudioFile.exists()) {
                    synchronized (utteranceLock) {
                        if (cacheIndex < utterances.size()) {
                            Utterance target = utterances.get(cacheIndex);
                            if (target != null) {
                                target.audioUrl = audioUrl;
                            }
                        }
                    }
                    loadedIndexFilePath.put(String.valueOf(cacheIndex), audioUrl);
                    Log.d(TAG, "runCachingLoop reuse cached file index=" + cacheIndex +
                            ", textId=" + utterance.textId +
                            ", audioUrl=" + audioUrl);
                }
            }
            // Stamped only after an index is handled; skipped null entries and null paths do not
            // refresh it.
            lastCacheProgressAtMs = System.currentTimeMillis();
            Log.d(TAG, "runCachingLoop progress index=" + cacheIndex +
                    ", textId=" + utterance.textId +
                    ", loadedSize=" + loadedIndexFilePath.size());
            cacheIndex++;
        }
        Log.d(TAG, "runCachingLoop exit startIndex=" + startIndex +
                ", currentStartIndex=" + currentStartIndex +
                ", isStopCaching=" + isStopCaching +
                ", loadedSize=" + loadedIndexFilePath.size());
    }

    /**
     * Compares counts only, like the check at the start of startCachingAudio.
     */
    private boolean hasRemainingCacheAudio() {
        synchronized (utteranceLock) {
            return !utterances.isEmpty() && loadedIndexFilePath.size() < utterances.size();
        }
    }

    /**
     * 解析并保存音频
     */
    private void generateAndSaveAudio(Utterance utterance, String audioUrl) {
        // Success and every failure path report through loadSuccess or loadFail, except a reused
        // file, which updates only the map.
        if (utterance == null || audioUrl == null || audioUrl.isEmpty()) {
            Log.e(TAG, "generateAndSaveAudio: utterance or audioUrl is null");
            return;
        }
        long startAt = System.currentTimeMillis();
        Log.d(TAG, "generateAndSaveAudio start textId=" + utterance.textId + ", index=" + utterance.index + ", audioUrl=" + audioUrl);
        if (audioProvider == null) {
            Log.e(TAG, "AudioProvider is null");
            loadFail(utterance, "AudioProvider is null");
            return;
        }
        try {
            // 文件已存在则直接复用
            File audioFile = new File(audioUrl);
            // Reusing an existing file records it under the utterance's index so that counting in
            // hasRemainingCacheAudio and startCachingAudio sees it.
            if (audioFile.exists()) {
                Log.d(TAG, "Audio file already exists for textId: " + utterance.textId);
                utterance.audioUrl = audioUrl;
                // 补偿缓存索引：避免复用磁盘音频后“文件存在但索引缺失”。
                loadedIndexFilePath.put(String.valueOf(utterance.index), utterance.audioUrl);
                return;
            }
            // 生成音频
            if (utterance.text == null || utterance.text.isEmpty()) {
                String errorMsg = "Utterance text is null or empty for textId: " + utterance.textId;
                Log.w(TAG, errorMsg);
                loadFail(utterance, errorMsg);
                return;
            }
            // The provider is asynchronous, but this thread blocks on the result, so each index in
            // the window is handled one after another.
            CompletableFuture<TtsAudioResult> future = audioProvider.getAudio(utterance.text);
            if (future == null) {
                Log.e(TAG, "AudioProvider.getAudio returned null");
                loadFail(utterance, "AudioProvider.getAudio returned null");
                return;
            }
            // 等待音频生成完成
            TtsAudioResult result = future.get(AUDIO_GENERATION_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            // Counts as a failure when there is no result, it is not marked successful, or the
            // audio is empty.
            if (result == null || !result.success || result.audio == null || result.audio.length == 0) {
                String errorMsg = "Failed to generate audio for textId: " + utterance.textId;
                if (result != null) {
                    errorMsg += ", success: " + result.success;
                }
                utterance.audioUrl = null;
                utterance.chunks = null;
                loadFail(utterance, errorMsg);
                Log.e(TAG, errorMsg);
                return;
            }
            boolean isSaved = saveAudioFile(audioUrl, result.audio);
            if (!isSaved) {
                String errorMsg = "Failed to save audio file for textId: " + utterance.textId;
                utterance.audioUrl = null;
                utterance.chunks = null;
                loadFail(utterance, errorMsg);
                return; // 保存失败，不算加载成功
            }
            // The fields are set on the copy first; loadSuccess then records the map entry and
            // copies the path and chunks into the shared list.
            utterance.audioUrl = audioUrl;
            utterance.chunks = result.chunks;
            loadSuccess(utterance);
            Log.d(TAG, "Audio cached successfully for textId: " + utterance.textId + ", size: " + result.audio.length);
            Log.d(TAG, "generateAndSaveAudio success textId=" + utterance.textId + ", index=" + utterance.index + ", elapsedMs=" + (System.currentTimeMillis() - startAt));
        } catch (TimeoutException e) {
            String errorMsg = "Timeout generating audio for textId: " + utterance.textId;
            Log.e(TAG, errorMsg, e);
            Log.w(TAG, "generateAndSaveAudio timeout elapsedMs=" + (System.currentTimeMillis() - startAt) + ", textId=" + utterance.textId + ", index=" + utterance.index);
            utterance.audioUrl = null;
            loadFail(utterance, errorMsg);
        } catch (Exception e) {
            // Some exceptions carry no message, and the listener then gets "Unknown error".
            String errorMsg = e.getMessage() != null ? e.getMessage() : "Unknown error";
            Log.e(TAG, "Error generating audio for textId: " + utterance.textId, e);
            Log.w(TAG, "generateAndSaveAudio error elapsedMs=" + (System.currentTimeMillis() - startAt) + ", textId=" + utterance.textId + ", index=" + utterance.index);
            utterance.audioUrl = null;
            loadFail(utterance, errorMsg);
        }
    }

    /**
     * 保存音频文件到指定路径
     */
    private boolean saveAudioFile(String filePath, byte[] audioData) {
        // Returns true only when a non-empty file exists at the path after writing; each failure
        // is logged and returns false.
        if (filePath == null || filePath.isEmpty()) {
            Log.e(TAG, "saveAudioFile: filePath is null or empty");
            return false;
        }
        if (audioData == null || audioData.length == 0) {
            Log.e(TAG, "saveAudioFile: audioData is null or empty");
            return false;
        }
        try {
            File file = new File(filePath);
            File parentDir = file.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                boolean created = parentDir.mkdirs();
                // mkdirs can return false when another thread created the directory first, so the
                // directory's existence is checked again.
                if (!created && !parentDir.exists()) {
                    Log.e(TAG, "Failed to create parent directory: " + parentDir.getAbsolutePath());
                    return false;
                }
            }
            // Any existing file at the path is overwritten.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(audioData);
                fos.flush();
            }
            // Checked after the stream is closed, so the length reflects the bytes written.
            if (!file.exists() || file.length() <= 0) {
                Log.e(TAG, "Audio file was not created or is empty: " + filePath);
                return false;
            }
            Log.d(TAG, "Audio file saved successfully: " + filePath + ", size: " + file.length());
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Error saving audio file: " + filePath, e);
            return false;
        } catch (Exception e) {
            Log.e(TAG, "Unexpected error saving audio file: " + filePath, e);
            return false;
        }
    }

    /**
     * 根据 textId 获取音频文件路径
     */
    private String getAudioFilePath(String textId) {
        // Lowercases with the default locale and replaces every character outside a-z, 0-9,
        // underscore and hyphen; "Para-01.A" becomes "para-01_a.mp3", and distinct ids such as
        // "a.b" and "a b" map to the same file name.
        if (textId == null || textId.isEmpty()) {
            return null;
        }
        if (cacheDir == null || cacheDir.isEmpty()) {
            Log.w(TAG, "getAudioFilePath: cacheDir is null or empty");
            return null;
        }
        // 生成文件名：将 textId 转为小写并替换无效字符
        String fileName = textId.toLowerCase().replaceAll("[^a-z0-9_-]", "_");
        return cacheDir + fileName + FILE_EXTENSION;
    }

    /**
     * 通知监听器音频加载成功
     */
    private void loadSuccess(Utterance utterance) {
        // Records the index only when a path is set, and copies the path and chunks into the
        // shared list, guarded by a bounds check on its current size.
        if (utterance == null) {
            Log.w(TAG, "loadSuccess: utterance is null");
            return;
        }
        if (utterance.audioUrl != null) {
            loadedIndexFilePath.put(String.valueOf(utterance.index), utterance.audioUrl);
            Log.d(TAG, "loadSuccess textId=" + utterance.textId + ", index=" + utterance.index + ", audioUrl=" + utterance.audioUrl + ", loadedSize=" + loadedIndexFilePath.size());
            synchronized (utteranceLock) {
                int index = (int) utterance.index;
                if (index >= 0 && index < utterances.size()) {
                    Utterance target = utterances.get(index);
                    if (target != null) {
                        target.audioUrl = utterance.audioUrl;
                        target.chunks = utterance.chunks;
                    }
                }
            }
        }
        // Listener exceptions are caught and logged so the caching loop keeps going.
        if (audioLoadListener != null) {
            try {
                audioLoadListener.onAudioLoadedSuccess(utterance);
            } catch (Exception e) {
                Log.e(TAG, "Error in audioLoadListener.onAudioLoadedSuccess", e);
            }
        }
    }

    /**
     * 通知监听器音频加载失败
     */
    private void loadFail(Utterance utterance, String errorMsg) {
        // Changes neither the map nor the list, so the index stays uncached and a later round
        // tries it again.
        if (utterance == null) {
            Log.w(TAG, "loadFail: utterance is null");
            return;
        }
        Log.w(TAG, "loadFail textId=" + utterance.textId + ", index=" + utterance.index + ", errorMsg=" + (errorMsg != null ? errorMsg : "Unknown error"));
        if (audioLoadListener != null) {
            try {
                audioLoadListener.onAudioLoadedFail(utterance, errorMsg != null ? errorMsg : "Unknown error");
            } catch (Exception e) {
                Log.e(TAG, "Error in audioLoadListener.onAudioLoadedFail", e);
            }
        }
    }
}
