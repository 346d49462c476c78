/*
 * Exercises the read-aloud player through Page under Robolectric, calling plugin methods by name
 * and reading back the ttsPlayerStateChanged events that a listener collected. Most tests start a
 * three-item text with play, which returns the audio cache folder once the first item has started.
 * They then drive the player by plugin calls, notification actions, a media-button broadcast or
 * the activity's lifecycle, and check the event order, the speaking flag, cached files and the
 * foreground notification. One test leaves the player out and drives TtsFileHandler directly
 * against a local socket that never replies.
 */
package com.dormevo.aireader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.view.KeyEvent;

import androidx.media3.exoplayer.ExoPlayer;

import com.getcapacitor.JSObject;
import com.garsadex.plugin.capacitor.tts.TtsFileHandler;
import com.garsadex.plugin.capacitor.tts.entity.TtsEngineOptions;
import com.garsadex.plugin.capacitor.utils.GsonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReadAloudPlayerTest {

    /** Starts reading a new three-item text at its first item and waits until it plays. */
    private static File play(Page page, String events, String... textIds) throws Exception {
        // The returned folder is where the tests look for each item's audio, as an .mp3 file named
        // by its text id.
        File cache = ReadAloud.initialize(page, "en-us-EnglishAmerica");
        File texts = ReadAloud.utterances(page, textIds[0] + ".json", textIds);
        assertTrue(page.call("ttsPlayerStartPlay", Page.options("filePath", "file://" + texts.getPath(), "textId", textIds[0])).getBoolean("success"));
        // Waits for the start event of the first id, so callers act on an item that is already
        // playing.
        ReadAloud.waitForEvent(page, events, "start", textIds[0]);
        return cache;
    }

    /**
     * The tests use this flag from the ttsPlayerGetState answer to tell playing from paused or
     * stopped.
     */
    private static boolean speaking(Page page) throws Exception {
        return page.call("ttsPlayerGetState", null).getJSObject("data").getBoolean("speaking");
    }

    private static Notification notification() {
        // Robolectric's shadow of the player service keeps the last foreground notification it
        // posted; it is read again at each call.
        return shadowOf(Page.playerService.get()).getLastForegroundNotification();
    }

    @Test
    public void playsEachUtteranceAndMovesOn() throws Exception {
        Page page = new Page();
        String events = page.listen("ttsPlayerStateChanged");
        // The title set before playback is checked below as the notification's title.
        page.call("ttsPlayerSetMetaData", Page.options("title", "Moby-Dick"));
        play(page, events, "a1", "a2", "a3");
        // Reading the events only after a3 ends means all three items have played.
        ReadAloud.waitForEvent(page, events, "end", "a3");

        List<String> order = new ArrayList<>();
        // Starting below any real time lets the first timeupdate pass the check.
        double lastTime = -1;
        for (JSObject event : ReadAloud.events(page, events)) {
            String state = event.getString("state");
            JSObject utterance = event.getJSObject("utterance");
            // The first loading event carries no utterance, so its step is the bare state, as the
            // expected list shows.
            String step = state + (utterance != null ? " " + utterance.getString("textId") : "");
            // Within one item, timeupdate events are only checked for a time that never goes back;
            // they are kept out of the order.
            if (state.equals("timeupdate")) {
                assertTrue(utterance.getDouble("currentTime") >= lastTime);
                lastTime = utterance.getDouble("currentTime");
            } else if (!state.equals("pause")) {
                // Each utterance's time starts anew after its end.
                if (state.equals("end")) {
                    lastTime = -1;
                }
                order.add(step);
            }
        }
        // Pauses are skipped by the loop, so the order holds whether or not pause events fall
        // between items.
        assertEquals(List.of("loading", "start a1", "end a1", "start a2", "end a2", "start a3", "end a3"), order);
        assertTrue(ReadAloud.states(page, events).contains("timeupdate"));

        Notification shown = notification();
        assertEquals("Moby-Dick", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("It is a way I have of driving off the spleen.", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        List<String> actions = new ArrayList<>();
        for (Notification.Action action : shown.actions) {
            actions.add(action.title.toString());
        }
        assertEquals("Previous", actions.get(0));
        // The middle action's title depends on whether the player counted as playing when the
        // notification was last posted, so either title is accepted.
        assertTrue(List.of("PLAY", "PAUSE").contains(actions.get(1)));
        assertEquals("Next", actions.get(2));
    }

    @Test
    public void pausesResumesAndStops() throws Exception {
        Page page = new Page();
        String events = page.listen("ttsPlayerStateChanged");
        File cache = play(page, events, "b1", "b2", "b3");
        assertTrue(speaking(page));

        page.call("ttsPlayerAction", Page.options("action", "pause"));
        // The newest event must be the pause, not just some earlier pause.
        Page.waitFor(() -> ReadAloud.states(page, events).get(ReadAloud.states(page, events).size() - 1).equals("pause"));
        assertFalse(speaking(page));
        page.call("ttsPlayerAction", Page.options("action", "resume"));
        // Resumption counts only when a start comes later than the last pause.
        Page.waitFor(() -> ReadAloud.states(page, events).lastIndexOf("start") > ReadAloud.states(page, events).lastIndexOf("pause"));
        assertTrue(speaking(page));

        ReadAloud.stop(page, events);
        // The stop event names b1, the item that was playing.
        assertNotNull(ReadAloud.waitForEvent(page, events, "stop", "b1"));
        assertFalse(new File(cache, "b1.mp3").exists());
        assertFalse(new File(cache, "b2.mp3").exists());
        assertFalse(speaking(page));

        // A file that does not exist makes ttsPlayerStartPlay answer success false, even with no
        // textId given.
        assertFalse(page.call("ttsPlayerStartPlay", Page.options("filePath", "file:///nowhere.json")).getBoolean("success"));
    }

    @Test
    public void settingsReachThePlayer() throws Exception {
        Page page = new Page();
        page.call("ttsSetSettings", Page.options("rate", 1.5, "volume", 0.5));
        // Page.settle runs between the call and the check so that the settings reach the service
        // before its ExoPlayer is read.
        Page.settle();
        // The service's private exoPlayer field is read by reflection, so renaming that field
        // breaks this test.
        ExoPlayer player = ReflectionHelpers.getField(Page.playerService.get(), "exoPlayer");
        assertEquals(1.5f, player.getPlaybackParameters().speed, 1e-6);
        assertEquals(0.5f, player.getVolume(), 1e-6);
        // Calling ttsSetSettings with no options brings the speed back to 1.0.
        page.call("ttsSetSettings", null);
        Page.settle();
        assertEquals(1.0f, player.getPlaybackParameters().speed, 1e-6);
    }

    @Test
    public void resetsAudiosAndDisposes() throws Exception {
        Page page = new Page();
        String events = page.listen("ttsPlayerStateChanged");
        File cache = play(page, events, "c1", "c2", "c3");
        // Waiting for the third item's audio ensures the reset has files to remove.
        Page.waitFor(() -> new File(cache, "c3.mp3").exists());
        page.call("ttsPlayerAction", Page.options("action", "pause"));
        page.call("resetTextAudios", null);
        // The files are checked right after resetTextAudios with no wait, so the removal must be
        // done by the time the call answers.
        assertFalse(new File(cache, "c1.mp3").exists());
        assertFalse(new File(cache, "c3.mp3").exists());

        page.call("ttsDispose", null);
        // After ttsDispose, Robolectric lists an unbound service connection, showing that the
        // player service was unbound.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().isEmpty());
        Page.waitFor(() -> ReadAloud.states(page, events).contains("stop"));
        // The file handler's own cleanup follows the stop on the same worker.
        for (int i = 0; i < 20; i++) {
            Page.settle();
        }
    }

    @Test
    public void mediaControlsReachTheReader() throws Exception {
        Page page = new Page();
        String events = page.listen("ttsPlayerStateChanged");
        play(page, events, "d1", "d2", "d3");
        // Waiting for the PAUSE title makes sure that sending the middle action pauses rather than
        // plays.
        Page.waitFor(() -> notification().actions[1].title.toString().equals("PAUSE"));

        // Sends the middle action's PendingIntent as a tap on it would.
        notification().actions[1].actionIntent.send();
        ReadAloud.waitForEvent(page, events, "pause", "d1");
        assertFalse(speaking(page));
        // The third action, Next, must move playback on to d2.
        notification().actions[2].actionIntent.send();
        ReadAloud.waitForEvent(page, events, "start", "d2");

        // The broadcast is limited to the app's package; its pause key must pause d2 just as the
        // notification pause did for d1.
        Intent mediaButton = new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(page.activity.getPackageName());
        mediaButton.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        page.activity.sendBroadcast(mediaButton);
        ReadAloud.waitForEvent(page, events, "pause", "d2");
        assertFalse(speaking(page));
        ReadAloud.stop(page, events);
    }

    /** Caching that hangs on a silent service gives way, after the stall time, to the next request. */
    @Test
    public void aStalledCachingTaskGivesWayToTheNextRequest() throws Exception {
        Page page = new Page();
        File cache = new File(page.activity.getCacheDir(), "stalled");
        File texts = ReadAloud.utterances(page, "f1.json", "f1", "f2", "f3", "f4");
        // f4's audio was cached before; f1 waits on a service that takes the connection and never answers.
        assertTrue(cache.mkdirs());
        // One byte is enough for f4's audioUrl to become its path in this cache.
        Files.write(new File(cache, "f4.mp3").toPath(), new byte[] {1});
        // The current address is kept so the finally block can put it back.
        String service = System.getProperty("garsadex.edgetts.url");
        // Port 0 lets the OS pick a free port; connections complete in the backlog of 50, but
        // nothing ever reads or answers them.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            System.setProperty("garsadex.edgetts.url", "http://127.0.0.1:" + silent.getLocalPort());
            TtsFileHandler files = new TtsFileHandler(page.activity, null);
            files.reset("edge", cache.getPath(), GsonUtils.fromJson(ReadAloud.engine("en-us-EnglishAmerica").toString(), TtsEngineOptions.class));
            files.getUtterance(texts.getPath(), "f1");
            // Caching from index 0 starts with f1, whose request hangs on the silent socket.
            files.startCachingAudio(0);
            // This sleep must outlast the stall time after which the hung task gives way.
            Thread.sleep(12_500);
            // Index 3 is f4, whose file already exists.
            files.startCachingAudio(3);
            // Polls up to 50 times at 100 ms, about 5 s, for f4's audioUrl to be set.
            for (int i = 0; i < 50 && files.getUtteranceByIndex(3).audioUrl == null; i++) {
                Thread.sleep(100);
            }
            assertEquals(new File(cache, "f4.mp3").getPath(), files.getUtteranceByIndex(3).audioUrl);
            files.dispose();
        } finally {
            // Puts the earlier address back even when an assert fails.
            System.setProperty("garsadex.edgetts.url", service);
        }
    }

    @Test
    public void holdsEventsInTheBackground() throws Exception {
        Page page = new Page();
        String events = page.listen("ttsPlayerStateChanged");
        play(page, events, "e1", "e2", "e3");
        // Pausing the activity controller sends the page to the background while the player keeps
        // playing.
        page.controller.pause();
        // The number of events seen so far; none may be added while the page is in the background.
        int shown = ReadAloud.states(page, events).size();
        // In the background e1 ends and e2 plays for a while.
        Page.waitFor(() -> notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Having"));
        // Many settle rounds give any event delivered in the background the chance to show up and
        // fail the next assert.
        for (int i = 0; i < 100; i++) {
            Page.settle();
        }
        assertEquals(shown, ReadAloud.states(page, events).size());

        // Resuming the activity releases the events held meanwhile.
        page.controller.resume();
        Page.settle();
        List<JSObject> all = ReadAloud.events(page, events);
        List<String> held = ReadAloud.states(page, events).subList(shown, all.size());
        // No state is held twice, so the held events are one end, one pause, one start and one
        // timeupdate.
        assertEquals(held.size(), new HashSet<>(held).size());
        assertEquals(new HashSet<>(List.of("end", "pause", "start", "timeupdate")), new HashSet<>(held));
        // Events of one device millisecond keep no order among themselves; timeupdate comes last.
        assertEquals("timeupdate", held.get(held.size() - 1));
        // The held end belongs to e1 and the held start to e2, matching the move to the next item
        // while in the background.
        assertEquals("e1", all.get(shown + held.indexOf("end")).getJSObject("utterance").getString("textId"));
        assertEquals("e2", all.get(shown + held.indexOf("start")).getJSObject("utterance").getString("textId"));
        ReadAloud.stop(page, events);
    }
}
