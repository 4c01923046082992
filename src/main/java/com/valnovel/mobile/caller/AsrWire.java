/*
 * Binary framing of the streaming speech-recognition protocol. A frame is a 4-byte header (version
 * 1 and header size in 4-byte units; message type and flags; serialization and compression; a
 * reserved byte), a big-endian sequence number when flag bit 0 is set, then a big-endian payload
 * size and the payload. request builds client frames: type 1 carries the JSON config, type 2 raw
 * audio, and flag bit 1 marks the last packet. decode reads server frames: type 9 full responses
 * (JSON, optionally gzip), type 11 acknowledgements and type 15 errors, which it throws.
 */
package com.valnovel.mobile.caller;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

final class AsrWire {
    static final class Reply {
        final String json; final boolean last;
        Reply(String json, boolean last) { this.json = json; this.last = last; }
    }

    private AsrWire() {}

    static byte[] request(int type, boolean last, byte[] payload) {
        ByteBuffer frame = ByteBuffer.allocate(8 + payload.length);
        frame.put((byte) 0x11).put((byte) (type << 4 | (last ? 2 : 0)))
                .put((byte) (type == 1 ? 0x10 : 0x00)).put((byte) 0);
        frame.putInt(payload.length).put(payload);
        return frame.array();
    }

    static Reply decode(byte[] bytes) throws IOException {
        try {
            ByteBuffer frame = ByteBuffer.wrap(bytes);
            int first = frame.get() & 0xff, kind = frame.get() & 0xff, format = frame.get() & 0xff;
            if (first >> 4 != 1 || (first & 0x0f) < 1) throw new IOException("识别帧版本错误");
            frame.position((first & 0x0f) * 4);
            int type = kind >> 4, flags = kind & 0x0f;
            if (type == 15) {
                int code = frame.getInt();
                byte[] message = new byte[frame.getInt()];
                frame.get(message);
                throw new IOException("识别服务错误（" + code + "）：" + new String(message, StandardCharsets.UTF_8));
            }
            if (type != 9 && type != 11) throw new IOException("未知识别帧类型 " + type);
            if ((flags & 1) != 0) frame.getInt();
            if (type == 11 && frame.remaining() < 4) return new Reply("{}", false);
            byte[] payload = new byte[frame.getInt()];
            frame.get(payload);
            if ((format & 0x0f) == 1) {
                try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(payload))) { payload = in.readAllBytes(); }
            }
            return new Reply(payload.length == 0 ? "{}" : new String(payload, StandardCharsets.UTF_8), (flags & 2) != 0);
        } catch (BufferUnderflowException | IllegalArgumentException | NegativeArraySizeException malformed) {
            throw new IOException("识别帧格式错误");
        }
    }
}
