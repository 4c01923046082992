/*
 * Synthesizes text into mono 16-bit PCM with the device's offline speech engine. The constructor
 * clears leftover scratch WAVs, starts the engine asynchronously and installs one listener that
 * routes each callback by utterance id to its Job in a shared map. synthesize picks a voice,
 * registers a Job, starts synthesis and blocks on the Job's future. The listener completes that
 * future from streamed chunks, or fails it on error or stop. close fails every pending Job, then
 * shuts the engine down.
 */
package com.valnovel.mobile.caller;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Offline Android speech synthesis into mono 16-bit PCM. */
final class LocalSpeech implements AutoCloseable {
    private final Context context;
    private final TextToSpeech tts;
    /**
     * Released once by the engine's init callback; voice waits on it for up to 12 seconds, and
     * initStatus stays ERROR until then.
     */
    private final CountDownLatch initialized = new CountDownLatch(1);
    private volatile int initStatus = TextToSpeech.ERROR;
    private volatile boolean closed;
    /**
     * Keyed by utterance id so the listener, which runs on the engine's thread, can reach the Job
     * that synthesize is waiting on; each entry lives for one synthesize call.
     */
    private final ConcurrentHashMap<String, Job> jobs = new ConcurrentHashMap<>();

    LocalSpeech(Context source) {
        context = source.getApplicationContext();
        // Removes WAVs left by earlier runs, matching the prefix and suffix that synthesize gives
        // its scratch files.
        File[] staleAudio = context.getCacheDir().listFiles((dir, name) ->
                name.startsWith("interpreted-") && name.endsWith(".wav"));
        if (staleAudio != null) for (File stale : staleAudio) if (stale.isFile()) stale.delete();
        tts = new TextToSpeech(context, status -> {
            initStatus = status;
            initialized.countDown();
        });
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) {}
            // Format details arrive before the audio chunks and are kept for finish, which passes
            // them to the conversion.
            @Override public void onBeginSynthesis(String id, int rate, int format, int channels) {
                Job job = jobs.get(id);
                if (job != null) { job.rate = rate; job.format = format; job.channels = channels; }
            }
            @Override public void onAudioAvailable(String id, byte[] audio) {
                Job job = jobs.get(id); if (job != null) job.append(audio);
            }
            @Override public void onDone(String id) {
                Job job = jobs.get(id); if (job != null) job.finish();
            }
            @Override public void onError(String id) {
                Job job = jobs.get(id);
                if (job != null) job.done.completeExceptionally(new IOException("手机离线人声生成失败，请检查语音包"));
            }
            @Override public void onStop(String id, boolean interrupted) { onError(id); }
        });
    }

    void check(String language) throws Exception { voice(language); }

    private Voice voice(String language) throws Exception {
        if (!initialized.await(12, TimeUnit.SECONDS) || initStatus != TextToSpeech.SUCCESS || closed) {
            throw new IOException("手机语音引擎不可用，请安装离线语音包或选择云端人声");
        }
        Locale wanted = Locale.forLanguageTag(language);
        Voice best = null;
        Set<Voice> voices = tts.getVoices();
        if (voices != null) for (Voice voice : voices) {
            // Matches on the language subtag alone, so en-GB accepts any en voice; network and
            // not-installed voices are skipped, and the highest quality wins.
            if (voice.isNetworkConnectionRequired() || !wanted.getLanguage().equals(voice.getLocale().getLanguage())) continue;
            if (voice.getFeatures() != null && voice.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)) continue;
            if (best == null || voice.getQuality() > best.getQuality()) best = voice;
        }
        if (best == null) throw new IOException("缺少" + CloudSettings.languageName(language)
                + "离线语音包；到系统文字转语音设置安装，或手动选择付费云端人声");
        return best;
    }

    /**
     * Synchronized because setVoice changes the one shared engine, so utterances run one at a
     * time.
     */
    synchronized byte[] synthesize(String text, String language) throws Exception {
        Voice voice = voice(language);
        if (text.length() > TextToSpeech.getMaxSpeechInputLength()) throw new IOException("句子过长，无法本机发声");
        if (tts.setVoice(voice) != TextToSpeech.SUCCESS) throw new IOException("无法启用离线音色");
        String id = UUID.randomUUID().toString();
        Job job = new Job();
        jobs.put(id, job);
        // The returned audio comes from the listener's chunks, not from this file; the file only
        // gives synthesizeToFile a target and is deleted below.
        File scratch = File.createTempFile("interpreted-", ".wav", context.getCacheDir());
        try {
            if (closed) throw new IOException("翻译已停止");
            if (tts.synthesizeToFile(text, new Bundle(), scratch, id) != TextToSpeech.SUCCESS)
                throw new IOException("本机人声启动失败");
            byte[] pcm = job.done.get(25, TimeUnit.SECONDS);
            if (pcm.length == 0) throw new IOException("本机人声未生成音频");
            return pcm;
        } finally {
            // Removing the Job first makes late callbacks for this id find nothing; stop
            // interrupts the engine only when the utterance never completed.
            jobs.remove(id); if (!job.done.isDone()) tts.stop();
            if (scratch.exists() && !scratch.delete()) scratch.deleteOnExit();
        }
    }

    @Override public void close() {
        closed = true;
        // Wakes any synthesize blocked in get, so it throws instead of waiting out its 25 seconds.
        for (Job job : jobs.values()) job.done.completeExceptionally(new IOException("翻译已停止"));
        tts.stop(); tts.shutdown();
    }

    private static final class Job {
        final ByteArrayOutputStream audio = new ByteArrayOutputStream();
        final CompletableFuture<byte[]> done = new CompletableFuture<>();
        int rate, format, channels;
        synchronized void append(byte[] bytes) {
            // Past the fixed byte cap the future fails; a later finish cannot override that,
            // because a completed future ignores complete.
            if (audio.size() + bytes.length > 12582912) {
                done.completeExceptionally(new IOException("本机译音过长"));
            } else audio.write(bytes, 0, bytes.length);
        }
        synchronized void finish() {
            try {
                byte[] raw = audio.toByteArray();
                // The raw bytes are zeroed and the buffer emptied whether or not conversion
                // succeeds.
                try { done.complete(AudioTools.mono16(raw, rate, channels, format)); }
                finally { Arrays.fill(raw, (byte) 0); audio.reset(); }
            } catch (Exception e) { done.completeExceptionally(e); }
        }
    }
}
