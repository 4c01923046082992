/*
 * Carries a call's speech in both directions and turns it into translated audio queued for the
 * peer and for local playback. After a background setup step, it uses one of two modes. In
 * streaming mode, PCM goes straight to a pair of AstStream sessions. Otherwise each direction's
 * Lane gates the audio into segments, and each segment is recognized, translated and synthesized
 * in order. The ready flag drops audio until setup finishes, and deliveryLock orders mute and
 * close against stream creation and queue delivery. A mute-generation counter discards outgoing
 * work begun before a mute, and every error funnels into one fail path that closes the pipeline
 * once and then reports the reason.
 */
package com.valnovel.mobile.caller;

import android.content.Context;
import android.os.SystemClock;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/** Owns streaming ASR, ordered translation jobs, and ready-only TTS playback queues. */
final class TranslationPipeline implements AutoCloseable {
    /**
     * Called once with the first failure reason, after close has already run on the watchdog
     * thread.
     */
    interface Failure { void fail(String reason); }

    /**
     * Translated PCM for the peer; mute clears it so nothing spoken before a mute is sent
     * afterwards.
     */
    final AudioTools.Queue toPeer = new AudioTools.Queue(500);
    final AudioTools.Queue toLocal = new AudioTools.Queue(500);
    private final CloudClient cloud;
    private final GatewayAccess gateway;
    private final AtomicBoolean running = new AtomicBoolean(true);
    /**
     * Lets only the first failure while running schedule a close and a report; later failures are
     * dropped.
     */
    private final AtomicBoolean failureQueued = new AtomicBoolean();
    /**
     * Single thread that runs the session time limit, the recognition timeouts and the failure
     * handling.
     */
    private final ScheduledExecutorService watchdog = Executors.newSingleThreadScheduledExecutor();
    /**
     * Single thread for setup and unmute rebuilds, so those tasks run one at a time in submission
     * order.
     */
    private final ExecutorService prepare = Executors.newSingleThreadExecutor();
    private final long started = SystemClock.elapsedRealtime();
    private final Failure failure;
    private final CloudSettings settings;
    /**
     * Bumped on every mute; work records the value when it starts and is discarded if the value
     * has changed.
     */
    private final AtomicInteger muteGeneration = new AtomicInteger();
    private final Lane mine, peer;
    private volatile LocalSpeech local;
    /**
     * The streaming flag is decided once during setup and chooses between AstStream and the Lanes
     * for all later audio.
     */
    private volatile boolean muted, ready, streaming;
    private volatile String status = "通话已接通 · 正在检查后台授权与语音包，暂不上传声音…";

    private volatile AstStream astMine, astPeer;

    // Serializes close/mute transitions with result delivery and stream creation.
    private final Object deliveryLock = new Object();

