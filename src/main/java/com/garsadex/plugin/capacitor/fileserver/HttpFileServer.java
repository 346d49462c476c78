/*
 * Lets the web page read local files in two ways: a NanoHTTPD server on the loopback address,
 * which answers a GET whose URI is an absolute file path with that file's bytes, and a direct read
 * that returns a byte range as base64. The server field is the state that start, stop and
 * isServerRunning share, and all three are synchronized on this object, so a check-and-start
 * cannot interleave with a stop. readFileChunk never touches the server and works whether or not
 * it runs.
 */
package com.garsadex.plugin.capacitor.fileserver;

import android.app.Activity;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;

import fi.iki.elonen.NanoHTTPD;

/**
 * Serves files on 127.0.0.1: a GET for {@code <url>/<absolute file path>} answers the file's bytes.
 */
public class HttpFileServer implements IHttpFileServer {
    /**
     * Binding to the loopback address keeps the socket reachable only from the device itself.
     */
    private static final String HOST = "127.0.0.1";
    private final Activity activity;
    /**
     * Null until a start succeeds and again after a stop; a server that has died stays set but
     * fails isAlive.
     */
    private NanoHTTPD server;

    public HttpFileServer(Activity activity) {
        this.activity = activity;
    }

    /**
     * Uses the "port" option, else a free port. A second start answers the running server.
     */
    @Override
    public synchronized void startServer(PluginCall call) {
        // A fresh server is built only when none exists or the last one is no longer alive;
        // otherwise the running server's port is answered and a different "port" option has no
        // effect.
        if (server == null || !server.isAlive()) {
            // Port 0 lets the system pick a free port, and the real port is read back from
            // getListeningPort below.
            NanoHTTPD newServer = new NanoHTTPD(HOST, call.getInt("port", 0)) {
                @Override
                public Response serve(IHTTPSession session) {
                    // The request URI is taken as the file path itself, so "/data/.../book.txt"
                    // names an absolute path.
                    return serveFile(session.getUri());
                }
            };
            try {
                // The true flag makes the server threads daemons, so they do not keep the process
                // alive.
                newServer.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
            } catch (IOException e) {
                call.reject("Failed to start server: " + e.getMessage());
                return;
            }
            // Assigned only after start succeeds, so a failed start leaves the field as it was.
            server = newServer;
        }
        JSObject ret = new JSObject();
        ret.put("port", server.getListeningPort());
        ret.put("url", "http://" + HOST + ":" + server.getListeningPort());
        call.resolve(ret);
    }

    private NanoHTTPD.Response serveFile(String path) {
        File file = new File(path);
        // Directories and missing paths both answer 404.
        if (!file.isFile()) {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not found");
        }
        try {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, getMimeType(file.getName()), new FileInputStream(file), file.length());
        } catch (IOException e) {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, e.getMessage());
        }
    }

    private static String getMimeType(String fileName) {
        // Only the text after the last dot counts, lowercased: "Book.TXT" looks up "txt"; no dot
        // or an unknown extension falls back to application/octet-stream.
        int dot = fileName.lastIndexOf('.');
        String mimeType = dot < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.US));
        return mimeType != null ? mimeType : "application/octet-stream";
    }

    @Override
    public synchronized void stopServer(PluginCall call) {
        // A second stop finds null and just resolves.
        if (server != null) {
            server.stop();
            server = null;
        }
        call.resolve();
    }

    /**
     * Answers {data, size}: the base64 of at most "length" bytes from "offset", and the file's length.
     */
    @Override
    public void readFileChunk(PluginCall call) {
        String path = call.getString("path");
        if (path == null || path.isEmpty()) {
            call.reject("Missing 'path' parameter");
            return;
        }
        if (path.startsWith("file://")) {
            path = path.substring(7);
        }
        File file = new File(path);
        if (!file.isFile()) {
            call.reject("File not found: " + path);
            return;
        }
        // With no "length" option nothing is read, and only the size is useful.
        long offset = call.getData().optLong("offset", 0);
        long length = call.getData().optLong("length", 0);
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long size = raf.length();
            // The length is clipped to the bytes left after offset and never goes below zero: for
            // a 16-byte file, offset 5 and length 2 give 2, offset 14 and length 10 give 2, and
            // offset 20 gives 0.
            byte[] buffer = new byte[(int) Math.max(0, Math.min(length, size - offset))];
            // The seek is clamped to the file's end, so an offset past it reads the empty buffer.
            raf.seek(Math.min(offset, size));
            raf.readFully(buffer);
            JSObject ret = new JSObject();
            // NO_WRAP keeps the base64 on a single line.
            ret.put("data", Base64.encodeToString(buffer, Base64.NO_WRAP));
            ret.put("size", size);
            call.resolve(ret);
        } catch (IOException e) {
            call.reject(e.getMessage());
        }
    }

    @Override
    public synchronized void isServerRunning(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("running", server != null && server.isAlive());
        call.resolve(ret);
    }
}
