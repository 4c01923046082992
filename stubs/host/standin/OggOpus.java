/*
 * Ogg Opus files for the device and backend stand-ins: writes Opus packets into Ogg pages (the job
 * of a phone's MediaMuxer) and reads them back, with Opus itself encoded and decoded by the
 * Concentus library. Mono only, as the app records and sends.
 */
package standin;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusPacketInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class OggOpus {
    private static final int PRE_SKIP = 312;
    private static final int[] CRC = new int[256];
    static {
        for (int i = 0; i < 256; i++) {
            int r = i << 24;
            for (int j = 0; j < 8; j++) r = (r & 0x80000000) != 0 ? (r << 1) ^ 0x04c11db7 : r << 1;
            CRC[i] = r;
        }
    }

    private OggOpus() {}

    /** Writes one logical Ogg Opus stream, one packet per page. */
    public static final class Writer {
        private final OutputStream out;
        private final int serial = 0x56414c4e;
        private int sequence;
        private long granule;
        private byte[] held;

        public Writer(OutputStream out, int inputRate) throws IOException {
            this.out = out;
            ByteBuffer head = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN);
            head.put("OpusHead".getBytes(StandardCharsets.US_ASCII)).put((byte) 1).put((byte) 1)
                    .putShort((short) PRE_SKIP).putInt(inputRate).putShort((short) 0).put((byte) 0);
            page(head.array(), 2, 0);
            byte[] vendor = "standin".getBytes(StandardCharsets.US_ASCII);
            ByteBuffer tags = ByteBuffer.allocate(8 + 4 + vendor.length + 4).order(ByteOrder.LITTLE_ENDIAN);
            tags.put("OpusTags".getBytes(StandardCharsets.US_ASCII)).putInt(vendor.length).put(vendor).putInt(0);
            page(tags.array(), 0, 0);
        }

        /** Adds an Opus packet; the page is written once the next packet or the end is known. */
        public void packet(byte[] opus) throws IOException {
            if (held != null) page(held, 0, granule);
            held = opus.clone();
            granule += OpusPacketInfo.getNumSamples(opus, 0, opus.length, 48_000);
        }

        public void finish() throws IOException {
            page(held == null ? new byte[0] : held, 4, granule);
            held = null;
            out.flush();
        }

        private void page(byte[] packet, int flags, long position) throws IOException {
            int lacing = packet.length / 255 + 1;
            ByteBuffer page = ByteBuffer.allocate(27 + lacing + packet.length).order(ByteOrder.LITTLE_ENDIAN);
            page.put("OggS".getBytes(StandardCharsets.US_ASCII)).put((byte) 0).put((byte) flags)
                    .putLong(position).putInt(serial).putInt(sequence++).putInt(0).put((byte) lacing);
            for (int i = 0; i < lacing - 1; i++) page.put((byte) 255);
            page.put((byte) (packet.length % 255)).put(packet);
            byte[] bytes = page.array();
            int crc = 0;
            for (byte b : bytes) crc = (crc << 8) ^ CRC[((crc >>> 24) ^ b) & 0xff];
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).putInt(22, crc);
            out.write(bytes);
        }
    }

    /** An Opus encoder for 16 kHz mono speech, 60 ms per packet. */
    public static OpusEncoder encoder() throws IOException {
        try {
            OpusEncoder encoder = new OpusEncoder(16_000, 1, OpusApplication.OPUS_APPLICATION_VOIP);
            encoder.setBitrate(24_000);
            return encoder;
        } catch (Exception e) { throw new IOException(e); }
    }

    /** Encodes one Opus frame (2.5 to 60 ms, the shortest that holds the input, zero-padded) of 16 kHz mono 16-bit PCM. */
    public static byte[] encodeFrame(OpusEncoder encoder, byte[] pcm, int offset, int length) throws IOException {
        int size = 40;
        while (size < length / 2 && size < 960) size = size == 640 ? 960 : size * 2;
        short[] samples = new short[size];
        ByteBuffer.wrap(pcm, offset, length).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples, 0, length / 2);
        byte[] out = new byte[1275];
        try { return java.util.Arrays.copyOf(out, encoder.encode(samples, 0, size, out, 0, out.length)); }
        catch (Exception e) { throw new IOException(e); }
    }

    /** A whole Ogg Opus file from 16 kHz mono 16-bit PCM. */
    public static byte[] encode(byte[] pcm) throws IOException {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        Writer writer = new Writer(file, 16_000);
        OpusEncoder encoder = encoder();
        for (int at = 0; at < pcm.length; at += 1920) writer.packet(encodeFrame(encoder, pcm, at, Math.min(1920, pcm.length - at) & ~1));
        writer.finish();
        return file.toByteArray();
    }

    /** The audio packets of an Ogg Opus file, headers left out. */
    public static List<byte[]> packets(byte[] ogg) throws IOException {
        List<byte[]> packets = new ArrayList<>();
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        int at = 0, count = 0;
        while (at + 27 <= ogg.length) {
            if (ogg[at] != 'O' || ogg[at + 1] != 'g' || ogg[at + 2] != 'g' || ogg[at + 3] != 'S') throw new IOException("not an Ogg file");
            int segments = ogg[at + 26] & 0xff, body = at + 27 + segments;
            for (int i = 0; i < segments; i++) {
                int size = ogg[at + 27 + i] & 0xff;
                if (body + size > ogg.length) throw new IOException("truncated Ogg page");
                packet.write(ogg, body, size);
                body += size;
                if (size < 255) {
                    if (count++ >= 2 && packet.size() > 0) packets.add(packet.toByteArray());
                    packet.reset();
                }
            }
            at = body;
        }
        if (count < 2) throw new IOException("no Opus headers");
        return packets;
    }

    /** Playing time in seconds, from the last page's granule position. */
    public static double seconds(byte[] ogg) throws IOException {
        long granule = 0;
        for (int at = 0; at + 27 <= ogg.length; ) {
            granule = ByteBuffer.wrap(ogg, at + 6, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
            int segments = ogg[at + 26] & 0xff, body = 0;
            for (int i = 0; i < segments; i++) body += ogg[at + 27 + i] & 0xff;
            at += 27 + segments + body;
        }
        packets(ogg);
        return Math.max(0, granule - PRE_SKIP) / 48_000.0;
    }

    /** Decodes an Ogg Opus file to 16 kHz mono 16-bit PCM. */
    public static byte[] decode(byte[] ogg) throws IOException {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        try {
            OpusDecoder decoder = new OpusDecoder(16_000, 1);
            byte[] frame = new byte[5760 * 2];
            for (byte[] packet : packets(ogg)) pcm.write(frame, 0, 2 * decoder.decode(packet, 0, packet.length, frame, 0, 5760, false));
        } catch (IOException e) { throw e; } catch (Exception e) { throw new IOException(e); }
        return pcm.toByteArray();
    }
}
