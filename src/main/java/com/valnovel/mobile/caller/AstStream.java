/*
 * Streams one direction of a call through a translation WebSocket. Uploaded 16 kHz PCM frames go
 * out through feed, binary replies are resampled and framed into the playback queue, and JSON
 * events fill the caption timeline. The direction flag only picks the language pair in the query.
 * Callers wait on awaitReady first, because feed drops audio until the start event. All methods
 * share one lock, and every error goes through failed, which closes everything once and reports
 * one message.
 */
package com.valnovel.mobile.caller;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;

final class AstStream implements AutoCloseable {
    interface Failure { void fail(String message); }
    final CaptionTimeline timeline = new CaptionTimeline(8);
    private final OkHttpClient http; private final StreamPcm resampler = new StreamPcm();
    private final AudioTools.Framer framer = new AudioTools.Framer(); private final AudioTools.Queue output;
    private final Failure failure; private final CompletableFuture<Void> started = new CompletableFuture<>();
    /**
     * Source caption ids still waiting for a translation. Target events take the oldest one, so
     * the Nth source pairs with the Nth translation; more than eight waiting ids stops the stream.
     */
    private final ArrayDeque<Long> pending = new ArrayDeque<>();
    private WebSocket socket; final AtomicLong uploaded = new AtomicLong(), received = new AtomicLong();
    /**
     * An id of 0 means no entry is open for that side, so the next text chunk opens one.
     */
    private boolean closed, muted; private long sourceId, targetId; private String source = "", target = "";

    AstStream(CloudSettings settings, boolean outgoing, AudioTools.Queue output, Failure failure) {
        this(settings, outgoing, output, failure, "https://translate.example");
    }

