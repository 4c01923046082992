/*
 * Checks the binary frame codec on hand-built bytes. request must write a four-byte header, a
 * big-endian payload length and the payload. decode must return a Reply with the JSON text and the
 * last flag, or throw IOException on error or malformed frames.
 */
package com.valnovel.mobile.caller;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import static org.junit.Assert.*;

public class AsrWireTest {
    /**
     * Reply layout: type 9 in the high nibble of byte 1, flags in the low nibble, format in byte
     * 2, then sequence 7 and the payload size as big-endian ints.
     */
    private static byte[] server(int flags, int format, byte[] payload) {
        ByteBuffer frame = ByteBuffer.allocate(12 + payload.length);
        frame.put((byte) 0x11).put((byte) (9 << 4 | flags)).put((byte) format).put((byte) 0).putInt(7).putInt(payload.length).put(payload);
        return frame.array();
    }

    @Test public void requestFramesCarryTypeFlagsAndSize() {
        byte[] config = AsrWire.request(1, false, "{}".getBytes(StandardCharsets.UTF_8));
        assertArrayEquals(new byte[]{0x11, 0x10, 0x10, 0, 0, 0, 0, 2, '{', '}'}, config);
        byte[] last = AsrWire.request(2, true, new byte[]{5, 6, 7});
        // The last flag adds 2 to the low nibble, turning type 2 into 0x22, and this frame's
        // format byte is 0.
        assertArrayEquals(new byte[]{0x11, 0x22, 0x00, 0, 0, 0, 0, 3, 5, 6, 7}, last);
    }

    @Test public void serverFramesAreReadWithSequenceLastFlagAndGzip() throws Exception {
        AsrWire.Reply partial = AsrWire.decode(server(1, 0x10, "{\"result\":{\"text\":\"he\"}}".getBytes(StandardCharsets.UTF_8)));
        assertEquals("{\"result\":{\"text\":\"he\"}}", partial.json);
        assertFalse(partial.last);
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(zipped)) { out.write("{\"result\":{\"text\":\"hello\"}}".getBytes(StandardCharsets.UTF_8)); }
        // Flags 3 marks the last reply, and format 0x11 here carries a gzip body that must decode
        // to the same text.
        AsrWire.Reply last = AsrWire.decode(server(3, 0x11, zipped.toByteArray()));
        assertEquals("{\"result\":{\"text\":\"hello\"}}", last.json);
        assertTrue(last.last);
    }

    @Test public void errorAndMalformedFramesThrow() {
        byte[] message = "quota".getBytes(StandardCharsets.UTF_8);
        ByteBuffer error = ByteBuffer.allocate(12 + message.length);
        // Error frame: 0xf in the type nibble, and its first int is a numeric code that decode
        // must put into the exception message with the text.
        error.put((byte) 0x11).put((byte) 0xf0).put((byte) 0x10).put((byte) 0).putInt(45000081).putInt(message.length).put(message);
        IOException refused = assertThrows(IOException.class, () -> AsrWire.decode(error.array()));
        assertTrue(refused.getMessage().contains("45000081") && refused.getMessage().contains("quota"));
        // Ten bytes end inside the twelve-byte header.
        byte[] truncated = java.util.Arrays.copyOf(server(1, 0x10, "{\"a\":1}".getBytes(StandardCharsets.UTF_8)), 10);
        assertThrows(IOException.class, () -> AsrWire.decode(truncated));
        assertThrows(IOException.class, () -> AsrWire.decode(new byte[]{0x21, (byte) 0x90, 0, 0, 0, 0, 0, 0}));
    }
}
