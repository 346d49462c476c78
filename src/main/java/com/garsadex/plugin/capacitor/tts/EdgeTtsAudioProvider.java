/*
 * Turns text into MP3 audio plus word and sentence timing by talking to a remote speech service
 * over one shared WebSocket. getAudio escapes the text, picks a voice (falling back to the list
 * fetched by getVoices), wraps it in SSML, waits through awaitConnected for a socket, registers
 * per-request entries in three maps keyed by a request id, sends the SSML and blocks on a future.
 * The socket listener fills those maps: binary frames append audio, audio.metadata text frames add
 * timing chunks, and turn.end completes the future. Connection state (the socket, the in-flight
 * connect future and an epoch counter) is guarded by connectMonitor, and dispose permanently stops
 * the provider and fails every pending request.
 */
package com.garsadex.plugin.capacitor.tts;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.garsadex.plugin.capacitor.tts.entity.TtsAudioResult;
import com.garsadex.plugin.capacitor.tts.entity.TtsChunk;
import com.garsadex.plugin.capacitor.tts.entity.TtsEngineOptions;
import com.garsadex.plugin.capacitor.tts.entity.TtsVoice;
import com.garsadex.plugin.capacitor.tts.entity.VoiceSettings;
import com.garsadex.plugin.capacitor.utils.GsonUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/**
 * Edge TTS 音频提供者 - Java 版本
 * 使用 WebSocket 连接微软 Edge TTS 服务获取语音合成音频
 *
 * <p>
 * 核心特性：
 * <ul>
 * <li>Sec-MS-GEC Token 生成（防重放攻击）</li>
 * <li>WebSocket 连接管理（连接复用）</li>
 * <li>重试机制（最多 2 次，指数退避）</li>
 * <li>超时控制（连接 90s，单次请求 60s）</li>
 * <li>SSML 构建与转义</li>
 * <li>边界数据解析（WordBoundary/SentenceBoundary）</li>
 * <li>音频流提取（二进制消息解析）</li>
 * </ul>
 *
 * <p>
 * 架构说明：
 * <ul>
 * <li>责任：仅负责音频合成，不涉及播放逻辑</li>
 * <li>返回值：CompletableFuture<TtsAudioResult>（包含音频数据 +
 * 时间轴边界）</li>
 * <li>连接管理：WebSocket 连接复用，等待连接完成</li>
 * <li>线程安全：使用 synchronized 和并发集合保证线程安全</li>
 * </ul>
 */
public class EdgeTtsAudioProvider implements ITtsAudioProvider {
    private static final String TAG = "EdgeTtsAudioProvider";

    // ==================== 常量定义 ====================
    private static final String TRUSTED_CLIENT_TOKEN = "YOUR_TRUSTED_CLIENT_TOKEN";
    /**
     * The service's address, read when a request is built; the system property
     * "garsadex.edgetts.url" points both addresses elsewhere (http:// gives ws:// for the socket).
     */
    private static final String SERVICE_URL_PROPERTY = "garsadex.edgetts.url";
    private static final String DEFAULT_SERVICE_URL = "https://speech.platform.bing.com";
    /**
     * Path and query appended to the service base; getVoices adds further parameters with &
     * because the query string already begins here.
     */
    private static final String VOICES_URL = "/consumer/speech/synthesize/readaloud/voices/list?trustedclienttoken="
            + TRUSTED_CLIENT_TOKEN;
    /**
     * The socket path; startConnectAsync changes the base's scheme to ws or wss and appends the
     * token parameters after this.
     */
    private static final String SYNTH_URL_PREFIX = "/consumer/speech/synthesize/readaloud/edge/v1?TrustedClientToken="
            + TRUSTED_CLIENT_TOKEN;
    /**
     * Sent as the User-Agent header on the WebSocket handshake unless the options supply a
     * non-empty edgeTtsUserAgent; the voice list request sets no User-Agent header of its own.
     */
    private static final String DEFAULT_USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/144.0.0.0 Safari/537.36 Edg/144.0.0.0";
    /**
     * Sent in both URLs as the Sec-MS-GEC-Version parameter, with "1-" placed before it.
     */
    private static final String CHROMIUM_FULL_VERSION = "143.0.3650.75";
    private static final String EDGE_TTS_ENGINE_NAME = "edge";

    // 时间转换常量
    private static final long WIN_EPOCH_OFFSET = 11644473600L; // Windows epoch 偏移量（秒）
    /**
     * generateSecMsGec divides this by 100, giving 10,000,000 units per second, so whole seconds
     * are scaled to 100-nanosecond ticks.
     */
    private static final long S_TO_NS = 1_000_000_000L; // 秒转纳秒

    // 默认语音
    private static final String DEFAULT_VOICE = "en-US-AvaMultilingualNeural";
    /**
     * The default voice and language are used when no voice is configured and no listed voice
     * matches the device locale; the language default also covers a configured voice whose
     * language is empty.
     */
    private static final String DEFAULT_LANG = "en-US";

    // 输出格式
    private static final String OUTPUT_FORMAT = "audio-24khz-48kbitrate-mono-mp3";

    // ==================== WebSocket 连接管理 ====================
    // 连接超时时间（秒）
    private static final long CONNECT_TIMEOUT_SEC = 90;

    /** 指数退避基础延迟（毫秒） */
    private static final long BASE_RETRY_DELAY_MS = 1000L;

    /**
     * 单次重试最大等待时间（毫秒）
     */
    private static final long MAX_RETRY_DELAY_MS = 4000L;

    /** 超时/连接类失败时最多重试次数（含首次共 {@value #MAX_RETRIES} 次尝试） */
    private static final int MAX_RETRIES = 2;