    /**
     * Returns at once; gateway checks, stream creation and voice-pack checks run on the prepare
     * thread, and the time limit starts counting now.
     */
    TranslationPipeline(Context context, CloudSettings cfg, Failure failure) {
        settings = cfg; this.failure = failure; cloud = new CloudClient(cfg);
        gateway = cfg.gateway ? new GatewayAccess() : null; local = null;
        mine = new Lane(true, "zh-CN", cfg.language);
        peer = new Lane(false, cfg.language, "zh-CN");
        watchdog.schedule(() -> fail("已到本次 " + cfg.maxMinutes + " 分钟限时，已停止翻译和通话；已有用量仍计费"), cfg.maxMinutes, TimeUnit.MINUTES);
        prepare.execute(() -> {
            try {
                if (gateway != null) {
                    JSONObject gateStatus = gateway.status(cfg.deviceToken);
                    if (!gateStatus.optBoolean("ready")) throw new IOException("后台翻译尚未启用或密钥未配置");
                    // Only the engine value "ast" selects streaming mode; any other engine uses
                    // the Lane path after gateway.check.
                    streaming = "ast".equals(gateStatus.optString("engine"));
                    if (streaming) {
                        if (!"en-US".equals(cfg.language))
                            throw new IOException("同传 2.0 目前仅支持中英互译，请将对方语言设为英语");
                        // Streams are created under the lock only while running, so a racing close
                        // either sees and closes them or stops setup here.
                        synchronized (deliveryLock) {
                            if (!running.get()) return;
                            astMine = new AstStream(cfg, true, toPeer, TranslationPipeline.this::fail);
                            astPeer = new AstStream(cfg, false, toLocal, TranslationPipeline.this::fail);
                            // Applies a mute that arrived before the stream existed.
                            astMine.mute(muted);
                        }
                        // Waits outside the lock so a slow handshake never blocks mute or close.
                        astMine.awaitReady(); astPeer.awaitReady();
                    } else gateway.check(cfg);
                }
                // LocalSpeech exists only in Lane mode without cloud voice; being non-null is what
                // makes Lanes synthesize locally.
                if (!streaming && !cfg.cloudVoice) {
                    synchronized (deliveryLock) {
                        if (!running.get()) return;
                        local = new LocalSpeech(context);
                    }
                    local.check("zh-CN"); local.check(cfg.language);
                }
                // Stays not ready if close happened during setup.
                if (running.get()) {
                    ready = true;
                    status = streaming
                            ? "豆包同传 2.0 · 双向流式译音 · 建议佩戴耳机避免回声"
                            : "本机准备完成 · 等待说话；云端将在说话后连接";
                }
            } catch (Exception e) { fail(safe(e)); }
        });
    }

    /**
     * In streaming mode, audio is forwarded even while muted, because the mute is carried by the
     * stream itself. In Lane mode, muted audio never reaches the gate.
     */
    void microphone(byte[] pcm) {
        if (running.get() && ready) {
            if (streaming) astMine.feed(pcm);
            else if (!muted) mine.gate.accept(pcm);
        }
    }
    boolean isStreaming() { return streaming; }
    boolean isReady() { return running.get() && ready; }

    void remote(byte[] pcm) {
        if (running.get() && ready) {
            if (streaming) astPeer.feed(pcm);
            else peer.gate.accept(pcm);
        }
    }

    /**
     * The flag, the generation bump and the queue clear happen under the lock, so a worker inside
     * its delivery block finishes first or then sees itself invalid.
     */
    void mute(boolean value) {
        synchronized (deliveryLock) {
            muted = value;
            if (value) { muteGeneration.incrementAndGet(); toPeer.clear(); }
        }
        // Muting closes the outgoing stream; unmuting rebuilds it unless a newer mute happened meanwhile.
        if (streaming && astMine != null) {
            if (value) astMine.close();
            else {
                // Example: unmute captures generation 3, and a mute before the task runs raises it
                // to 4. The task then sees 3 != 4 and builds nothing.
                int generation = muteGeneration.get();
                try {
                    prepare.execute(() -> {
                        try {
                            AstStream old;
                            synchronized (deliveryLock) {
                                if (!running.get() || muted || generation != muteGeneration.get())
                                    return;
                                old = astMine;
                                astMine = new AstStream(settings, true, toPeer,
                                        TranslationPipeline.this::fail);
                            }
                            // The replaced stream may still be open (soft-muted during setup, or a
                            // repeated unmute), so it is closed here, outside the lock.
                            old.close();
                            astMine.awaitReady();
                        } catch (Exception e) {
                            // A rebuild error is reported only if that rebuild is still the
                            // current one.
                            if (running.get() && !muted && generation == muteGeneration.get())
                                fail(safe(e));
                        }
                    });
                } catch (RejectedExecutionException ignored) {}
            }
        }
        // Closes every in-flight outgoing recognition and the gate's open segment, and marks
        // pending captions cancelled.
        if (value) {
            mine.cancelAll(); mine.gate.reset();
            mine.timeline.stop(CaptionTimeline.Stage.CANCELLED);
        }
    }

