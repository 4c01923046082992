/*
 * PCM helpers built on 16-bit little-endian samples and the 1,920-byte FRAME, which is 60 ms at 16
 * kHz mono. They provide level measures, a converter from engine output to 16 kHz mono, and
 * Framer, Queue and Gate. Framer cuts streams into whole frames, Queue caps buffered playback, and
 * Gate groups frames into speech segments. Audio buffers are zero-filled once they are done with.
 */
package com.valnovel.mobile.caller;

import android.media.AudioFormat;

import java.util.ArrayDeque;
import java.util.Arrays;

final class AudioTools {
    static final int RATE = 16_000, FRAME = 1_920;
    /**
     * Reads byte pairs as signed samples and ignores a trailing odd byte; -32768 yields 32768.
     */
    static int peak(byte[] pcm) {
        int p = 0; for (int i = 0; i + 1 < pcm.length; i += 2)
            p = Math.max(p, Math.abs((short) (pcm[i] & 255 | pcm[i + 1] << 8))); return p;
    }
    static double rms(byte[] pcm) {
        double sum = 0; for (int i = 0; i + 1 < pcm.length; i += 2) {
            int v = (short) (pcm[i] & 255 | pcm[i + 1] << 8); sum += (double) v * v;
        } return Math.sqrt(sum / Math.max(1, pcm.length / 2));
    }
    static byte[] mono16(byte[] pcm, int sampleRate, int channels, int encoding) {
        int width = encoding == AudioFormat.ENCODING_PCM_16BIT ? 2 :
                encoding == AudioFormat.ENCODING_PCM_8BIT ? 1 :
                encoding == AudioFormat.ENCODING_PCM_FLOAT ? 4 : 0;
        if (width == 0 || sampleRate < 8_000 || sampleRate > 96_000 ||
                channels < 1 || channels > 2 || pcm.length % (width * channels) != 0)
            throw new IllegalArgumentException("手机语音引擎返回了不支持的音频格式");
        // Output length scales by 16,000 over the source rate, so 4,800 samples at 48,000 Hz give
        // 1,600. The 30-second cap is 480,000 samples.
        int input = pcm.length / (width * channels), output = (int) ((long) input * RATE / sampleRate);
        if (output > RATE * 30) throw new IllegalArgumentException("译音超过 30 秒，请缩短句子");
        byte[] out = new byte[output * 2];
        for (int i = 0; i < output; i++) {
            // Interpolates linearly between neighbours. At 22,050 Hz, output 1 sits at 1.378,
            // weighting input 2 by 0.378; at the end, the last input serves as its own right
            // neighbour.
            double at = (double) i * sampleRate / RATE;
            int left = (int) at, right = Math.min(left + 1, input - 1); double weight = at - left;
            double v = sample(pcm, left, channels, width, encoding) * (1 - weight) +
                    sample(pcm, right, channels, width, encoding) * weight;
            int value = (int) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(v)));
            out[i * 2] = (byte) value; out[i * 2 + 1] = (byte) (value >> 8);
        }
        return out;
    }
    private static double sample(byte[] pcm, int sample, int channels, int width, int encoding) {
        // Channels are averaged. Unsigned 8-bit is recentred on 128 and scaled by 256, and float
        // is scaled by 32,767, with NaN or infinity read as silence.
        double value = 0; for (int c = 0; c < channels; c++) {
            int at = (sample * channels + c) * width;
            if (encoding == AudioFormat.ENCODING_PCM_16BIT) value += (short) (pcm[at] & 255 | pcm[at + 1] << 8);
            else if (encoding == AudioFormat.ENCODING_PCM_8BIT) value += (((pcm[at] & 255) - 128) * 256);
            else { float f = Float.intBitsToFloat(pcm[at] & 255 | (pcm[at + 1] & 255) << 8 |
                    (pcm[at + 2] & 255) << 16 | pcm[at + 3] << 24); value += Float.isFinite(f) ? 32_767F * f : 0; }
        }
        return value / channels;
    }
    static final class Queue {
        private final ArrayDeque<byte[]> frames = new ArrayDeque<>(); private final int maxFrames;
        Queue(int maxFrames) { this.maxFrames = maxFrames; }
        synchronized void add(byte[] pcm) {
            if (pcm.length % 2 != 0) throw new IllegalArgumentException("无效 PCM");
            // The cap is checked before anything is added, so an overflowing call adds nothing. A
            // 4,000-byte buffer takes 3 frames, the last zero-padded after 160 bytes.
            int needed = (pcm.length + FRAME - 1) / FRAME;
            if (frames.size() + needed > maxFrames)
                throw new IllegalStateException("译音积压，请放慢说话速度或缩短句子");
            for (int off = 0; off < pcm.length; off += FRAME) {
                byte[] frame = new byte[FRAME]; System.arraycopy(pcm, off, frame, 0, Math.min(FRAME, pcm.length - off));
                frames.add(frame);
            }
        }
        synchronized byte[] poll() { return frames.poll(); }
        synchronized int queuedMillis() { return frames.size() * 60; }
        synchronized void clear() { for (byte[] frame : frames) Arrays.fill(frame, (byte) 0); frames.clear(); }
    }
    interface FrameConsumer { void accept(byte[] frame); }
    static final class Framer {
        private final byte[] buffer = new byte[FRAME]; private int used;
        /**
         * The consumer receives the internal buffer, which is zeroed right after the call, so it
         * must copy what it keeps, as Queue.add does.
         */
        void accept(byte[] source, FrameConsumer consumer) {
            for (int off = 0; off < source.length; ) {
                int copy = Math.min(FRAME - used, source.length - off);
                System.arraycopy(source, off, buffer, used, copy); used += copy; off += copy;
                if (used == FRAME) { consumer.accept(buffer); Arrays.fill(buffer, (byte) 0); used = 0; }
            }
        }
        void clear() { Arrays.fill(buffer, (byte) 0); used = 0; }
        void finish(FrameConsumer consumer) {
            // Emits a partial frame whose unused tail is already zero.
            if (used > 0) { consumer.accept(buffer); clear(); }
        }
    }
    interface Segment {
        void start(byte[] bufferedFrames); void audio(byte[] frame); void end();
    }
    static final class Gate {
        private final Segment output; private final ArrayDeque<byte[]> lead = new ArrayDeque<>();
        private final int endQuiet, maxFrames; private double floor = 45; private boolean active;
        private int voiced, quiet, frames;
        Gate(Segment output) {
            this(output, 9, 133);
        }
        Gate(Segment output, int endQuiet, int maxFrames) {
            if (endQuiet < 3 || maxFrames < 10)
                throw new IllegalArgumentException("invalid segment limits");
            this.output = output;
            this.endQuiet = endQuiet;
            this.maxFrames = maxFrames;
        }
        synchronized void accept(byte[] frame) {
            if (frame.length != FRAME) throw new IllegalArgumentException("语音帧长度错误");
            double value = rms(frame);
            // Speech is louder than three times the noise floor, held between 110 and 650; at the
            // starting floor of 45, the bar is 135.
            boolean speech = value > Math.max(110, Math.min(650, floor * 3));
            if (!active) {
                // The floor moves 2% toward each quiet frame and never learns from speech.
                if (!speech) floor = floor * .98d + value * .02d;
                lead.add(frame.clone()); while (lead.size() > 3) Arrays.fill(lead.remove(), (byte) 0);
                voiced = speech ? voiced + 1 : 0;
                // Two speech frames in a row open a segment, and up to three lead frames go to
                // start as one array.
                if (voiced >= 2) {
                    active = true; quiet = 0; frames = lead.size();
                    byte[] flushed = new byte[lead.size() * FRAME]; int at = 0;
                    for (byte[] old : lead) { System.arraycopy(old, 0, flushed, at, FRAME); at += FRAME; Arrays.fill(old, (byte) 0); }
                    lead.clear(); output.start(flushed); Arrays.fill(flushed, (byte) 0);
                }
                return;
            }
            output.audio(frame); frames++; quiet = speech ? 0 : quiet + 1;
            // Ends after endQuiet quiet frames in a row, or once frames, lead included, reaches
            // maxFrames. The defaults are 540 ms and about 8 s.
            if (quiet >= endQuiet || frames >= maxFrames) { output.end(); active = false; voiced = quiet = frames = 0; }
        }
        synchronized void reset() {
            // An open segment is ended so start and end always come in pairs.
            if (active) output.end(); active = false; voiced = quiet = frames = 0;
            for (byte[] old : lead) Arrays.fill(old, (byte) 0); lead.clear();
        }
    }
}