    // ==================== 核心状态 ====================
    private final Context context;
    private final OkHttpClient httpClient;
    /**
     * Read when getAudio picks a voice and when a new connection builds its User-Agent; replacing
     * it does not change an already open socket.
     */
    private TtsEngineOptions currentOptions;

    // WebSocket 连接（懒加载）· synchronized(connectMonitor)
    private final Object connectMonitor = new Object();

    /**
     * 与某次 {@link #startConnectAsync} 成功/失败 completes 绑定，避免旧回调误清掉新 Socket。
     */
    private long connectEpoch = 0L;

    /**
     * The socket requests are sent on. It is set only after speech.config has been sent on it, so
     * any SSML sent through sendRawSSMLRequest follows that configuration; it is nulled by a retry
     * reset, dispose, onClosed and onFailure.
     */
    private WebSocket webSocket;
    /**
     * Future shared by every caller waiting for the connect attempt in progress, so concurrent
     * getAudio calls open one socket rather than one each; it is dropped on completion, on a retry
     * reset or on dispose.
     */
    private CompletableFuture<Boolean> connectInFlight;
    /**
     * Set only by dispose and never cleared, so a disposed provider refuses all further work;
     * volatile so listener and worker threads read it without taking the lock.
     */
    private volatile boolean disposed = false;

    // 请求回调管理
    private final Map<String, CompletableFuture<AudioWithChunks>> audioCallbacks = new ConcurrentHashMap<>();
    /**
     * These maps and audioCallbacks share one key per request: getAudio creates all three entries
     * before sending, the listener fills streams and chunks, and turn.end, cleanupRequest or
     * rejectPendingRequests remove them. Concurrent maps are needed because the listener thread
     * and the waiting getAudio thread use them at the same time.
     */
    private final Map<String, ByteArrayOutputStream> streams = new ConcurrentHashMap<>();
    private final Map<String, List<TtsChunk>> chunks = new ConcurrentHashMap<>();

    // 缓存
    private List<TtsVoice> cachedVoices;

    /**
     * 构造函数
     *
     * @param context Android Context
     * @param options TTS 引擎配置
     */
    public EdgeTtsAudioProvider(Context context, TtsEngineOptions options) {
        this.context = context;
        // One client serves both the blocking voice-list request and the WebSocket. OkHttp sends a
        // ping every 30 seconds and fails the socket when no pong comes back, which reaches
        // onFailure and clears the shared socket; the 120-second connect and read timeouts are
        // OkHttp's own and separate from the 90-second wait in awaitConnected and the 60-second
        // wait per request.
        this.httpClient = new OkHttpClient.Builder()
                .pingInterval(30, TimeUnit.SECONDS)
                .connectTimeout(120, TimeUnit.SECONDS) // OkHttp HTTP 连接超时
                .readTimeout(120, TimeUnit.SECONDS) // OkHttp 读取超时
                .retryOnConnectionFailure(true)
                .build();

        this.currentOptions = options;
    }

    /**
     * 不论任何期物处于 pending，都通知失败（连接关闭、错误等）。
     */
    private void rejectPendingRequests(Throwable cause) {
        // Removing from a ConcurrentHashMap while iterating it is allowed, so each entry is
        // removed from all three maps as it is visited; a request whose future already completed
        // is only cleaned up. The failed future makes getAudio's get throw an ExecutionException
        // around this cause, which getAudio unwraps to decide whether to retry.
        for (Map.Entry<String, CompletableFuture<AudioWithChunks>> e : audioCallbacks.entrySet()) {
            String id = e.getKey();
            CompletableFuture<AudioWithChunks> f = e.getValue();
            audioCallbacks.remove(id);
            streams.remove(id);
            chunks.remove(id);
            if (!f.isDone()) {
                f.completeExceptionally(cause != null ? cause : new Exception("WebSocket connection closed"));
            }
        }
    }

    @Override
    public void resetProviderOptions(TtsEngineOptions options) {
        // Takes effect for the next getAudio call and the next connection; the current socket
        // keeps the User-Agent it was opened with.
        this.currentOptions = options;
    }

    // ==================== 公开方法 ====================

