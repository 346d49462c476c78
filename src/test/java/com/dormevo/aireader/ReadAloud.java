package com.dormevo.aireader;

import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** What the page gives read-aloud: engine options, utterances files; and what it reads back. */
final class ReadAloud {
    private ReadAloud() {
    }

    static JSObject engine(String voiceName) {
        JSObject voiceSettings = Page.options("lang", "en-US", "voiceName", voiceName, "pitch", 1.0);
        return Page.options("name", "edge", "title", "Edge", "isCurrent", true, "voiceSettings", voiceSettings);
    }

    /** Initializes the Edge provider with the given voice; answers the audio cache folder. */
    static File initialize(Page page, String voiceName) throws JSONException {
        File cache = new File(page.activity.getCacheDir(), "tts");
        JSObject engine = engine(voiceName);
        JSObject init = page.call("ttsProviderInitialize", Page.options("engineName", "edge", "cacheDir", cache.getPath(), "ttsEngineOptions", engine));
        if (!init.getJSObject("data").getBoolean("available")) {
            throw new AssertionError("provider not available: " + init);
        }
        page.call("ttsChangeProviderOptions", Page.options("engineName", "edge", "ttsEngineOptions", engine));
        return cache;
    }

    /** An utterances JSON file of three sentences, with the given text ids. */
    static File utterances(Page page, String name, String... textIds) throws Exception {
        // About 4.1 s, 6.6 s and 2.3 s of speech.
        String[] sentences = {"Call me Ishmael, some years ago, never mind how long precisely.",
                "Having little or no money in my purse, and nothing particular to interest me on shore, I thought I would sail about a little.",
                "It is a way I have of driving off the spleen."};
        JSONArray list = new JSONArray();
        for (int i = 0; i < textIds.length; i++) {
            list.put(new JSONObject().put("textId", textIds[i]).put("text", sentences[i % sentences.length]));
        }
        File file = new File(page.activity.getFilesDir(), name);
        Files.write(file.toPath(), list.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The ttsPlayerStateChanged events so far, each {state, utterance}. */
    static List<JSObject> events(Page page, String listener) throws JSONException {
        List<JSObject> events = new ArrayList<>();
        for (JSObject answer : page.answers(listener)) {
            events.add(answer.getJSObject("data"));
        }
        return events;
    }

    static List<String> states(Page page, String listener) {
        List<String> states = new ArrayList<>();
        try {
            for (JSObject event : events(page, listener)) {
                states.add(event.getString("state"));
            }
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        return states;
    }

    /** The utterance of the first event that carries the given text id. */
    static JSObject waitForUtterance(Page page, String listener, String textId) {
        return waitForEvent(page, listener, null, textId).getJSObject("utterance");
    }

    /** The first event of the given state (any, if null) whose utterance has the given text id. */
    static JSObject waitForEvent(Page page, String listener, String state, String textId) {
        JSObject[] found = new JSObject[1];
        Page.waitFor(() -> {
            try {
                for (JSObject event : events(page, listener)) {
                    JSObject utterance = event.getJSObject("utterance");
                    if ((state == null || state.equals(event.getString("state")))
                            && utterance != null && textId.equals(utterance.getString("textId"))) {
                        found[0] = event;
                        return true;
                    }
                }
                return false;
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        });
        return found[0];
    }

    /**
     * Stops reading and lets the file handler's caching task wind down, so that the next text's
     * caching starts a task of its own.
     */
    static void stop(Page page, String listener) {
        int stops = (int) states(page, listener).stream().filter("stop"::equals).count();
        page.call("ttsPlayerAction", Page.options("action", "stop"));
        Page.waitFor(() -> states(page, listener).stream().filter("stop"::equals).count() > stops);
        for (int i = 0; i < 50; i++) {
            Page.settle();
        }
    }
}
