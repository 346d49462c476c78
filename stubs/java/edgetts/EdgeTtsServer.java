/*
 * serve refuses a request unless Sec-MS-GEC matches the token, then NanoWSD passes WebSocket
 * upgrades to openWebSocket and the rest to serveHttp, which answers only the voices path. On the
 * synthesis socket only text frames holding Path:ssml are acted on: synthesize runs espeak-ng and
 * then lame in temporary files, sends the MP3 in 4096-byte binary frames, then one metadata
 * message per word, then turn.end. The voices list is built once, in the constructor, and
 * requestedVoices is appended to under its own lock.
 */
package edgetts;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

/**
 * STAND-IN for Microsoft's Edge read-aloud service, which can't be reached here. It serves the
 * same protocol on 127.0.0.1: the voices list over HTTP (espeak-ng's own voices) and synthesis
 * over a WebSocket (speech.config, then ssml with an X-RequestId; answers binary Path:audio
 * frames, one Path:audio.metadata WordBoundary per word, then Path:turn.end). Speech is made by
 * espeak-ng and encoded to MP3 by lame. Requests whose Sec-MS-GEC does not match the
 * TrustedClientToken and the current (or previous) five-minute window are refused.
 * Run alone: {@code main} prints the address to give EdgeTtsAudioProvider (system property
 * garsadex.edgetts.url).
 */
public class EdgeTtsServer extends NanoWSD {
    private static final String VOICES_PATH = "/consumer/speech/synthesize/readaloud/voices/list";
    private static final String SYNTH_PATH = "/consumer/speech/synthesize/readaloud/edge/v1";
    private static final long WIN_EPOCH_OFFSET = 11644473600L;
    private static final int AUDIO_FRAME_BYTES = 4096;
    private static final Pattern VOICE = Pattern.compile("<voice name=\"([^\"]*)\">");
    private static final Pattern LANG = Pattern.compile("xml:lang=\"([^\"]*)\"");
    private static final Pattern TEXT = Pattern.compile("<prosody[^>]*>(.*)</prosody>", Pattern.DOTALL);

    /** ShortName to espeak-ng language, from {@code espeak-ng --voices}. */
    private final Map<String, String> voiceLanguages = new LinkedHashMap<>();
    private final JsonArray voices = new JsonArray();
    /** Every voice name asked for in an ssml request, in order. */
    public final List<String> requestedVoices = new ArrayList<>();

    public EdgeTtsServer() throws IOException {
        super("127.0.0.1", 0);
        for (String line : run("espeak-ng", "--voices").split("\n")) {
            String[] cols = line.trim().split("\\s+");
            if (cols.length < 5 || cols[0].equals("Pty")) {
                continue;
            }
            String shortName = cols[1] + "-" + cols[3].replaceAll("[^A-Za-z0-9]", "");
            voiceLanguages.put(shortName, cols[1]);
            JsonObject voice = new JsonObject();
            voice.addProperty("ShortName", shortName);
            voice.addProperty("Locale", cols[1]);
            voice.addProperty("FriendlyName", "espeak-ng " + cols[3].replace('_', ' ') + " - " + cols[1]);
            voice.addProperty("Gender", cols[2].endsWith("F") ? "Female" : "Male");
            voices.add(voice);
        }
    }

    public static void main(String[] args) throws IOException {
        EdgeTtsServer server = new EdgeTtsServer();
        server.start(0, false);
        System.out.println("Edge TTS stand-in: -Dgarsadex.edgetts.url=" + server.url());
    }

    public String url() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    @Override
    public Response serve(IHTTPSession session) {
        Map<String, String> query = session.getParms();
        String token = query.containsKey("TrustedClientToken") ? query.get("TrustedClientToken") : query.get("trustedclienttoken");
        if (token == null || !isValidGec(token, query.get("Sec-MS-GEC"))) {
            return newFixedLengthResponse(Response.Status.FORBIDDEN, MIME_PLAINTEXT, "Sec-MS-GEC refused");
        }
        return super.serve(session);
    }