    /**
     * Lane snapshots merge live partial recognition text first; streaming sessions keep their own
     * timelines.
     */
    CaptionTimeline.Snapshot snapshot(boolean outgoing) {
        AstStream stream = outgoing ? astMine : astPeer;
        return streaming && stream != null ? stream.timeline.snapshot()
                : (outgoing ? mine : peer).snapshot();
    }

    String captions(boolean outgoing) {
        AstStream stream = outgoing ? astMine : astPeer;
        return (streaming && stream != null ? stream.timeline : outgoing ? mine.timeline : peer.timeline)
                .text();
    }

    String diagnostics() {
        if (streaming)
            return "豆包同传 2.0 · 持续音频会话\n" + streamUsage() + "\n待发送译音 "
                    + toPeer.queuedMillis() + "ms · 待本机播放 " + toLocal.queuedMillis()
                    + "ms\n缓冲上限 2400ms；收到音频不代表对方已听到。";
        return "我方：" + mine.metrics.describe() + "\n对方：" + peer.metrics.describe()
                + "\n待发送译音 " + toPeer.queuedMillis() + "ms · 待本机播放 "
                + toLocal.queuedMillis() + "ms\n识别等待从工作任务启动计时，非端到端延迟；入队不代表客户已听到。";
    }

    /**
     * Byte counters are divided by fixed per-second rates; for example, 64000 uploaded bytes show
     * as 2.0s.
     */
    private String streamUsage() {
        AstStream m = astMine, p = astPeer;
        return String.format(Locale.ROOT,
                "当前会话：我方上传 %.1fs / 收到译音 %.1fs · 对方上传 %.1fs / 收到译音 %.1fs\n实时音色复刻 · 双向分别计费，含静音上传；解除静音重建我方会话，计数重新开始。以服务商账单为准。",
                m == null ? 0 : m.uploaded.get() / 32000.0, m == null ? 0 : m.received.get() / 48000.0,
                p == null ? 0 : p.uploaded.get() / 32000.0, p == null ? 0 : p.received.get() / 48000.0);
    }

    String status() {
        return status + (ready ? "\n我方：" + laneStatus(mine) + " · 对方：" + laneStatus(peer)
                + "\n待发送 " + toPeer.queuedMillis() + "ms · 待播放 "
                + toLocal.queuedMillis() + "ms" : "");
    }
    /**
     * Scans from the newest entry and shows the stage of the latest caption that is not yet
     * terminal.
     */
    private String laneStatus(Lane lane) {
        CaptionTimeline.Snapshot s = lane.snapshot();
        for (int i = s.entries.size() - 1; i >= 0; i--)
            if (!CaptionTimeline.terminal(s.entries.get(i).stage)) return s.entries.get(i).stage.label;
        return "等待下一句";
    }

    String usage() {
        if (streaming) return streamUsage();
        return String.format(Locale.ROOT,
                "已运行 %.1f 分钟 / 限时 %d 分钟\n累计上传音频 %.1f 秒 · 翻译输入 %d / 输出 %d token · 云端人声 %d 字符\n用量不是账单；断线前已处理请求可能计费。",
                (SystemClock.elapsedRealtime() - started) / 60000.0, settings.maxMinutes,
                cloud.asrBytes.get() / 32000.0, cloud.inputTokens.get(), cloud.outputTokens.get(),
                cloud.voiceChars.get());
    }

    /**
     * Reduces an exception to its deepest cause and maps it by type. IOException messages pass
     * through, since this code throws them with user-facing text.
     */
    private static String safe(Exception e) {
        Throwable x = e; while (x.getCause() != null) x = x.getCause();
        if (x instanceof RejectedExecutionException) return "翻译处理积压，已停止，请放慢说话速度";
        if (x instanceof IOException) return x.getMessage() == null ? "翻译网络失败" : x.getMessage();
        if (x instanceof TimeoutException) return "翻译响应超时，已停止";
        return "翻译处理失败，已停止；请检查授权、语音包与网络";
    }

