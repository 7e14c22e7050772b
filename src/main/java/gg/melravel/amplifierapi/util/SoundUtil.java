package gg.melravel.amplifierapi.util;

/**
 * Volume and reverb effects on one frame of audio.
 */
public final class SoundUtil {

    /**
     * Comb filter delays in samples, about 5, 7 and 10 ms at 48 kHz.
     */
    private static final int[] REVERB_DELAYS = {241, 353, 467};

    private SoundUtil() {
    }

    /**
     * Scales each sample, clipping at the 16-bit limits.
     */
    public static short[] applyVolume(short[] samples, float volume) {
        short[] result = new short[samples.length];
        for (int i = 0; i < samples.length; i++) {
            result[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(samples[i] * volume)));
        }
        return result;
    }

    /**
     * Feedback comb filters with the given decay, mixed with the dry signal: mix 0 is dry only,
     * 1 is wet only.
     */
    public static float[] applyReverb(float[] samples, float decay, float mix) {
        float[] result = new float[samples.length];
        for (int delay : REVERB_DELAYS) {
            float[] comb = new float[samples.length];
            for (int i = 0; i < samples.length; i++) {
                comb[i] = samples[i] + (i >= delay ? decay * comb[i - delay] : 0);
                result[i] += comb[i] / REVERB_DELAYS.length;
            }
        }
        for (int i = 0; i < samples.length; i++) {
            result[i] = Math.max(-1f, Math.min(1f, (1 - mix) * samples[i] + mix * result[i]));
        }
        return result;
    }
}