    @Override
    protected Response serveHttp(IHTTPSession session) {
        if (!VOICES_PATH.equals(session.getUri())) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
        }
        return newFixedLengthResponse(Response.Status.OK, "application/json", voices.toString());
    }

    private static boolean isValidGec(String token, String gec) {
        long window = System.currentTimeMillis() / 1000 + WIN_EPOCH_OFFSET;
        window -= window % 300;
        return gec != null && (gec.equals(gec(window, token)) || gec.equals(gec(window - 300, token)));
    }

    private static String gec(long windowSeconds, String token) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((windowSeconds * 10_000_000L + token).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession session) {
        if (!SYNTH_PATH.equals(session.getUri())) {
            return null;
        }
        return new WebSocket(session) {
            @Override
            protected void onOpen() {
            }

            @Override
            protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
            }

            @Override
            protected void onMessage(WebSocketFrame frame) {
                String message = frame.getTextPayload();
                // speech.config is dropped here like any other non-ssml message, so the output
                // format it names has no effect and the audio is always lame's 48 kbps MP3,
                // whereas the real service encodes in the format speech.config asks for.
                if (message == null || !message.contains("Path:ssml")) {
                    return;
                }
                try {
                    synthesize(this, message);
                } catch (IOException e) {
                    onException(e);
                }
            }

            @Override
            protected void onPong(WebSocketFrame pong) {
            }

            @Override
            protected void onException(IOException exception) {
            }
        };
    }

    private void synthesize(WebSocket socket, String message) throws IOException {
        String requestId = header(message, "X-RequestId:");
        String ssml = message.substring(message.indexOf("\r\n\r\n") + 4);
        String voiceName = find(VOICE, ssml, "");
        synchronized (requestedVoices) {
            requestedVoices.add(voiceName);
        }
        String language = voiceLanguages.getOrDefault(voiceName, find(LANG, ssml, "en").toLowerCase(Locale.ROOT));
        // Only the text inside prosody is kept, and its rate, pitch and volume are ignored, so
        // espeak-ng speaks at its defaults, whereas the real service applies them.
        String text = find(TEXT, ssml, "").trim();
        String spoken = text.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");

        File wav = File.createTempFile("edgetts", ".wav");
        File mp3 = new File(wav.getPath().replace(".wav", ".mp3"));
        try {
            run("espeak-ng", "-v", language, "-w", wav.getPath(), spoken);
            run("lame", "--quiet", "-b", "48", wav.getPath(), mp3.getPath());
            byte[] audio = Files.readAllBytes(mp3.toPath());
            for (int start = 0; start < audio.length; start += AUDIO_FRAME_BYTES) {
                byte[] header = ("X-RequestId:" + requestId + "\r\nContent-Type:audio/mpeg\r\nPath:audio\r\n").getBytes(StandardCharsets.UTF_8);
                int length = Math.min(AUDIO_FRAME_BYTES, audio.length - start);
                ByteBuffer frame = ByteBuffer.allocate(2 + header.length + length).order(ByteOrder.BIG_ENDIAN);
                frame.putShort((short) header.length).put(header).put(audio, start, length);
                socket.send(frame.array());
            }
            // Word boundaries share the audio's real length by the words' lengths (100 ns units).
            long totalTicks = wavDurationTicks(wav);
            String[] words = text.isEmpty() ? new String[0] : text.split("\\s+");
            long letters = 0;
            for (String word : words) {
                letters += word.length();
            }
            long offset = 0;
            for (String word : words) {
                long duration = letters == 0 ? 0 : totalTicks * word.length() / letters;
                JsonObject data = new JsonObject();
                data.addProperty("Offset", offset);
                data.addProperty("Duration", duration);
                JsonObject wordText = new JsonObject();
                wordText.addProperty("Text", word);
                wordText.addProperty("Length", word.length());
                wordText.addProperty("BoundaryType", "WordBoundary");
                data.add("text", wordText);
                JsonObject boundary = new JsonObject();
                boundary.addProperty("Type", "WordBoundary");
                boundary.add("Data", data);
                JsonArray metadata = new JsonArray();
                metadata.add(boundary);
                JsonObject body = new JsonObject();
                body.add("Metadata", metadata);
                socket.send("X-RequestId:" + requestId + "\r\nContent-Type:application/json; charset=utf-8\r\nPath:audio.metadata\r\n\r\n" + body);
                offset += duration;
            }
            socket.send("X-RequestId:" + requestId + "\r\nContent-Type:application/json; charset=utf-8\r\nPath:turn.end\r\n\r\n{}");
        } finally {
            wav.delete();
            mp3.delete();
        }
    }

    /** A WAV file's length in 100 ns units, from its header's byte rate and its data size. */
    private static long wavDurationTicks(File wav) throws IOException {
        byte[] bytes = Files.readAllBytes(wav.toPath());
        int byteRate = ByteBuffer.wrap(bytes, 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        return (bytes.length - 44) * 10_000_000L / byteRate;
    }

    private static String header(String message, String name) {
        int start = message.indexOf(name) + name.length();
        return message.substring(start, message.indexOf("\r\n", start)).trim();
    }

    private static String find(Pattern pattern, String text, String fallback) {
        Matcher matcher = pattern.matcher(text);
        return matcher.find() ? matcher.group(1) : fallback;
    }

    private static String run(String... command) throws IOException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        try (InputStream in = process.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            if (process.waitFor() != 0) {
                throw new IOException(String.join(" ", command) + " failed: " + out);
            }
            return out.toString(StandardCharsets.UTF_8);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }
}