    /**
     * 获取语音合成音频（异步）
     *
     * @param content 待朗读文本
     * @return CompletableFuture<TtsAudioResult> 包含音频字节数据和边界数据
     *
     *         <p>
     *         执行流程：
     *         <ol>
     *         <li>等待 WebSocket 连接完成（复用或新建）</li>
     *         <li>构建 SSML 并发送 WebSocket 消息</li>
     *         <li>等待服务端返回音频流和边界数据</li>
     *         <li>返回合并后的音频字节数组和边界列表</li>
     *         </ol>
     *
     *         <p>
     *         异常处理：
     *         <ul>
     *         <li>连接失败：重试（最多 2 次，指数退避）</li>
     *         <li>请求失败：返回 TtsAudioResult(success=false,
     *         description=...)</li>
     *         </ul>
     */
    @Override
    public CompletableFuture<TtsAudioResult> getAudio(String content) {
        // Runs the whole request on the common pool and blocks that thread on the voice list, the
        // connection and the reply. Failures inside the retry loop are reported through
        // success=false and a description rather than an exceptional future.
        return CompletableFuture.supplyAsync(() -> {
            // & must be replaced first, otherwise the & of the inserted &lt; and &gt; would be
            // escaped again into &amp;lt;.
            String processedContent = content.replace("&", "&amp;")
                    .replace("<", "&lt;")
                    .replace(">", "&gt;");

            VoiceSettings settings = currentOptions != null && currentOptions.voiceSettings != null
                    ? currentOptions.voiceSettings
                    : new VoiceSettings();

            String targetVoice = settings.voiceName;
            String targetLang = settings.lang;

            // Only a missing or empty voice name triggers automatic choice. getVoices may hit the
            // network here; the first voice whose lang equals the device's language tag, ignoring
            // case, wins. For example, on a device tagged de-DE the first listed voice with lang
            // de-DE is chosen; if none matches or the list came back empty, the default voice and
            // language are used.
            if (targetVoice == null || targetVoice.isEmpty()) {
                List<TtsVoice> allVoices = getVoices();
                String currentLang = Locale.getDefault().toLanguageTag().replace("_", "-");
                TtsVoice match = null;
                for (TtsVoice v : allVoices) {
                    if (v.lang != null && v.lang.equalsIgnoreCase(currentLang)) {
                        match = v;
                        break;
                    }
                }
                targetVoice = match != null ? match.name : DEFAULT_VOICE;
                targetLang = match != null ? match.lang : DEFAULT_LANG;
            }

            // A configured voice with no language still gets the default language for the xml:lang
            // attribute.
            targetLang = targetLang != null && !targetLang.isEmpty() ? targetLang : DEFAULT_LANG;

            String ssmlRequest = getSSMLTemplate(processedContent, targetVoice, targetLang);

            // With MAX_RETRIES at 2 there are at most two attempts and only the first may retry,
            // so the only backoff that happens is a single 1000 ms wait.
            for (int retry = 0; retry < MAX_RETRIES; retry++) {
                try {
                    if (disposed) {
                        TtsAudioResult result = new TtsAudioResult();
                        result.success = false;
                        result.description = "Provider disposed";
                        return result;
                    }

                    // A failed connect wait is retried only while attempts remain; before that the
                    // connection is invalidated so the next attempt opens a fresh socket instead
                    // of rejoining the same in-flight future.
                    if (!awaitConnected()) {
                        TtsAudioResult result = new TtsAudioResult();
                        result.success = false;
                        result.description = "Failed to connect to WebSocket (timeout or handshake failed)";
                        boolean canRetry = retry < MAX_RETRIES - 1 && !disposed;
                        if (canRetry) {
                            invalidateConnectionForRetry();
                            sleepBeforeRetry(retry);
                            continue;
                        }

                        return result;
                    }

                    // All three entries are registered before sending because the listener drops
                    // audio frames whose request id has no stream and ignores turn.end without a
                    // callback; registering after the send could lose a fast reply.
                    CompletableFuture<AudioWithChunks> future = new CompletableFuture<>();
                    String requestId = getRequestId();
                    audioCallbacks.put(requestId, future);
                    streams.put(requestId, new ByteArrayOutputStream());
                    chunks.put(requestId, new ArrayList<>());

                    // A refused send becomes an IOException, which isRecoverableConnectionError
                    // accepts, so the first attempt retries on a new connection.
                    if (!sendRawSSMLRequest(ssmlRequest, requestId)) {
                        cleanupRequest(requestId);
                        throw new IOException("WebSocket not ready or send failed");
                    }

                    AudioWithChunks result;
                    try {
                        // Waits at most 60 seconds for turn.end. A timeout throws
                        // TimeoutException, and a socket that closes meanwhile makes get throw
                        // ExecutionException; both are retried once. The finally removes the map
                        // entries on every path, which changes nothing when turn.end already
                        // removed them.
                        result = future.get(60, TimeUnit.SECONDS);
                    } finally {
                        cleanupRequest(requestId);
                    }

                    TtsAudioResult ttsAudioResult = new TtsAudioResult();

                    // A turn that carried no audio bytes counts as a failure even though the
                    // future completed normally.
                    if (result == null || result.audio == null || result.audio.length <= 0) {
                        ttsAudioResult.success = false;
                        ttsAudioResult.description = "Unknown error";
                    } else {
                        ttsAudioResult.success = true;
                        ttsAudioResult.audio = result.audio;
                        ttsAudioResult.chunks = result.chunks;
                    }

                    return ttsAudioResult;
                } catch (Exception e) {
                    Log.e(TAG, "getAudio failed (attempt " + (retry + 1) + ")", e);
                    // Example: onClosed fails the future with "WebSocket connection closed"; get
                    // wraps it in ExecutionException, unwrapping yields the original exception,
                    // its message contains WebSocket, so it is recoverable. A "Provider disposed"
                    // failure matches none of the tests and is returned as the description.
                    Throwable unwrapped = unwrapExecutionException(e);
                    if (isRecoverableConnectionError(unwrapped)
                            && retry < MAX_RETRIES - 1
                            && !disposed) {
                        invalidateConnectionForRetry();
                        sleepBeforeRetry(retry);
                        continue;
                    }
                    TtsAudioResult failureResult = new TtsAudioResult();
                    failureResult.success = false;
                    String msg = unwrapped.getMessage();
                    failureResult.description = msg != null ? msg : "Unknown error";
                    return failureResult;
                }
            }

            TtsAudioResult finalError = new TtsAudioResult();
            finalError.success = false;
            finalError.description = "Unknown error";
            return finalError;
        });
    }

