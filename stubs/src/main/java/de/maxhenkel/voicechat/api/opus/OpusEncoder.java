package de.maxhenkel.voicechat.api.opus;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for the voice chat API's Opus encoder: carries 16-bit little-endian PCM as the bytes in
 * place of Opus. A closed encoder refuses to encode.
 */
public class OpusEncoder {
    private boolean closed;

    public byte[] encode(short[] samples) {
        if (closed) throw new IllegalStateException("Encoder is closed");
        ByteBuffer bytes = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(samples);
        return bytes.array();
    }

    public void close() {
        closed = true;
    }
}
