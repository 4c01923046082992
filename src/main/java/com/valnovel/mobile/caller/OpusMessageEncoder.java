/*
 * Encodes 16 kHz mono 16-bit PCM into an Ogg Opus file with a platform encoder and returns the
 * file's bytes. One loop alternates between feeding input buffers and draining output. The first
 * format change adds the single track and starts the muxer. Later audio packets are written until
 * the end-of-stream flag returns. Codec, muxer and scratch file are released in finally on every
 * path.
 */
package com.valnovel.mobile.caller;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.file.Files;

final class OpusMessageEncoder {
    static byte[] encode(Context context, byte[] pcm) throws Exception {
        // At 32000 bytes per second, 3200 bytes is 0.1 s and 3840000 is 120 s; an odd length would
        // split a sample.
        if (pcm.length < 3200 || pcm.length > 3840000 || pcm.length % 2 != 0)
            throw new IOException("语音时长需在0.1至120秒之间");
        File file = File.createTempFile("voice-message-", ".ogg", context.getCacheDir());
        MediaCodec codec = null;
        MediaMuxer muxer = null;
        boolean muxerStarted = false;
        try {
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, AudioTools.RATE, 1);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 24000);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 3200);
            String encoderName = new MediaCodecList(MediaCodecList.REGULAR_CODECS).findEncoderForFormat(format);
            if (encoderName == null) throw new IOException("此设备没有 Opus 编码器，暂不能发送英文语音");
            codec = MediaCodec.createByCodecName(encoderName);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            muxer = new MediaMuxer(file.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_OGG);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int offset = 0, track = -1;
            boolean inputDone = false, outputDone = false;
            // One 30-second budget covers the whole loop, and interrupting the thread also aborts
            // it.
            long deadline = SystemClock.elapsedRealtime() + 30_000L;
            while (!outputDone) {
                if (Thread.currentThread().isInterrupted() || SystemClock.elapsedRealtime() > deadline)
                    throw new IOException("语音编码已取消或超时");
                if (!inputDone) {
                    int input = codec.dequeueInputBuffer(10_000L);
                    if (input >= 0) {
                        ByteBuffer buffer = codec.getInputBuffer(input);
                        if (buffer == null) throw new IOException("编码器输入不可用");
                        ((Buffer) buffer).clear();
                        // Takes the smallest of the buffer space, 3200 bytes and what remains,
                        // rounded down to whole samples; once offset reaches the end, the count is
                        // 0.
                        int count = Math.min(Math.min(buffer.remaining(), 3200), pcm.length - offset);
                        count -= count % 2;
                        // 16 kHz mono 16-bit PCM is 32000 bytes per second
                        long stamp = offset * 1_000_000L / 32_000L;
                        if (count > 0) buffer.put(pcm, offset, count);
                        // The empty buffer with the end-of-stream flag tells the encoder that no
                        // more input follows.
                        codec.queueInputBuffer(input, 0, count, stamp,
                                count == 0 ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        offset += count;
                        if (count == 0) inputDone = true;
                    }
                }
                int output = codec.dequeueOutputBuffer(info, 10_000L);
                // The muxer can start only after the encoder reports its real output format, so a
                // second change after start is rejected.
                if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (muxerStarted) throw new IOException("编码格式异常变化");
                    track = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                    muxerStarted = true;
                } else if (output >= 0) {
                    ByteBuffer buffer = codec.getOutputBuffer(output);
                    // Codec-config and empty packets are skipped; an audio packet before the muxer
                    // starts has no track to go to.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                        if (!muxerStarted || buffer == null) throw new IOException("编码器输出不可用");
                        ((Buffer) buffer).position(info.offset);
                        ((Buffer) buffer).limit(info.offset + info.size);
                        muxer.writeSampleData(track, buffer, info);
                    }
                    // The end-of-stream flag ends the loop once this buffer is released.
                    outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    codec.releaseOutputBuffer(output, false);
                }
            }
            if (!muxerStarted) throw new IOException("没有生成语音");
            // Stopping the muxer finishes the file, so the size check and the read come after it;
            // clearing the fields stops finally from stopping or releasing twice.
            muxer.stop();
            muxerStarted = false;
            muxer.release();
            muxer = null;
            if (file.length() > 4194304L) throw new IOException("生成语音超过4MB");
            return Files.readAllBytes(file.toPath());
        } finally {
            if (codec != null) { try { codec.stop(); } catch (Exception ignored) {} codec.release(); }
            if (muxer != null) {
                if (muxerStarted) { try { muxer.stop(); } catch (Exception ignored) {} }
                muxer.release();
            }
            if (!file.delete()) file.deleteOnExit();
        }
    }
}
