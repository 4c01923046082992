/*
 * Stand-in for the phone's MediaMuxer in Ogg mode (Robolectric's copies raw samples): a shadow
 * that writes the encoder's Opus packets into an Ogg Opus file.
 */
package standin;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaMuxer.class)
public class OggMuxer {
    private FileOutputStream file;
    private OggOpus.Writer writer;
    private int rate = 16_000;

    @Implementation protected void __constructor__(String path, int format) throws IOException {
        if (format != MediaMuxer.OutputFormat.MUXER_OUTPUT_OGG) throw new IOException("only Ogg output is supported");
        file = new FileOutputStream(path);
    }

    @Implementation protected int addTrack(MediaFormat format) {
        if (writer != null) throw new IllegalStateException("one track only");
        if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        return 0;
    }

    @Implementation protected void start() throws IOException { writer = new OggOpus.Writer(file, rate); }

    /**
     * This copies every remaining byte of data and ignores the track index and info, whereas
     * Android's MediaMuxer takes the sample from info.offset and info.size and uses its
     * presentation time.
     */
    @Implementation protected void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) throws IOException {
        if (writer == null) throw new IllegalStateException("muxer not started");
        byte[] packet = new byte[data.remaining()];
        data.get(packet);
        writer.packet(packet);
    }

    @Implementation protected void stop() throws IOException {
        if (writer == null) throw new IllegalStateException("muxer not started");
        writer.finish(); writer = null; file.close();
    }

    @Implementation protected void release() {
        try { file.close(); } catch (IOException ignored) {}
    }
}