    /**
     * Close and the callback run on the watchdog thread, not on the failing thread, which may
     * belong to an executor that close shuts down.
     */
    private void fail(String reason) {
        if (running.get() && failureQueued.compareAndSet(false, true)) {
            status = reason;
            // Once the watchdog is shut down, the task is rejected and the failure is not
            // reported.
            try { watchdog.execute(() -> { close(); failure.fail(reason); }); }
            catch (RejectedExecutionException ignored) {}
        }
    }

    /**
     * Runs only once because of getAndSet. Clearing the queues under the lock means no worker can
     * add audio after this point, because valid() is then false.
     */
    @Override public void close() {
        synchronized (deliveryLock) {
            if (!running.getAndSet(false)) return;
            ready = false; toPeer.clear(); toLocal.clear();
        }
        // Sessions and executors are closed outside the lock, so a close that blocks cannot hold
        // up delivery.
        if (astMine != null) astMine.close();
        if (astPeer != null) astPeer.close();
        if (gateway != null) gateway.close();
        cloud.close(); mine.close(); peer.close(); prepare.shutdownNow(); watchdog.shutdownNow();
        if (local != null) local.close();
    }

    /**
     * One non-streaming direction, driven by its Gate through start, audio and end for each
     * detected speech segment.
     */
    private final class Lane implements AudioTools.Segment {
        final boolean outgoing; final String from, to;
        final AudioTools.Gate gate = new AudioTools.Gate(this, 6, 80);
        // One serial worker keeps recognition/translation order; at most two further
        // segments may wait, and any more are rejected.
        final ThreadPoolExecutor work = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(2));
        /**
         * current receives live audio; jobs maps each unfinished recognition to its caption id,
         * for partial text and cancellation.
         */
        volatile CloudClient.Recognition current;
        final CaptionTimeline timeline = new CaptionTimeline(8);
        final PipelineMetrics metrics = new PipelineMetrics();
        final ConcurrentHashMap<CloudClient.Recognition, Long> jobs = new ConcurrentHashMap<>();

        Lane(boolean outgoing, String from, String to) {
            this.outgoing = outgoing; this.from = from; this.to = to;
        }