    /**
     * 获取可用的语音列表
     *
     * @return List<TtsVoice> 语音列表（首次调用网络请求，后续使用缓存）
     */
    @Override
    public List<TtsVoice> getVoices() {
        // Only a non-empty list is cached, so a failed or empty fetch is tried again on the next
        // call. A fetch blocks the calling thread on both the token and the HTTP call.
        if (cachedVoices != null && !cachedVoices.isEmpty()) {
            return cachedVoices;
        }

        try {
            String secMsGec = generateSecMsGec().join();
            // The base comes from the system property or the default, and the token parameters
            // follow the query already in VOICES_URL; the token reflects the current 300-second
            // window.
            String url = System.getProperty(SERVICE_URL_PROPERTY, DEFAULT_SERVICE_URL) + VOICES_URL + "&Sec-MS-GEC=" + secMsGec + "&Sec-MS-GEC-Version=1-" + CHROMIUM_FULL_VERSION;

            Request request = new Request.Builder()
                    .url(url)
                    .build();

            try (Response response = httpClient.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    String json = response.body().string();
                    JsonArray array = GsonUtils.fromJson(json, JsonArray.class);

                    List<TtsVoice> voices = new ArrayList<>();
                    // ShortName and Locale must be present; a missing one throws, the catch below
                    // logs it and the whole list is discarded in favour of an empty one.
                    for (JsonElement el : array) {
                        JsonObject o = el.getAsJsonObject();
                        TtsVoice v = new TtsVoice();
                        String shortName = o.get("ShortName").getAsString();
                        String friendlyName = o.has("FriendlyName") ? o.get("FriendlyName").getAsString() : "";
                        v.name = shortName;
                        v.lang = o.get("Locale").getAsString();
                        v.voiceURI = "";
                        v.isDefault = false;
                        // The display name is the last hyphen segment of ShortName with "Neural"
                        // removed, e.g. "en-US-AvaMultilingualNeural" gives "AvaMultilingual"; the
                        // length check falls back to ShortName when splitting yields no segments,
                        // as for a name made only of hyphens.
                        v.displayName = shortName.split("-").length > 0
                                ? shortName.split("-")[shortName.split("-").length - 1].trim().replace("Neural", "")
                                : shortName;
                        String localePart = "";
                        // localeName is the trimmed text after the last hyphen of FriendlyName,
                        // e.g. "A - B" gives "B"; a name without a hyphen leaves it null.
                        if (!friendlyName.isEmpty()) {
                            String[] parts = friendlyName.split("-");
                            if (parts.length > 1) {
                                localePart = parts[parts.length - 1].trim();
                            }
                        }
                        v.localeName = localePart.isEmpty() ? null : localePart;
                        v.gender = o.has("Gender") ? o.get("Gender").getAsString() : null;
                        voices.add(v);
                    }
                    cachedVoices = voices;
                    return voices;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getVoices failed", e);
        }

        // Reached on a non-success status, a missing body or any exception; nothing is cached in
        // these cases.
        return new ArrayList<>();
    }

    /**
     * 释放资源
     * <p>
     * 注意：此方法异步执行，不会阻塞调用线程
     * 资源清理顺序：
     * <ol>
     * <li>关闭 WebSocket 连接</li>
     * <li>取消所有待处理的 Future</li>
     * <li>清空所有回调和缓存</li>
     * </ol>
     *
     * @return CompletableFuture<Void> 异步清理结果
     */
    @Override
    public CompletableFuture<Void> dispose() {
        // Runs asynchronously; callers that need the cleanup finished must wait on the returned
        // future.
        return CompletableFuture.runAsync(() -> {
            WebSocket toClose;
            synchronized (connectMonitor) {
                // Under the lock, marking disposed and bumping the epoch makes a connect attempt
                // still handshaking close its socket in onOpen and fail its future; the current
                // socket is detached here and closed outside the lock.
                disposed = true;
                connectEpoch++;
                connectInFlight = null;
                toClose = webSocket;
                webSocket = null;
            }
            if (toClose != null) {
                try {
                    toClose.close(1000, "Normal closure");
                } catch (Exception e) {
                    Log.e(TAG, "Error closing WebSocket", e);
                }
            }
            // Pending requests are failed before the maps are cleared so each waiting getAudio
            // gets "Provider disposed" instead of waiting out its 60-second timeout.
            rejectPendingRequests(new Exception("Provider disposed"));
            streams.clear();
            audioCallbacks.clear();
            chunks.clear();
        });
    }

    // ==================== 私有方法 - WebSocket 连接 ====================

    /**
     * 展开 {@link CompletableFuture#get()} 的 {@link ExecutionException} 以便区分连接错误与逻辑错误。
     */
    private static Throwable unwrapExecutionException(Throwable t) {
        Throwable cur = t;
        // Peels nested ExecutionException layers, e.g.
        // ExecutionException(ExecutionException(IOException)) yields the IOException; anything
        // else, such as the TimeoutException thrown by get itself, is returned unchanged.
        while (cur instanceof ExecutionException && cur.getCause() != null) {
            cur = cur.getCause();
        }
        return cur;
    }

    /**
     * 是否适合通过重置连接并重试来恢复（超时、握手/连接类失败）。
     */
    private static boolean isRecoverableConnectionError(Throwable t) {
        Throwable cur = t;
        // Walks the whole cause chain, so an I/O or timeout failure wrapped in another exception
        // still counts. The message test is case-sensitive: "WebSocket connection closed" matches,
        // "Provider disposed" does not.
        while (cur != null) {
            if (cur instanceof TimeoutException)
                return true;
            if (cur instanceof SocketTimeoutException)
                return true;
            if (cur instanceof IOException)
                return true;
            if (cur instanceof SSLException)
                return true;
            if (cur instanceof UnknownHostException)
                return true;
            String m = cur.getMessage();
            if (m != null && (m.contains("WebSocket")
                    || m.contains("connection") || m.contains("timeout"))) {
                return true;
            }
            cur = cur.getCause();
        }
        return false;
    }

    /**
     * 等待 WebSocket 建立（超时非抛异常，由调用方转失败/重试）。
     */
    private boolean awaitConnected() {
        CompletableFuture<Boolean> f;
        // The lock is held only to read state and obtain the future; the wait happens outside it
        // because onOpen, onClosed and onFailure take the same lock and would otherwise stall
        // until the timeout.
        synchronized (connectMonitor) {
            if (disposed) {
                return false;
            }
            if (webSocket != null) {
                // 视为已连；断开由 onClosed/onFailure 处理并清空 field
                return true;
            }
            f = obtainConnectFutureLocked();
        }
        try {
            // Waits up to CONNECT_TIMEOUT_SEC (90 seconds). A timeout invalidates the attempt so
            // the next call starts a new one; other failures, such as an interrupt, return false
            // without touching the connection.
            Boolean ok = f.get(CONNECT_TIMEOUT_SEC, TimeUnit.SECONDS);
            if (!Boolean.TRUE.equals(ok)) {
                return false;
            }
            synchronized (connectMonitor) {
                // connected 可能在瞬间关闭
                return webSocket != null && !disposed;
            }
        } catch (TimeoutException e) {
            Log.e(TAG, "WebSocket connect timeout", e);
            invalidateConnectionForRetry();
        } catch (Exception e) {
            Log.e(TAG, "WebSocket connect wait failed", e);
        }
        return false;
    }

    /**
     * 在已持有 {@link #connectMonitor} 时调用。
     */
    private CompletableFuture<Boolean> obtainConnectFutureLocked() {
        if (disposed) {
            return CompletableFuture.completedFuture(false);
        }
        if (webSocket != null) {
            return CompletableFuture.completedFuture(true);
        }
        // Callers arriving while an attempt runs join its future. Otherwise a new attempt gets a
        // fresh epoch, and its future is published before the attempt starts so later callers find
        // it.
        if (connectInFlight != null) {
            return connectInFlight;
        }
        /*
         * connectEpoch 每尝试一个新 connect 就 +1，与 WebSocketListener 绑定，
         * 过期的回调（旧连接异步失败）不会误清 webSocket/connectInFlight。
         */
        final long myEpoch = ++connectEpoch;
        final CompletableFuture<Boolean> result = new CompletableFuture<>();
        connectInFlight = result;
        startConnectAsync(result, myEpoch);
        return result;
    }

    private void safeCompleteConnect(CompletableFuture<Boolean> f, boolean ok) {
        // complete returns true only for the first completion, so later calls for the same future
        // change nothing. connectInFlight is cleared only if it still points at this future, since
        // a retry may have installed a newer one; the monitor is reentrant, so listener code
        // already holding it can call this.
        if (f.complete(ok)) {
            synchronized (connectMonitor) {
                if (connectInFlight == f) {
                    connectInFlight = null;
                }
            }
        }
    }

    private void invalidateConnectionForRetry() {
        synchronized (connectMonitor) {
            // Bumping the epoch marks any attempt still handshaking as stale, and dropping
            // connectInFlight lets the next awaitConnected start a new one. The socket is then
            // closed; its onClosed finds the field already null and fails the pending requests
            // unless a newer socket has become current by then.
            connectEpoch++;
            connectInFlight = null;
        }
        resetWebSocketConnection("Retry or timeout");
    }

    private void resetWebSocketConnection(String reason) {
        WebSocket toClose;
        synchronized (connectMonitor) {
            toClose = webSocket;
            webSocket = null;
        }
        if (toClose != null) {
            try {
                // 1000 is the normal-closure code; close may throw when the connection is already
                // gone, and that is ignored.
                toClose.close(1000, reason != null ? reason : "reset");
            } catch (Exception ignored) {
                // 底层已断开时可能抛错
            }
        }
    }

    /**
     * 在已持 {@link #connectMonitor} 锁与 {@link #connectInFlight} 时调用。
     */
    private void startConnectAsync(CompletableFuture<Boolean> result, long myEpoch) {
        // Nothing is opened until the token is ready; the callback rechecks disposal because
        // dispose may have run meanwhile. An empty token is what generateSecMsGec returns on
        // failure, and it aborts the attempt.
        generateSecMsGec().thenAccept(secMsGec -> {
            if (disposed) {
                safeCompleteConnect(result, false);
                return;
            }
            if (secMsGec == null || secMsGec.isEmpty()) {
                Log.e(TAG, "SecMsGec empty, abort connect");
                safeCompleteConnect(result, false);
                return;
            }
            try {
                // replaceFirst changes only the leading scheme, so https becomes wss and http
                // becomes ws.
                String wsUrl = System.getProperty(SERVICE_URL_PROPERTY, DEFAULT_SERVICE_URL).replaceFirst("^http", "ws")
                        + SYNTH_URL_PREFIX + "&Sec-MS-GEC=" + secMsGec
                        + "&Sec-MS-GEC-Version=1-" + CHROMIUM_FULL_VERSION;

                String userAgent = currentOptions != null && currentOptions.edgeTtsUserAgent != null
                        && !currentOptions.edgeTtsUserAgent.isEmpty()
                                ? currentOptions.edgeTtsUserAgent
                                : DEFAULT_USER_AGENT;

                Request request = new Request.Builder()
                        .addHeader("User-Agent", userAgent)
                        .url(wsUrl)
                        .build();

                // speech.config must be the first message on the socket: CRLF-separated header
                // lines, a blank line, then JSON that turns on word and sentence boundary
                // metadata, which handleTextMessage turns into chunks, and selects OUTPUT_FORMAT
                // for the audio frames. The timestamp is taken when the attempt is built, not when
                // the socket opens.
                String configMessage = "X-Timestamp:" + browserDateToString() + "\r\n"
                        + "Content-Type:application/json; charset=utf-8\r\n"
                        + "Path:speech.config\r\n\r\n"
                        + "{\n" +
                        "    \"context\": {\n" +
                        "        \"synthesis\": {\n" +
                        "            \"audio\": {\n" +
                        "                \"metadataoptions\": {\n" +
                        "                    \"sentenceBoundaryEnabled\": \"true\",\n" +
                        "                    \"wordBoundaryEnabled\": \"true\"\n" +
                        "                },\n" +
                        "                \"outputFormat\": \"" + OUTPUT_FORMAT + "\"\n" +
                        "            }\n" +
                        "        }\n" +
                        "    }\n" +
                        "}\n";

                /*
                 * OkHttp 的握手本质异步；connectTimeout 主要在网络层。
                 */
                httpClient.newWebSocket(request, new WebSocketListener() {
                    @Override
                    public void onOpen(WebSocket webSocket, Response response) {
                        Log.d(TAG, "WebSocket opened");
                        synchronized (connectMonitor) {
                            // An attempt whose epoch was superseded, by a retry reset or dispose,
                            // closes the socket it just opened and fails its own future rather
                            // than replacing the current state.
                            if (disposed || myEpoch != connectEpoch) {
                                try {
                                    webSocket.close(1000, "stale attempt");
                                } catch (Exception ignored) {
                                }
                                safeCompleteConnect(result, false);
                                return;
                            }
                        }
                        try {
                            // The config is sent before the socket is published, so no SSML can
                            // reach the socket ahead of it.
                            if (!webSocket.send(configMessage)) {
                                Log.e(TAG, "Failed to send speech.config");
                                safeCompleteConnect(result, false);
                                return;
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Error sending speech.config", e);
                            safeCompleteConnect(result, false);
                            return;
                        }
                        // The epoch is checked again because a reset or dispose may have happened
                        // while the config was being sent.
                        synchronized (connectMonitor) {
                            if (disposed || myEpoch != connectEpoch) {
                                try {
                                    webSocket.close(1000, "stale attempt");
                                } catch (Exception ignored) {
                                }
                            } else {
                                EdgeTtsAudioProvider.this.webSocket = webSocket;
                            }
                        }
                        // Read without the lock; if the attempt went stale after publishing, the
                        // socket is unpublished only if it is still the current one and the future
                        // fails, so waiting callers treat the connect as failed.
                        if (!disposed && myEpoch == connectEpoch) {
                            safeCompleteConnect(result, true);
                        } else {
                            synchronized (connectMonitor) {
                                if (EdgeTtsAudioProvider.this.webSocket == webSocket) {
                                    EdgeTtsAudioProvider.this.webSocket = null;
                                }
                            }
                            safeCompleteConnect(result, false);
                        }
                    }

                    @Override
                    public void onMessage(WebSocket webSocket, ByteString bytes) {
                        // Listener callbacks run on OkHttp's socket reader thread; both message
                        // handlers only touch the concurrent maps.
                        handleBinaryMessage(bytes.toByteArray());
                    }

                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        handleTextMessage(text);
                    }

                    @Override
                    public void onClosing(WebSocket webSocket, int code, String reason) {
                        Log.d(TAG, "WebSocket closing: " + code + " " + reason);
                    }

                    @Override
                    public void onClosed(WebSocket webSocket, int code, String reason) {
                        Log.d(TAG, "WebSocket closed: " + code + " " + reason);
                        synchronized (connectMonitor) {
                            // The maps are shared: pending requests are failed unless another,
                            // live socket is current, as they were sent on that one.
                            if (EdgeTtsAudioProvider.this.webSocket == null || EdgeTtsAudioProvider.this.webSocket == webSocket) {
                                rejectPendingRequests(new Exception("WebSocket connection closed"));
                            }
                            if (EdgeTtsAudioProvider.this.webSocket == webSocket) {
                                EdgeTtsAudioProvider.this.webSocket = null;
                            }
                            // Completing the connect future here lets awaitConnected return false
                            // at once when the socket closes before setup finished, instead of
                            // waiting 90 seconds.
                            if (!result.isDone()) {
                                safeCompleteConnect(result, false);
                            }
                        }
                    }

                    @Override
                    public void onFailure(
                            WebSocket webSocket,
                            Throwable t,
                            Response response) {
                        Log.e(TAG, "WebSocket failure", t);
                        synchronized (connectMonitor) {
                            // Same rule as onClosed: pending requests are failed with the actual
                            // error only when no other live socket is current, and the field is
                            // cleared only if it still holds this socket.
                            if (EdgeTtsAudioProvider.this.webSocket == null || EdgeTtsAudioProvider.this.webSocket == webSocket) {
                                rejectPendingRequests(t);
                            }
                            if (EdgeTtsAudioProvider.this.webSocket == webSocket) {
                                EdgeTtsAudioProvider.this.webSocket = null;
                            }
                            if (!result.isDone()) {
                                safeCompleteConnect(result, false);
                            }
                        }
                    }
                });

            } catch (Exception e) {
                Log.e(TAG, "Connect failed", e);
                safeCompleteConnect(result, false);
            }
        });
    }

    // ==================== 私有方法 - WebSocket 消息处理 ====================

    /**
     * 处理文本消息
     * <p>
     * 处理的消息类型：
     * <ul>
     * <li>audio.metadata：解析边界数据（WordBoundary/SentenceBoundary）</li>
     * <li>turn.end：音频流结束，返回 AudioWithChunks 对象</li>
     * </ul>
     */
    private void handleTextMessage(String data) {
        // The request id comes from the X-RequestId header; messages without one are ignored.
        String requestId = extractRequestId(data);

        if (data.contains("Path:audio.metadata") && requestId != null) {
            try {
                TtsChunk chunk = parseMetadata(data);
                if (chunk != null) {
                    // Chunks are appended in arrival order, so the list follows the order in which
                    // the service reported the boundaries.
                    chunks.computeIfAbsent(requestId, k -> new ArrayList<>()).add(chunk);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error parsing metadata", e);
            }
        }

        if (data.contains("Path:turn.end") && requestId != null) {
            // Removing all three entries here claims the request, so a later cleanup finds
            // nothing. A turn.end for a request that already timed out has no callback and is
            // ignored. The audio may be an empty array, which getAudio reports as a failure.
            CompletableFuture<AudioWithChunks> callback = audioCallbacks.remove(requestId);
            ByteArrayOutputStream stream = streams.remove(requestId);
            List<TtsChunk> chunkList = chunks.remove(requestId);

            if (stream != null && callback != null) {
                byte[] audioData = stream.toByteArray();
                callback.complete(new AudioWithChunks(audioData, chunkList));
            } else if (callback != null) {
                callback.completeExceptionally(new Exception("No audio data"));
            }
        }
    }

    /**
     * 处理二进制消息（提取音频数据流）
     * <p>
     * 二进制消息格式：
     * <ul>
     * <li>前 2 字节：头长度（大端序）</li>
     * <li>头部：键值对（如 Path:audio）</li>
     * <li>数据：音频数据（MP3 格式）</li>
     * </ul>
     */
    private void handleBinaryMessage(byte[] data) {
        try {
            if (data.length >= 2) {
                ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
                // The length prefix is read as a signed short, so a value above 32767 comes out
                // negative; the array allocation then throws and the catch below drops the frame.
                int headerLength = buffer.getShort();

                // Requires at least one byte after the header, so header-only frames are skipped.
                // Example: a 602-byte frame with prefix 100 has its header at bytes 2 to 101 and
                // 500 audio bytes from offset 102.
                if (data.length > headerLength + 2) {
                    byte[] headerBytes = new byte[headerLength];
                    System.arraycopy(data, 2, headerBytes, 0, headerLength);
                    String headerText = new String(headerBytes, StandardCharsets.UTF_8);

                    if (headerText.contains("Path:audio")) {
                        String requestId = extractRequestId(headerText);
                        if (requestId != null) {
                            int start = headerLength + 2;
                            byte[] audioData = new byte[data.length - start];
                            System.arraycopy(data, start, audioData, 0, audioData.length);

                            // Audio for a request that already finished or was cleaned up has no
                            // stream and is dropped.
                            ByteArrayOutputStream stream = streams.get(requestId);
                            if (stream != null) {
                                try {
                                    stream.write(audioData);
                                } catch (Exception e) {
                                    Log.e(TAG, "Error writing audio data", e);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error handling binary message", e);
        }
    }

    /**
     * 从消息头中提取 X-RequestId
     */
    private String extractRequestId(String data) {
        int requestIdIndex = data.indexOf("X-RequestId:");
        if (requestIdIndex >= 0) {
            int start = requestIdIndex + "X-RequestId:".length();
            // The id runs to the next CRLF and is trimmed, e.g. "X-RequestId:abc\r\nPath:turn.end"
            // gives "abc"; an id with no CRLF after it, or an empty one, gives null.
            int end = data.indexOf("\r\n", start);
            if (end > start) {
                return data.substring(start, end).trim();
            }
        }
        return null;
    }

    // ==================== 私有方法 - 请求发送与数据处理 ====================

    /**
     * 发送原始 SSML 请求到 Edge TTS
     *
     * @param ssml      SSML 格式的语音合成请求
     * @param requestId 请求唯一标识符
     * @return boolean 发送成功与否（WebSocket 未就绪或连接失败时返回 false）
     */
    private boolean sendRawSSMLRequest(String ssml, String requestId) {
        // Same framing as speech.config: header lines, a blank line, then the SSML, tagged with
        // the request id the listener uses to route the reply.
        String ssmlHeadersAndData = "X-RequestId:" + requestId + "\r\n" +
                "Content-Type:application/ssml+xml\r\n" +
                "Path:ssml\r\n\r\n" +
                ssml.trim();

        WebSocket toSend;
        synchronized (connectMonitor) {
            if (disposed) {
                return false;
            }
            toSend = webSocket;
        }
        if (toSend == null) {
            return false;
        }
        try {
            // The socket reference is read under the lock and used outside it; OkHttp's send
            // returns false when the socket is closing or the message cannot be queued, which
            // getAudio turns into a retryable error.
            return toSend.send(ssmlHeadersAndData);
        } catch (Exception e) {
            Log.e(TAG, "sendRawSSMLRequest", e);
            return false;
        }
    }

    /**
     * 获取 SSML 模板
     *
     * @param text  待朗读文本
     * @param voice 语音名称（如 en-US-AvaMultilingualNeural）
     * @param lang  语言代码（如 en-US）
     * @return String SSML XML 格式
     */
    private String getSSMLTemplate(String text, String voice, String lang) {
        // text is inserted as-is, so it must already be XML-escaped, as getAudio does; voice and
        // lang go into attribute values as given. Pitch, rate and volume are fixed here and do not
        // come from the settings.
        return "<speak version=\"1.0\" xmlns=\"http://www.w3.org/2001/10/synthesis\" " +
                "xmlns:mstts=\"https://www.w3.org/2001/mstts\" xml:lang=\"" + lang + "\">\n" +
                "    <voice name=\"" + voice + "\">\n" +
                "        <prosody pitch=\"+0Hz\" rate=\"1.0\" volume=\"100.0\">\n" +
                "            " + text + "\n" +
                "        </prosody>\n" +
                "    </voice>\n" +
                "</speak>";
    }

    /**
     * 生成请求唯一标识符
     */
    private String getRequestId() {
        // A random UUID with its hyphens removed gives a 32-character hex id.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 清理请求资源
     */
    private void cleanupRequest(String requestId) {
        // Removing absent keys has no effect, so this can run after turn.end or
        // rejectPendingRequests already removed the entries.
        if (requestId != null && !requestId.isEmpty()) {
            audioCallbacks.remove(requestId);
            streams.remove(requestId);
            chunks.remove(requestId);
        }
    }

    /**
     * 在下一次重试前阻塞当前线程（指数退避）。
     */
    private void sleepBeforeRetry(int retryIndex) {
        // The delay is 1000 ms shifted left by the retry index and capped at 4000 ms: index 0
        // waits 1000, index 1 waits 2000, index 2 and above wait 4000.
        long delay = Math.min(BASE_RETRY_DELAY_MS * (1L << retryIndex), MAX_RETRY_DELAY_MS);
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the next blocking wait in getAudio sees the
            // interrupt.
            Thread.currentThread().interrupt();
            Log.w(TAG, "Retry sleep interrupted", e);
        }
    }

    /**
     * 生成 Sec-MS-GEC Token（防重放攻击）
     *
     * @return CompletableFuture<String> 异步生成 Token
     */
    private CompletableFuture<String> generateSecMsGec() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Adds WIN_EPOCH_OFFSET to the current epoch seconds, rounds down to a multiple of
                // 300 and multiplies by 10,000,000 to get 100-nanosecond ticks. Example: 1000
                // seconds would round to 900 and become 9,000,000,000. Every call within the same
                // 300-second window produces the same token.
                long ticks = System.currentTimeMillis() / 1000 + WIN_EPOCH_OFFSET;
                ticks -= ticks % 300;
                ticks *= S_TO_NS / 100;

                String combined = String.valueOf(ticks) + TRUSTED_CLIENT_TOKEN;

                // The decimal ticks followed by the client token are hashed with SHA-256 and
                // rendered as 64 uppercase hex characters; 0xff & b treats each byte as unsigned
                // and single hex digits are zero-padded.
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] hash = digest.digest(combined.getBytes(StandardCharsets.UTF_8));

                StringBuilder hexString = new StringBuilder();
                for (byte b : hash) {
                    String hex = Integer.toHexString(0xff & b);
                    if (hex.length() == 1) {
                        hexString.append('0');
                    }
                    hexString.append(hex);
                }

                return hexString.toString().toUpperCase();
            } catch (Exception e) {
                Log.e(TAG, "generateSecMsGec failed", e);
                // An empty string signals failure; startConnectAsync aborts the connect when it
                // gets one.
                return "";
            }
        });
    }

    /**
     * 生成浏览器格式日期时间字符串
     */
    private String browserDateToString() {
        // A new formatter per call, since SimpleDateFormat instances are not thread-safe; the
        // result is the US-locale weekday, day, month, year and time in GMT, followed by a fixed
        // UTC suffix.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(new Date()) + " GMT+0000 (Coordinated Universal Time)";
    }

    /**
     * 解析 TTS 边界数据元数据
     * <p>
     * 边界数据格式（JSON）：
     * 
     * <pre>
     * {
     *   "Metadata": [
     *     {
     *       "Type": "WordBoundary" | "SentenceBoundary" | "SessionEnd",
     *       "Data": {
     *         "Offset": 纳秒,
     *         "Duration": 纳秒,
     *         "text": { "Text": "..." }
     *       }
     *     }
     *   ]
     * }
     * </pre>
     */
    private TtsChunk parseMetadata(String data) {
        try {
            // The JSON body starts after the first blank line that ends the headers; a message
            // without one yields no chunk.
            int headerEndIndex = data.indexOf("\r\n\r\n");
            if (headerEndIndex < 0) {
                return null;
            }

            String json = data.substring(headerEndIndex + 4).trim();
            JsonObject obj = GsonUtils.fromJson(json, JsonObject.class);

            if (obj == null || !obj.has("Metadata")) {
                return null;
            }

            JsonArray metadata = obj.getAsJsonArray("Metadata");
            // Only the first WordBoundary or SentenceBoundary entry of a message becomes a chunk;
            // other types such as SessionEnd are skipped, and later boundary entries in the same
            // message are ignored.
            for (JsonElement el : metadata) {
                JsonObject chunk = el.getAsJsonObject();
                String type = chunk.get("Type").getAsString();

                if (!"WordBoundary".equals(type) && !"SentenceBoundary".equals(type)) {
                    continue;
                }

                JsonObject chunkData = chunk.getAsJsonObject("Data");
                // Offset and Duration are passed through unchanged. A missing Type, Data, Offset
                // or Duration throws, the catch logs it and the message produces no chunk.
                long offset = chunkData.get("Offset").getAsLong();
                long duration = chunkData.get("Duration").getAsLong();
                String text = "";

                if (chunkData.has("text")) {
                    JsonObject t = chunkData.getAsJsonObject("text");
                    if (t.has("Text")) {
                        text = browserUnescape(t.get("Text").getAsString());
                    }
                }

                return new TtsChunk(type, offset, duration, text);
            }

            return null;
        } catch (Exception e) {
            Log.e(TAG, "parseMetadata failed", e);
            return null;
        }
    }

    /**
     * HTML 实体解码
     */
    private String browserUnescape(String text) {
        // null yields an empty string; the five entities are decoded by plain replacement, so any
        // other entity stays as written.
        if (text == null)
            return "";

        // &amp; is decoded last so "&amp;lt;" yields "&lt;" rather than "<".
        return text.replace("&quot;", "\"")
                .replace("&apos;", "'")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&amp;", "&");
    }

    // ==================== 内部类 ====================

    /**
     * 音频和边界数据结果包装类
     * <p>
     * 封装 WebSocket 返回的音频字节数组和边界数据列表，
     * 通过 CompletableFuture 在异步回调中传递。
     */
    private static class AudioWithChunks {
        final byte[] audio;
        final List<TtsChunk> chunks;

        AudioWithChunks(byte[] audio, List<TtsChunk> chunks) {
            this.audio = audio;
            // A missing chunk list becomes an empty one, so a successful TtsAudioResult always
            // carries a list.
            this.chunks = chunks != null ? chunks : new ArrayList<>();
        }
    }
}
