/*
 * Maps 16-bit PCM samples to floats by dividing by 32768, and maps them back by multiplying,
 * rounding and clamping.
 */
package gg.melravel.amplifierapi.util;

/**
 * Conversion between 16-bit samples and floats in -1..1.
 */
public final class AudioUtil {

    private AudioUtil() {
    }

    public static float[] shortToFloat(short[] samples) {
        float[] result = new float[samples.length];
        for (int i = 0; i < samples.length; i++) {
            // Dividing by 32768 maps -32768 to exactly -1 and 32767 to just under 1.
            result[i] = samples[i] / 32768f;
        }
        return result;
    }

    /**
     * Values outside -1..1 are clipped.
     */
    public static short[] floatToShort(float[] samples) {
        short[] result = new short[samples.length];
        for (int i = 0; i < samples.length; i++) {
            // For example, 1.0 rounds to 32768 and is clamped to 32767, while -1.0 gives -32768
            // unchanged.
            result[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(samples[i] * 32768f)));
        }
        return result;
    }
}
