/*
 * Installs the device stand-ins that Robolectric lacks, for every run and test from one place:
 * the "AndroidKeyStore" provider, an Opus encoder in the codec list (Concentus does the encoding),
 * media info for the player so a prepared Ogg file plays to its end, and a microphone that hears
 * what the run says through speak() and silence otherwise, at the pace a real one delivers. The
 * speech engine, muxer and recorder shadows are listed in robolectric.properties.
 */
package standin;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Security;

import io.github.jaredmdobson.concentus.OpusEncoder;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public final class Devices {
    private static final ByteArrayOutputStream spoken = new ByteArrayOutputStream();

    private Devices() {}

    public static void install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider());
        MediaFormat opus = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, 16_000, 1);
        ShadowMediaCodecList.reset();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("standin.opus.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(opus).setIsEncoder(true).build()).build());
        ShadowMediaCodec.addEncoder("standin.opus.encoder", new ShadowMediaCodec.CodecConfig(1_920, 1_275,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    private OpusEncoder encoder;
                    @Override public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
                        try { encoder = OggOpus.encoder(); } catch (IOException e) { throw new IllegalStateException(e); }
                    }
                    @Override public void process(ByteBuffer in, ByteBuffer out) {
                        if (!in.hasRemaining()) return;
                        byte[] pcm = new byte[in.remaining() & ~1];
                        in.get(pcm);
                        try { out.put(OggOpus.encodeFrame(encoder, pcm, 0, pcm.length)); }
                        catch (IOException e) { throw new IllegalStateException(e); }
                    }
                }));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try { return new ShadowMediaPlayer.MediaInfo((int) (OggOpus.seconds(Files.readAllBytes(Paths.get(path(source)))) * 1000), 0); }
            catch (Exception e) { return null; }
        });
        synchronized (spoken) { spoken.reset(); }
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                size &= ~1;
                try { Thread.sleep(size / 32); } catch (InterruptedException stopped) { Thread.currentThread().interrupt(); return 0; }
                synchronized (spoken) {
                    byte[] queued = spoken.toByteArray();
                    int take = Math.min(size, queued.length);
                    System.arraycopy(queued, 0, buffer, offset, take);
                    java.util.Arrays.fill(buffer, offset + take, offset + size, (byte) 0);
                    spoken.reset();
                    spoken.write(queued, take, queued.length - take);
                }
                return size;
            }
        });
    }

    /** What the microphone hears next: 16 kHz mono 16-bit PCM, delivered at real-time pace. */
    public static void speak(byte[] pcm) { synchronized (spoken) { spoken.write(pcm, 0, pcm.length); } }

    private static String path(DataSource source) { return org.robolectric.util.ReflectionHelpers.getField(source, "dataSource"); }
}
