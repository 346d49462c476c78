/*
 * Runs a single test against the local speech service held in Page.edgeTts, first stopped and then
 * started again. While it is stopped, the voices list is empty and synthesis fails for each item.
 * Once the service runs again, the test checks the voice entries, MP3 output with one word
 * boundary per word, and that a provider change sends the new voice name with the next request.
 * The steps must stay in this order because the provider keeps a voices list once it has one.
 */
package com.dormevo.aireader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReadAloudProviderTest {

    /** One test: the provider, like the process, keeps the voices list once it has one. */
    @Test
    public void voicesAndSpeechComeFromTheService() throws Exception {
        Page page = new Page();
        File cache = ReadAloud.initialize(page, "en-us-EnglishAmerica");
        String events = page.listen("ttsPlayerStateChanged");

        // The service unreachable: no voices, and each synthesis fails so the player moves on.
        Page.edgeTts.stop();
        // With the service stopped, ttsGetVoices still answers, with an empty voices array.
        assertEquals(0, page.call("ttsGetVoices", null).getJSObject("data").getJSONArray("voices").length());
        File offline = ReadAloud.utterances(page, "offline.json", "o1", "o2", "o3");
        page.call("ttsPlayerStartPlay", Page.options("filePath", "file://" + offline.getPath(), "textId", "o1"));
        // At least three loading events show that the player went on past each failed item.
        Page.waitFor(() -> ReadAloud.states(page, events).stream().filter("loading"::equals).count() >= 3);
        assertFalse(new File(cache, "o1.mp3").exists());
        ReadAloud.stop(page, events);
        Page.startEdgeTts();

        // This second request does get voices, so the empty answer above was not kept as the list.
        JSONArray voices = page.call("ttsGetVoices", null).getJSObject("data").getJSONArray("voices");
        JSONObject american = null;
        for (int i = 0; i < voices.length(); i++) {
            // If no entry has this name, american stays null and the next assert throws.
            if ("en-us-EnglishAmerica".equals(voices.getJSONObject(i).getString("name"))) {
                american = voices.getJSONObject(i);
            }
        }
        assertEquals("en-us", american.getString("lang"));
        assertEquals("EnglishAmerica", american.getString("displayName"));
        assertEquals("Male", american.getString("gender"));

        // Speech: the playing item and the next ones of the window become MP3 files, with one
        // word boundary per word.
        File texts = ReadAloud.utterances(page, "chapter.json", "c1", "c2", "c3");
        page.call("ttsPlayerStartPlay", Page.options("filePath", "file://" + texts.getPath(), "textId", "c1"));
        for (String id : new String[] {"c1", "c2", "c3"}) {
            File mp3 = new File(cache, id + ".mp3");
            Page.waitFor(() -> mp3.length() > 0);
            byte[] head = Files.readAllBytes(mp3.toPath());
            // Accepts either an ID3 tag at the start or an MPEG frame sync, which is eleven set
            // bits.
            assertTrue(id + " is not MP3", (head[0] == 'I' && head[1] == 'D' && head[2] == '3') || ((head[0] & 0xFF) == 0xFF && (head[1] & 0xE0) == 0xE0));
        }
        JSObject utterance = ReadAloud.waitForUtterance(page, events, "c1");
        JSONArray chunks = utterance.getJSONArray("chunks");
        // The text is split on single spaces, so each space-separated word needs its own chunk, in
        // the same order.
        String[] words = utterance.getString("text").split(" ");
        assertEquals(words.length, chunks.length());
        for (int i = 0; i < words.length; i++) {
            assertEquals("WordBoundary", chunks.getJSONObject(i).getString("type"));
            assertEquals(words[i], chunks.getJSONObject(i).getString("text"));
        }
        // The second word's offset is above zero, so offsets follow the audio's timing rather than
        // all being zero.
        assertTrue(chunks.getJSONObject(1).getLong("offset") > 0);

        // Another voice: the next synthesis is asked in it.
        page.call("ttsChangeProviderOptions", Page.options("engineName", "edge", "ttsEngineOptions", ReadAloud.engine("de-German")));
        File german = ReadAloud.utterances(page, "german.json", "g1", "g2", "g3");
        page.call("ttsPlayerStartPlay", Page.options("filePath", "file://" + german.getPath(), "textId", "g1"));
        Page.waitFor(() -> new File(cache, "g1.mp3").length() > 0);
        // The service records every voice name asked for in an ssml request, so the German voice
        // must be among them.
        List<String> asked = Page.edgeTts.requestedVoices;
        assertTrue(asked.toString(), asked.contains("de-German"));
        ReadAloud.stop(page, events);
    }
}
