/*
 * Drives the local file server through the plugin from start to stop in one sequence, since each
 * step depends on the server state the one before left. A second start must answer the same URL, a
 * real HTTP GET on the loopback URL must return a file's bytes and type, a missing file gives 404,
 * a chunk read decodes to the expected bytes, and stopping twice succeeds.
 */
package com.dormevo.aireader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileServerTest {

    @Test
    public void servesFilesAndChunksUntilStopped() throws Exception {
        Page page = new Page();
        File book = new File(page.activity.getFilesDir(), "book.txt");
        Files.write(book.toPath(), "Call me Ishmael.".getBytes(StandardCharsets.UTF_8));

        JSObject started = page.call("startServer", null).getJSObject("data");
        String url = started.getString("url");
        assertEquals("http://127.0.0.1:" + started.getInt("port"), url);
        // The second start reuses the running server, so the URL is unchanged.
        assertEquals(url, page.call("startServer", null).getJSObject("data").getString("url"));
        assertTrue(page.call("isServerRunning", null).getJSObject("data").getBoolean("running"));

        // The URL is the base plus the file's absolute path; the ".txt" ending makes the type
        // text/plain.
        HttpURLConnection found = (HttpURLConnection) new URL(url + book.getAbsolutePath()).openConnection();
        try (InputStream in = found.getInputStream()) {
            assertEquals(200, found.getResponseCode());
            assertEquals("text/plain", found.getContentType());
            assertArrayEquals(Files.readAllBytes(book.toPath()), in.readAllBytes());
        }
        HttpURLConnection missing = (HttpURLConnection) new URL(url + book.getAbsolutePath() + ".gone").openConnection();
        assertEquals(404, missing.getResponseCode());

        // Bytes 5 and 6 of the 16-byte "Call me Ishmael." are "me", and size is the full length.
        JSObject chunk = page.call("readFileChunk", Page.options("path", book.getAbsolutePath(), "offset", 5, "length", 2)).getJSObject("data");
        assertEquals("me", new String(Base64.decode(chunk.getString("data"), Base64.DEFAULT), StandardCharsets.UTF_8));
        assertEquals(book.length(), chunk.getLong("size"));
        // A missing file and a missing path both reject.
        assertFalse(page.call("readFileChunk", Page.options("path", book.getAbsolutePath() + ".gone")).getBoolean("success"));
        assertFalse(page.call("readFileChunk", null).getBoolean("success"));

        assertTrue(page.call("stopServer", null).getBoolean("success"));
        assertFalse(page.call("isServerRunning", null).getJSObject("data").getBoolean("running"));
        // Stopping again finds no server and still succeeds.
        assertTrue(page.call("stopServer", null).getBoolean("success"));
    }
}
