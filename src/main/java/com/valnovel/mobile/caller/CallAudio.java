/*
 * Carries the live audio of one call between the microphone, the speaker, the session and, with
 * translation on, the translation pipeline. Three threads run while the call lasts: one reads the
 * microphone, one reads the peer's audio from the session, and in translated mode one paces the
 * pipeline's output, one 60 ms frame per 60 ms, to the session and the speaker. With translation
 * off, microphone frames go straight to the session and the peer's frames straight to the
 * speaker. The first failure closes everything and reaches the callback once.
 */
package com.valnovel.mobile.caller;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicBoolean;

import org.valnovel.phonecore.Session;

final class CallAudio {
    private static final String RAW = "翻译未启用 · 双方听到原声，不调用翻译服务";
    private final Session session;
    private final long token;
    private final TranslationPipeline pipeline;
    private final TranslationPipeline.Failure failure;
    private final AudioManager manager;
    private final AudioRecord record;
    private final AudioTrack track;
    private final AudioDiagnostics micLevels = new AudioDiagnostics(), peerLevels = new AudioDiagnostics();
    private final AtomicBoolean running = new AtomicBoolean(true), failed = new AtomicBoolean();
    private final Thread[] threads;
    private volatile boolean muted;
    private volatile int peerPeak;
    private volatile long peerAt;
    volatile int micPeak;

    CallAudio(Context context, Session session, long token, boolean speaker, CloudSettings settings,
            TranslationPipeline.Failure failure) {
        this.session = session; this.token = token; this.failure = failure;
        manager = context.getSystemService(AudioManager.class);
        manager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        int format = AudioFormat.ENCODING_PCM_16BIT;
        record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, AudioTools.RATE,
                AudioFormat.CHANNEL_IN_MONO, format, Math.max(AudioRecord.getMinBufferSize(AudioTools.RATE,
                AudioFormat.CHANNEL_IN_MONO, format), AudioTools.FRAME * 4));
        if (record.getState() != AudioRecord.STATE_INITIALIZED) { record.release(); throw new IllegalStateException("麦克风不可用，请检查权限或是否被占用"); }
        track = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(new AudioFormat.Builder().setSampleRate(AudioTools.RATE).setEncoding(format)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(Math.max(AudioTrack.getMinBufferSize(AudioTools.RATE,
                        AudioFormat.CHANNEL_OUT_MONO, format), AudioTools.FRAME * 8))
                .setTransferMode(AudioTrack.MODE_STREAM).build();
        setSpeaker(speaker);
        pipeline = settings.enabled ? new TranslationPipeline(context, settings, this::fail) : null;
        record.startRecording();
        track.play();
        threads = new Thread[] {
                new Thread(this::microphone, "call-microphone"), new Thread(this::peer, "call-peer"),
                pipeline == null ? null : new Thread(this::pace, "call-output")};
        for (Thread thread : threads) if (thread != null) thread.start();
    }

    private void microphone() {
        AudioTools.Framer framer = new AudioTools.Framer();
        byte[] buffer = new byte[AudioTools.FRAME];
        try {
            while (running.get()) {
                int read = record.read(buffer, 0, buffer.length);
                if (read < 0) throw new IllegalStateException("麦克风读取失败");
                if (read == 0) { Thread.sleep(10); continue; }
                byte[] chunk = java.util.Arrays.copyOf(buffer, read);
                framer.accept(chunk, frame -> {
                    micLevels.accept(frame, SystemClock.elapsedRealtime());
                    micPeak = AudioTools.peak(frame);
                    if (pipeline != null) pipeline.microphone(frame);
                    else if (!muted) write(frame);
                });
            }
        } catch (Exception e) { fail(e.getMessage() == null ? "麦克风通道中断" : e.getMessage()); }
    }

    private void peer() {
        AudioTools.Framer framer = new AudioTools.Framer();
        try {
            while (running.get()) {
                byte[] pcm = session.readAudio(AudioTools.FRAME * 4);
                if (pcm == null || pcm.length == 0) { Thread.sleep(20); continue; }
                framer.accept(pcm, frame -> {
                    peerLevels.accept(frame, SystemClock.elapsedRealtime());
                    peerPeak = AudioTools.peak(frame); peerAt = SystemClock.elapsedRealtime();
                    if (pipeline != null) pipeline.remote(frame);
                    else track.write(frame, 0, frame.length);
                });
            }
        } catch (Exception e) { fail(e.getMessage() == null ? "对方音频通道中断" : e.getMessage()); }
    }

    /** Sends translated audio at the pace it plays: one frame each way every 60 ms. */
    private void pace() {
        long next = SystemClock.elapsedRealtime();
        try {
            while (running.get()) {
                byte[] out = pipeline.toPeer.poll(), local = pipeline.toLocal.poll();
                if (out != null) write(out);
                if (local != null) track.write(local, 0, local.length);
                next += 60;
                long wait = next - SystemClock.elapsedRealtime();
                if (wait > 0) Thread.sleep(Math.min(wait, 60)); else next = SystemClock.elapsedRealtime();
            }
        } catch (InterruptedException stopped) { Thread.currentThread().interrupt(); }
        catch (Exception e) { fail(e.getMessage() == null ? "译音发送中断" : e.getMessage()); }
    }

    private void write(byte[] frame) {
        try { session.writeAudio(token, frame); }
        catch (Exception e) { throw new IllegalStateException("语音发送失败：" + (e.getMessage() == null ? "通话已断开" : e.getMessage())); }
    }

    private void fail(String reason) {
        if (!running.get() || !failed.compareAndSet(false, true)) return;
        close();
        failure.fail(reason);
    }

    void setMuted(boolean value) { muted = value; if (pipeline != null) pipeline.mute(value); }

    void setSpeaker(boolean value) { manager.setSpeakerphoneOn(value); }

    void close() {
        if (!running.getAndSet(false)) return;
        for (Thread thread : threads) if (thread != null && thread != Thread.currentThread()) thread.interrupt();
        try { record.stop(); } catch (Exception ignored) {}
        record.release();
        try { track.stop(); } catch (Exception ignored) {}
        track.release();
        if (pipeline != null) pipeline.close();
        manager.setMode(AudioManager.MODE_NORMAL);
    }

    /** The peer's last level, fading to zero over a second once the peer falls silent. */
    int recentPeerPeak() {
        long quiet = SystemClock.elapsedRealtime() - peerAt;
        return (int) (peerPeak * Math.max(0, 1 - Math.max(0, quiet - 300) / 1000.0));
    }

    String captions(boolean mine) { return pipeline == null ? RAW : pipeline.captions(mine); }
    CaptionTimeline.Snapshot captionSnapshot(boolean mine) { return pipeline == null ? null : pipeline.snapshot(mine); }
    String usage() { return pipeline == null ? "原声通话不产生翻译用量" : pipeline.usage(); }
    String pipelineDiagnostics() { return pipeline == null ? RAW : pipeline.diagnostics(); }
    String translationStatus() { return pipeline == null ? RAW : pipeline.status(); }

    String diagnostics() {
        long now = SystemClock.elapsedRealtime();
        return micLevels.describe("我方麦克风", now) + "\n" + peerLevels.describe("对方声音", now);
    }
}