    AstStream(CloudSettings settings, boolean outgoing, AudioTools.Queue output,
            Failure failure, String endpoint) {
        this.output = output; this.failure = failure;
        // A read timeout of 0 disables it for this long-lived socket, and the ping keeps the link
        // checked. With redirects and retries off, a drop ends in onFailure rather than a silent
        // reconnect.
        http = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS).pingInterval(20, TimeUnit.SECONDS)
                .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false).build();
        String language = outgoing ? "from=zh&to=en" : "from=en&to=zh";
        Request request = new Request.Builder().url(endpoint.replace("https:", "wss:")
                .replace("http:", "ws:") + "/api/ast?" + language)
                .header("Authorization", "Bearer " + settings.deviceToken).build();
        socket = http.newWebSocket(request, new WebSocketListener() {
            @Override public void onMessage(WebSocket ws, String text) { event(text); }
            @Override public void onMessage(WebSocket ws, ByteString bytes) { audio(bytes.toByteArray()); }
            @Override public void onFailure(WebSocket ws, Throwable t, Response r) {
                failed("同传连接失败，请检查后台同传 2.0 权限、额度和网络；未自动重试");
            }
            @Override public void onClosed(WebSocket ws, int code, String reason) {
                failed("同传连接已关闭；未自动重试");
            }
            @Override public void onClosing(WebSocket ws, int code, String reason) {
                // Replies with the same close code, then ends the session as a failure.
                ws.close(code, null);
                failed("同传连接已结束，请检查后台权限或分钟预算");
            }
        });
    }
    void awaitReady() throws Exception { started.get(20, TimeUnit.SECONDS); }
    synchronized void feed(byte[] pcm16k) {
        // Audio before the start event or after close is dropped without error.
        if (closed || !started.isDone() || started.isCompletedExceptionally()) return;
        if (pcm16k.length != AudioTools.FRAME) { failed("输入音频帧无效"); return; }
        // queueSize counts unsent bytes; 32,000 bytes is one second of 16 kHz 16-bit mono.
        if (socket.queueSize() > 32_000) {
            failed("上传积压超过 1 秒，已停止以免延迟持续增加");
            return;
        }
        // While muted, a zero-filled frame of equal length keeps the upload steady.
        byte[] wire = muted ? new byte[pcm16k.length] : pcm16k;
        if (!socket.send(ByteString.of(wire))) { failed("同传上传已断开"); return; }
        uploaded.addAndGet(wire.length);
    }
    synchronized void mute(boolean value) {
        muted = value;
        if (value) { output.clear(); framer.clear(); }
    }
    private synchronized void audio(byte[] pcm24k) {
        try {
            if (closed) return;
            received.addAndGet(pcm24k.length); byte[] mono = resampler.accept(pcm24k);
            try { if (muted) return;
            // The consumer throws once 2,400 ms is queued, and the catch turns that, or a queue
            // overflow, into a failure.
            framer.accept(mono, frame -> { if (output.queuedMillis() >= 2_400) throw new IllegalStateException(); output.add(frame); });
            } finally { Arrays.fill(mono, (byte) 0); }
        } catch (Exception ex) { failed("译音缓冲超过 2.4 秒，已停止；不会继续堆积延迟"); }
        finally { Arrays.fill(pcm24k, (byte) 0); }
    }
    private synchronized void event(String text) {
        if (closed) return;
        try {
            if (text.length() > 20_000) throw new IOException();
            JSONObject root = new JSONObject(text); int event = root.optInt("event"), status = root.optInt("status");
            // Any status other than 0 or 20,000,000, or event 153, counts as a refusal.
            if ((status != 0 && status != 20_000_000) || event == 153) { failed("同传服务拒绝请求，请检查同传 2.0 权限与余额"); return; }
            if (event == 150) {
                // Only a 24,000 Hz announcement is accepted, and only then does awaitReady return.
                if (root.optInt("sampleRate") != 24_000) throw new IOException();
                started.complete(null); return;
            }
            if (event == 152) { failed("同传会话已结束"); return; }
            if (event == 351 && !muted) framer.finish(frame -> { if (output.queuedMillis() >= 2_400) throw new IllegalStateException(); output.add(frame); });
            if (event == 650) { sourceId = timeline.begin(); source = ""; pending.add(sourceId);
                if (pending.size() > 8) throw new IOException(); }
            if (event == 651 || event == 652) {
                if (sourceId == 0) { sourceId = timeline.begin(); source = ""; pending.add(sourceId);
                    if (pending.size() > 8) throw new IOException(); }
                String chunk = root.optString("text");
                // A non-empty 652 replaces the text; otherwise chunks append. For example, 651
                // "he" then 651 "llo" gives "hello", and a following 652 "Hello." replaces it.
                source = event == 652 && !chunk.isEmpty() ? chunk : source + chunk;
                if (source.length() > 16_000) throw new IOException();
                timeline.update(sourceId, source, null, CaptionTimeline.Stage.TRANSLATING);
            }
            // A translation attaches to the oldest waiting source entry, or to a fresh entry if
            // none is waiting.
            if (event == 653) { targetId = pending.isEmpty() ? timeline.begin() : pending.remove(); target = ""; }
            if (event == 654 || event == 655) {
                if (targetId == 0) { targetId = pending.isEmpty() ? timeline.begin() : pending.remove(); target = ""; }
                String chunk = root.optString("text");
                target = event == 655 && !chunk.isEmpty() ? chunk : target + chunk;
                if (target.length() > 16_000) throw new IOException();
                timeline.update(targetId, null, target, CaptionTimeline.Stage.VOICING);
            }
            // Clearing the id after a final chunk makes the next chunk open a new entry.
            if (event == 655) targetId = 0; if (event == 652) sourceId = 0;
        } catch (Exception e) { failed("同传事件格式异常，已停止"); }
    }
    /**
     * started fails with this message before close adds its generic one, so awaitReady reports the
     * real cause; the closed guard lets only the first failure reach the callback.
     */
    private synchronized void failed(String message) {
        if (closed) return;
        started.completeExceptionally(new IOException(message));
        close(); failure.fail(message);
    }
    /**
     * Sets closed first so later callbacks return early, then cancels the socket, wipes the
     * buffers, marks captions interrupted and shuts down the client threads. The instance cannot
     * be reused.
     */
    @Override public synchronized void close() {
        if (closed) return;
        closed = true;
        started.completeExceptionally(new IOException("已取消"));
        if (socket != null) socket.cancel(); resampler.clear(); framer.clear(); output.clear();
        timeline.stop(CaptionTimeline.Stage.INTERRUPTED); http.dispatcher().cancelAll();
        http.connectionPool().evictAll(); http.dispatcher().executorService().shutdown();
    }
}
