/*
 * Converts a stream of little-endian 16-bit samples to two thirds of its rate. Its position, last
 * sample and any odd byte carry across calls until clear resets them.
 */
package com.valnovel.mobile.caller;

import java.io.ByteArrayOutputStream;

/** Streaming 3:2 resampler for 16-bit PCM that keeps an odd trailing byte between chunks. */
final class StreamPcm {
    private long nextHalf;
    private long index;
    private short previous;
    private int low = -1;

    synchronized byte[] accept(byte[] source) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(source.length * 2 / 3 + 4);
        for (byte b : source) {
            if (low < 0) { low = b & 0xff; continue; }
            short current = (short) (low | (b << 8)); low = -1;
            // Output positions step 1.5 input samples, counted in halves; inputs s0 to s3 yield
            // s0, (s1+s2)/2, s3.
            while (nextHalf <= index * 2) {
                int value = nextHalf == index * 2 ? current : (previous + current) / 2;
                out.write(value & 0xff); out.write((value >> 8) & 0xff);
                nextHalf += 3;
            }
            previous = current; index++;
        }
        return out.toByteArray();
    }

    synchronized void clear() { nextHalf = 0; index = 0; previous = 0; low = -1; }
}
