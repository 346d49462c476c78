package com.dormevo.aireader;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.garsadex.plugin.capacitor.tts.TtsAudioPlayerService;
import edgetts.EdgeTtsServer;
import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Plays the web page: starts MainActivity, posts plugin calls to the bridge as Capacitor's JS
 * does and reads the answers and events that the bridge sends back to the page.
 */
public class Page {
    private static final AtomicInteger ids = new AtomicInteger();
    /** The process's player service; like TextToSpeech, which binds it, it lives as long as the sandbox. */
    public static ServiceController<TtsAudioPlayerService> playerService;
    /** The device time reached so far: the process-wide player keeps its times across tests. */
    private static long deviceTime;
    /** The Edge TTS stand-in (stubs/), started with the first page; the provider's setting points at it. */
    public static EdgeTtsServer edgeTts;
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private final MessageHandler handler;

    public Page() {
        this(new Intent(Intent.ACTION_MAIN));
    }

    public Page(Intent launch) {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        RecordingWebView.SCRIPTS.clear();
        // Robolectric starts each test's clock anew; the process, and its player, lives on.
        if (deviceTime > SystemClock.uptimeMillis()) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(deviceTime - SystemClock.uptimeMillis()));
        }
        startEdgeTts();
        // The device's MP3 decoder (Robolectric's codec): each frame gives its length in silence,
        // 1152 samples for MPEG-1 and 576 for MPEG-2, mono 16-bit.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("device.mp3.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 22050, 1)).build())
                .build());
        ShadowMediaCodec.addDecoder("device.mp3.decoder", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> {
            if (in.remaining() < 4) {
                return;
            }
            int samples = (in.get(in.position() + 1) & 0x18) == 0x18 ? 1152 : 576;
            in.position(in.limit());
            out.put(new byte[samples * 2]);
        }));
        // Robolectric starts no bound service: the real one is built and its binder handed to the bind.
        if (playerService == null) {
            playerService = Robolectric.buildService(TtsAudioPlayerService.class).create();
        }
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), TtsAudioPlayerService.class),
                playerService.get().onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        WebView webView = activity.getBridge().getWebView();
        handler = (MessageHandler) ((ShadowWebView) Shadow.extract(webView)).getJavascriptInterface("androidBridge");
    }

    public static void startEdgeTts() {
        try {
            if (edgeTts == null) {
                edgeTts = new EdgeTtsServer();
            }
            if (!edgeTts.isAlive()) {
                edgeTts.start(0, false);
                System.setProperty("garsadex.edgetts.url", edgeTts.url());
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Posts a call and returns its callback id without waiting. */
    public String post(String method, JSObject options) {
        String callbackId = String.valueOf(ids.incrementAndGet());
        JSObject message = new JSObject();
        message.put("type", "message");
        message.put("callbackId", callbackId);
        message.put("pluginId", "GarsadexCapacitor");
        message.put("methodName", method);
        message.put("options", options != null ? options : new JSObject());
        handler.postMessage(message.toString());
        return callbackId;
    }

    /** Calls a plugin method and waits for its answer: {success, data} or {success, error}. */
    public JSObject call(String method, JSObject options) {
        return await(post(method, options));
    }

    public JSObject await(String callbackId) {
        waitFor(() -> !answers(callbackId).isEmpty());
        return answers(callbackId).get(0);
    }

    /** Lets the app run (and the device clock move) until the condition holds, at most 60 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; the page got: " + RecordingWebView.SCRIPTS);
            }
            settle();
        }
    }

    /** Answers the page got for a callback id so far; for a listener, its events in order. */
    public List<JSObject> answers(String callbackId) {
        shadowOf(Looper.getMainLooper()).idle();
        List<JSObject> found = new ArrayList<>();
        for (String script : RecordingWebView.SCRIPTS) {
            if (!script.startsWith("window.Capacitor.fromNative(")) {
                continue;
            }
            try {
                JSObject answer = new JSObject(script.substring(28, script.length() - 1));
                if (callbackId.equals(answer.getString("callbackId"))) {
                    found.add(answer);
                }
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        }
        return found;
    }

    /** The page's addListener; events come back under the returned callback id. */
    public String listen(String eventName) {
        JSObject options = new JSObject();
        options.put("eventName", eventName);
        String callbackId = post("addListener", options);
        settle();
        return callbackId;
    }

    /** Lets the plugin thread and the main looper run for a moment, and the device clock move on. */
    public static void settle() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        deviceTime = Math.max(deviceTime, SystemClock.uptimeMillis());
    }

    public static JSObject options(Object... keysAndValues) {
        JSObject options = new JSObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            options.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return options;
    }
}