        /**
         * Starts a caption, opens a recognition fed with the lead audio, arms a timeout and queues
         * the worker that finishes the segment.
         */
        @Override public void start(byte[] lead) {
            if (!running.get() || (outgoing && muted)) return;
            int generation = muteGeneration.get();
            long sentence = timeline.begin();
            try {
                CloudClient.Recognition r = cloud.recognize(from);
                // Registered before the validity check, so cancelAll can reach a recognition that
                // a concurrent mute should close.
                current = r; jobs.put(r, sentence);
                // Rechecks after recognize, since a mute may have happened while it was opening.
                if (!valid(generation)) {
                    jobs.remove(r);
                    r.close(); timeline.update(sentence, null, null,
                            CaptionTimeline.Stage.CANCELLED); return;
                }
                r.feed(lead);
                // Abort a recognition that is still pending after 25 seconds.
                ScheduledFuture<?> killRecognition = watchdog.schedule(() -> {
                    if (!r.result.isDone()) {
                        r.result.completeExceptionally(new IOException("识别超时，已停止以避免继续扣费"));
                        r.close();
                    }
                }, 25, TimeUnit.SECONDS);
                work.execute(() -> {
                    long recognitionStarted = SystemClock.elapsedRealtime();
                    try {
                        // Waits one second longer than the watchdog so the worker slot is always released.
                        String original = r.result.get(26, TimeUnit.SECONDS);
                        if (!valid(generation)) return;
                        // An empty recognition result removes the caption instead of translating
                        // nothing.
                        if (!original.isEmpty()) {
                            timeline.update(sentence, original, "", CaptionTimeline.Stage.TRANSLATING);
                            long recognized = SystemClock.elapsedRealtime();
                            String translated = cloud.translate(original, from, to);
                            if (!valid(generation)) return;
                            timeline.update(sentence, original, translated, CaptionTimeline.Stage.VOICING);
                            long translatedAt = SystemClock.elapsedRealtime();
                            byte[] pcm = local != null ? local.synthesize(translated, to)
                                    : cloud.synthesize(translated, to);
                            try {
                                // Checking validity under the lock guarantees that no audio is
                                // queued after a mute or close has cleared the queues.
                                synchronized (deliveryLock) {
                                    if (valid(generation)) {
                                        (outgoing ? toPeer : toLocal).add(pcm);
                                        metrics.completed(recognized - recognitionStarted,
                                                translatedAt - recognized,
                                                SystemClock.elapsedRealtime() - translatedAt);
                                        timeline.update(sentence, original, translated,
                                                CaptionTimeline.Stage.QUEUED);
                                    }
                                }
                            } finally { Arrays.fill(pcm, (byte) 0); }
                        } else timeline.remove(sentence);
                    } catch (Exception e) {
                        // Failures from cancelled or muted work are expected and stay silent.
                        if (valid(generation)) {
                            timeline.update(sentence, null, null,
                                    CaptionTimeline.Stage.FAILED);
                            fail((outgoing ? "我方：" : "对方：") + safe(e));
                        }
                    } finally {
                        // Always cancels the timer and closes the recognition, even on early
                        // return or error.
                        killRecognition.cancel(false);
                        jobs.remove(r); r.close();
                    }
                });
            } catch (Exception e) { cancelCurrent(); timeline.update(sentence, null, null,
                    CaptionTimeline.Stage.FAILED); if (valid(generation)) fail(safe(e)); }
        }

        /**
         * The incoming lane depends only on running; the outgoing lane also needs the mute
         * generation to be unchanged and not muted.
         */
        boolean valid(int generation) {
            return running.get() && (!outgoing || !muted && generation == muteGeneration.get());
        }

        /**
         * Audio that arrives after end or cancel is dropped, because current is then null.
         */
        @Override public void audio(byte[] pcm) {
            CloudClient.Recognition r = current;
            if (r != null) {
                try { r.feed(pcm); }
                catch (Exception e) { if (running.get() && (!outgoing || !muted)) fail(safe(e)); }
            }
        }

        /**
         * Marks the caption as recognizing and finishes the upload; the text arrives later through
         * r.result in the worker.
         */
        @Override public void end() {
            CloudClient.Recognition r = current; current = null;
            if (r != null) {
                try {
                    Long id = jobs.get(r);
                    if (id != null) timeline.update(id, null, null,
                            CaptionTimeline.Stage.RECOGNIZING);
                    r.finish();
                }
                catch (Exception e) { if (running.get()) fail(safe(e)); }
            }
        }

        void cancelCurrent() { CloudClient.Recognition r = current; current = null; if (r != null) r.close(); }
        void cancelAll() { cancelCurrent(); for (CloudClient.Recognition r : jobs.keySet()) r.close(); }
        /**
         * Copies each pending job's non-empty partial text into its caption before taking the
         * snapshot.
         */
        CaptionTimeline.Snapshot snapshot() {
            for (Map.Entry<CloudClient.Recognition, Long> job : jobs.entrySet()) {
                String partial = job.getKey().partial();
                if (!partial.isEmpty()) timeline.partial(job.getValue(), partial);
            }
            return timeline.snapshot();
        }
        /**
         * Shuts down the worker, so queued segments are dropped and the running one is
         * interrupted; open captions end as interrupted.
         */
        void close() {
            cancelAll(); work.shutdownNow(); gate.reset();
            timeline.stop(CaptionTimeline.Stage.INTERRUPTED);
        }
    }
}
