package com.tianscar.soundtouch;

import java.util.Arrays;

/**
 * Stand-in for the SoundTouch pitch shifter (mono 16-bit): each block of samples put in comes out
 * with its frequencies scaled by 2^(semitones/12) and its length kept, read at that rate with
 * linear interpolation, wrapping around within the block.
 */
public class SoundTouch implements AutoCloseable {
    private double rate = 1;
    private short[] output = new short[0];

    /** The shift does not depend on the sample rate. */
    public void setSampleRate(int sampleRate) {
    }

    /** Only mono is carried. */
    public void setChannels(int channels) {
    }

    public void setPitchSemiTones(float semiTones) {
        rate = Math.pow(2, semiTones / 12.0);
    }

    public void putSamples(short[] samples, int offset, int count) {
        short[] shifted = Arrays.copyOf(output, output.length + count);
        for (int i = 0; i < count; i++) {
            double position = (i * rate) % count;
            int index = (int) position;
            double fraction = position - index;
            shifted[output.length + i] = (short) Math.round(samples[offset + index] * (1 - fraction) + samples[offset + (index + 1) % count] * fraction);
        }
        output = shifted;
    }

    /** Each block comes out whole as it is put in, so nothing is held back to let out here. */
    public void flush() {
    }

    public long numSamples() {
        return output.length;
    }

    public int receiveSamplesI16(short[] buffer, int offset, int count) {
        int received = Math.min(count, output.length);
        System.arraycopy(output, 0, buffer, offset, received);
        output = Arrays.copyOfRange(output, received, output.length);
        return received;
    }

    @Override
    public void close() {
        output = new short[0];
    }
}
