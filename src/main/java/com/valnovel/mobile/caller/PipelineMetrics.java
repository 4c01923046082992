/*
 * Keeps running totals of per-sentence stage latencies and reports their averages in seconds; both
 * methods lock the instance so totals and count stay consistent.
 */
package com.valnovel.mobile.caller;

import java.util.Locale;

/** Aggregate latency only; neither recognized text nor audio is retained. */
final class PipelineMetrics {
    private long count, recognition, translation, voice;

    synchronized void completed(long recognitionMs, long translationMs, long voiceMs) {
        if (recognitionMs < 0 || translationMs < 0 || voiceMs < 0)
            throw new IllegalArgumentException("negative duration");
        count++;
        recognition += recognitionMs;
        translation += translationMs;
        voice += voiceMs;
    }

    synchronized String describe() {
        if (count == 0) return "尚无完成的译音句子";
        // Each total is divided by count as a long before the division by 1000.0, so averages drop
        // sub-millisecond remainders.
        return String.format(Locale.ROOT, "已完成 %d 句 · 平均识别等待 %.1fs / 翻译 %.1fs / 合成 %.1fs",
                count, recognition / count / 1000.0, translation / count / 1000.0, voice / count / 1000.0);
    }
}
