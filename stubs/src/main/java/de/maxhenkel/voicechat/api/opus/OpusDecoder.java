package de.maxhenkel.voicechat.api.opus;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Stand-in for the voice chat API's Opus decoder: reads back the PCM that OpusEncoder carries. */
public class OpusDecoder {
    private boolean closed;

    public short[] decode(byte[] data) {
        if (closed) throw new IllegalStateException("Decoder is closed");
        short[] samples = new short[data.length / 2];
        ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }

    public void close() {
        closed = true;
    }
}
