/*
 * Keeps running level statistics for one PCM stream and formats them as a short status text.
 */
package com.valnovel.mobile.caller;

import java.util.Locale;

final class AudioDiagnostics {
    private long bytes, blocks, silent, clipped; private int peak; private long lastSignal = -1;
    synchronized void accept(byte[] pcm, long now) {
        int p = AudioTools.peak(pcm); bytes += pcm.length; blocks++; peak = Math.max(peak, p);
        if (p == 0) silent++;
        for (int i = 0; i + 1 < pcm.length; i += 2)
            if (Math.abs((short) (pcm[i] & 255 | pcm[i + 1] << 8)) >= 32_760) clipped++;
        // A block counts as signal above RMS 65. In describe, within 1,500 ms counts as recent,
        // and bytes over 32,000 gives seconds at 16 kHz 16-bit mono.
        if (AudioTools.rms(pcm) > 65) lastSignal = now;
    }
    synchronized String describe(String label, long now) {
        String signal = lastSignal < 0 ? "尚未检出明显声音" :
                now - lastSignal <= 1_500 ? "最近有声" : "已有 " + (now - lastSignal) / 1_000 + " 秒未检出明显声音";
        return String.format(Locale.ROOT,
                "%s：%.1f 秒 · %s\n全零数据块 %d/%d · 峰值 %d · 削波采样 %d",
                label, bytes / 32_000.0, signal, silent, blocks, peak, clipped);
    }
}
