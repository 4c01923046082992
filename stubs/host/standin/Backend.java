/*
 * Stand-in for the company's backend and, in the legacy direct mode, the speech and translation
 * providers: one MockWebServer serving TLS on 127.0.0.1:443 for every host the app calls (the
 * hosts file in stubs/ points the names here, and the JVM is told to trust this server's own
 * certificate authority). No package here translates, recognizes or speaks these languages, so
 * each answer is computed from the request: what was heard (its length and level), the text marked
 * for its target language, a tone as long as the text. The admin side issues activation codes and
 * sets one set of flags (ready, cloud voice, streaming engine) that every device shares.
 */
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Backend extends Dispatcher {
    private static final String[] HOSTS = {"gateway.example", "translate.example", "service.example",
            "openspeech.bytedance.com", "api.deepseek.com", "api.minimax.cn"};
    private static Backend running;
    private final MockWebServer server = new MockWebServer();
    private final SecureRandom random = new SecureRandom();
    private final Set<String> codes = new HashSet<>();
    private final Map<String, JSONObject> devices = new HashMap<>();
    private final AtomicInteger names = new AtomicInteger(), streams = new AtomicInteger();
    private boolean ready = true, cloudVoice, ast;

    /** Starts the stand-in once per class loader and makes the JVM trust it. */
    public static synchronized Backend start() throws Exception {
        if (running != null) return running;
        HeldCertificate root = new HeldCertificate.Builder().certificateAuthority(0).commonName("standin root").build();
        HeldCertificate.Builder leaf = new HeldCertificate.Builder().commonName("standin backend").signedBy(root);
        for (String host : HOSTS) leaf.addSubjectAlternativeName(host);
        HandshakeCertificates server = new HandshakeCertificates.Builder().heldCertificate(leaf.build(), root.certificate()).build();
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("standin", root.certificate());
        File file = File.createTempFile("standin-trust", ".p12");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) { trust.store(out, "standin".toCharArray()); }
        System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        Backend backend = new Backend();
        backend.server.useHttps(server.sslSocketFactory(), false);
        backend.server.setDispatcher(backend);
        backend.server.start(InetAddress.getByName("127.0.0.1"), 443);
        running = backend;
        return backend;
    }

    // ---- Admin side ----

    /** Issues a one-time activation code (40 lowercase hex). */
    public synchronized String issueCode() { String code = hex(20); codes.add(code); return code; }

    /** Sets what /api/device answers for every device: ready, cloud voice allowed, streaming engine. */
    public synchronized void device(boolean ready, boolean cloudVoice, boolean ast) {
        this.ready = ready; this.cloudVoice = cloudVoice; this.ast = ast;
    }

    /** How many streaming interpretation sockets are open now. */
    public int openStreams() { return streams.get(); }

    private String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return hex(value);
    }

    private static String hex(byte[] value) {
        StringBuilder out = new StringBuilder();
        for (byte b : value) out.append(String.format("%02x", b));
        return out.toString();
    }

    // ---- Requests ----

    @Override public MockResponse dispatch(RecordedRequest request) {
        try {
            String path = request.getRequestUrl().encodedPath(), host = request.getRequestUrl().host();
            boolean gateway = host.endsWith(".example");
            if (path.equals("/api/activate")) return activate(new JSONObject(request.getBody().readUtf8()));
            if (gateway && !authorized(request.getHeader("Authorization"))) return new MockResponse().setResponseCode(401);
            // Any Authorization or X-Api-Key header that is not blank passes here, whatever its
            // value, whereas the real speech, chat and voice services refuse a key they did not
            // issue.
            if (!gateway && blank(request.getHeader("Authorization")) && blank(request.getHeader("X-Api-Key")))
                return new MockResponse().setResponseCode(401);
            switch (path) {
                case "/api/device": return json(new JSONObject().put("ready", ready).put("cloudVoice", cloudVoice).put("engine", ast ? "ast" : "lanes"));
                case "/api/translate": {
                    JSONObject body = new JSONObject(request.getBody().readUtf8());
                    return completion(body.getString("text"), body.getString("to"));
                }
                case "/chat/completions": {
                    JSONArray messages = new JSONObject(request.getBody().readUtf8()).getJSONArray("messages");
                    String system = messages.getJSONObject(0).getString("content");
                    // The answer is the user message with the language named after " into " in the
                    // system prompt put in front of it, whereas a real chat-completions service
                    // returns text written by its model.
                    int into = system.indexOf(" into ");
                    return completion(messages.getJSONObject(1).getString("content"),
                            system.substring(into + 6, system.indexOf('.', into)));
                }
                // The gateway voice path and the direct text-to-speech path both get the same
                // generated tone, not synthesized speech as a real text-to-speech service returns,
                // so only the tone's length depends on the text.
                case "/api/voice": case "/v1/t2a_v2": return voice(new JSONObject(request.getBody().readUtf8()).getString("text"));
                case "/api/chat-transcribe": return transcribe(request.getBody().readByteArray());
                // Both recognition paths report only the seconds heard and the loudest sample,
                // never words recognized from the audio as the real recognition service does.
                case "/api/asr": case "/api/v3/sauc/bigmodel_nostream":
                    return new MockResponse().withWebSocketUpgrade(new Recognition(request.getRequestUrl().queryParameter("language")));
                case "/api/ast":
                    return new MockResponse().withWebSocketUpgrade(new Interpretation(request.getRequestUrl().queryParameter("from"),
                            request.getRequestUrl().queryParameter("to"), streams));
                default: return new MockResponse().setResponseCode(404);
            }
        } catch (Exception e) {
            return new MockResponse().setResponseCode(400).setBody("{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
        }
    }

    private static boolean blank(String value) { return value == null || value.trim().isEmpty() || value.trim().equals("Bearer"); }

    private synchronized boolean authorized(String header) {
        return header != null && header.startsWith("Bearer ") && devices.containsKey(header.substring(7));
    }

    private synchronized MockResponse activate(JSONObject body) throws Exception {
        if (!codes.remove(body.optString("code"))) return new MockResponse().setResponseCode(401);
        String token = hex(32);
        JSONObject device = new JSONObject().put("name", "手机 " + names.incrementAndGet());
        devices.put(token, device);
        return json(new JSONObject().put("token", token).put("device", device));
    }

    private static MockResponse json(JSONObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    /** The text marked for its target language, as a chat completion. */
    private static MockResponse completion(String text, String target) throws Exception {
        String translated = "[" + target + "] " + text;
        return json(new JSONObject()
                .put("choices", new JSONArray().put(new JSONObject().put("finish_reason", "stop")
                        .put("message", new JSONObject().put("role", "assistant").put("content", translated))))
                .put("usage", new JSONObject().put("prompt_tokens", text.length()).put("completion_tokens", translated.length())));
    }

    /** A tone as long as the text: 80 ms a character, 16 kHz mono PCM, hex encoded. */
    private static MockResponse voice(String text) throws Exception {
        byte[] pcm = tone(text.length() * 1_280, 16_000);
        return json(new JSONObject().put("base_resp", new JSONObject().put("status_code", 0))
                .put("extra_info", new JSONObject().put("audio_sample_rate", 16_000).put("audio_channel", 1)
                        .put("audio_format", "pcm").put("usage_characters", text.length()))
                .put("data", new JSONObject().put("audio", hex(pcm))));
    }

    static byte[] tone(int samples, int rate) {
        ByteBuffer pcm = ByteBuffer.allocate(samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) pcm.putShort((short) (6_000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        return pcm.array();
    }

    static int peak(byte[] pcm, int length) {
        int peak = 0;
        for (int i = 0; i + 1 < length; i += 2) peak = Math.max(peak, Math.abs((short) (pcm[i] & 255 | pcm[i + 1] << 8)));
        return peak;
    }

    static String heard(String language, double seconds, int peak) {
        return language != null && language.startsWith("zh")
                ? String.format(Locale.ROOT, "听到 %.1f 秒语音，峰值 %d", seconds, peak)
                : String.format(Locale.ROOT, "Heard %.1f seconds of speech, peak %d", seconds, peak);
    }

    private static MockResponse transcribe(byte[] ogg) throws Exception {
        byte[] pcm;
        try { pcm = OggOpus.decode(ogg); }
        catch (Exception e) { return new MockResponse().setResponseCode(415).setBody("{\"error\":\"不是 Ogg Opus 语音\"}"); }
        return json(new JSONObject().put("text", String.format(Locale.ROOT, "Voice message of %.1f seconds, peak %d",
                OggOpus.seconds(ogg), peak(pcm, pcm.length))));
    }

    /** Streaming recognition in the binary frames of the recognition protocol. */
    private static final class Recognition extends WebSocketListener {
        private String language;
        private long bytes; private int peak, sequence, packets;
        Recognition(String language) { this.language = language; }

        @Override public synchronized void onMessage(WebSocket socket, ByteString message) {
            try {
                ByteBuffer frame = ByteBuffer.wrap(message.toByteArray());
                int type = (frame.get(1) & 0xff) >> 4, flags = frame.get(1) & 0x0f;
                frame.position((frame.get(0) & 0x0f) * 4);
                if ((flags & 1) != 0) frame.getInt();
                byte[] payload = new byte[frame.getInt()];
                frame.get(payload);
                if (type == 1) {
                    JSONObject audio = new JSONObject(new String(payload, StandardCharsets.UTF_8)).optJSONObject("audio");
                    if (language == null && audio != null) language = audio.optString("language");
                    reply(socket, 1, "{}");
                    return;
                }
                bytes += payload.length; peak = Math.max(peak, peak(payload, payload.length));
                boolean last = (flags & 2) != 0;
                if (last || ++packets % 3 == 0) {
                    String text = heard(language, bytes / 32_000.0, peak);
                    reply(socket, last ? 3 : 1, new JSONObject().put("result", new JSONObject().put("text", text)).toString());
                }
            } catch (Exception e) {
                byte[] text = "bad frame".getBytes(StandardCharsets.UTF_8);
                socket.send(ByteString.of(ByteBuffer.allocate(12 + text.length).put((byte) 0x11).put((byte) 0xf0)
                        .put((byte) 0).put((byte) 0).putInt(45000001).putInt(text.length).put(text).array()));
            }
        }

        private void reply(WebSocket socket, int flags, String json) {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            ByteBuffer frame = ByteBuffer.allocate(12 + body.length);
            frame.put((byte) 0x11).put((byte) (9 << 4 | flags)).put((byte) 0x10).put((byte) 0)
                    .putInt(++sequence).putInt(body.length).put(body);
            socket.send(ByteString.of(frame.array()));
        }
    }

    /**
     * Streaming interpretation: each speech segment heard comes back as captions and a 24 kHz
     * voice, sent at the pace it plays.
     */
    private static final class Interpretation extends WebSocketListener {
        private final String from, to;
        private final AtomicInteger streams;
        private final ScheduledExecutorService out = Executors.newSingleThreadScheduledExecutor();
        private long speech; private int peak, quiet; private boolean open;
        Interpretation(String from, String to, AtomicInteger streams) { this.from = from; this.to = to; this.streams = streams; }

        /** Counts this socket once when it opens and once when it ends, however it ends. */
        private synchronized void open(boolean value) { if (open != value) { open = value; streams.addAndGet(value ? 1 : -1); } }

        @Override public void onOpen(WebSocket socket, Response response) {
            open(true);
            socket.send(event(150, "sampleRate", 24_000));
        }

        @Override public synchronized void onMessage(WebSocket socket, ByteString message) {
            byte[] pcm = message.toByteArray();
            int level = peak(pcm, pcm.length);
            if (level > 600) { speech += pcm.length; peak = Math.max(peak, level); quiet = 0; return; }
            if (speech == 0 || ++quiet < 5) return;
            String source = heard(from, speech / 32_000.0, peak), target = "[" + to + "] " + source;
            speech = 0; peak = 0; quiet = 0;
            byte[] voice = tone(target.length() * 1_920, 24_000);
            out.execute(() -> {
                socket.send(event(650, null, null));
                socket.send(event(651, "text", source.substring(0, source.length() / 2)));
                socket.send(event(652, "text", source));
                socket.send(event(653, null, null));
                socket.send(event(654, "text", target.substring(0, target.length() / 2)));
                socket.send(event(655, "text", target));
                for (int at = 0; at < voice.length; at += 9_600) {
                    socket.send(ByteString.of(voice, at, Math.min(9_600, voice.length - at)));
                    try { Thread.sleep(200); } catch (InterruptedException stopped) { return; }
                }
                socket.send(event(351, null, null));
            });
        }

        @Override public void onClosing(WebSocket socket, int code, String reason) { open(false); out.shutdownNow(); socket.close(1000, null); }
        @Override public void onFailure(WebSocket socket, Throwable failure, Response response) { open(false); out.shutdownNow(); }

        private static String event(int event, String key, Object value) {
            try {
                JSONObject body = new JSONObject().put("event", event);
                if (key != null) body.put(key, value);
                return body.toString();
            } catch (Exception e) { throw new IllegalStateException(e); }
        }
    }
}
