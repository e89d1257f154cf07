package androidx.activity;

import lt.Garvavo.EchoWaveA.R;

/**
 * Shared helpers: clamping, little-endian reads of probe data, and the attribute arrays that
 * LineHeightTextView reads.
 */
public final class l_2 {

    /**
     * Attributes read from a text appearance style. Index 0 is not read; indices 1 and 2 hold the
     * line height. Ids are in ascending order, as obtainStyledAttributes expects.
     */
    public static final int[] U = {android.R.attr.textAppearance, android.R.attr.lineHeight, R.attr.lineHeight};

    /** Attributes read from a view: 0 its text appearance resource, 1 and 2 the line height. */
    public static final int[] V = {android.R.attr.textAppearance, android.R.attr.lineHeight, R.attr.lineHeight};

    /** Returns value limited to the range lo..hi. */
    public static int d(int value, int lo, int hi) {
        return value < lo ? lo : (value > hi ? hi : value);
    }

    /** Reads length bytes from offset as an unsigned little-endian number. */
    public static long f(byte[] buffer, int offset, int length) {
        long result = 0;
        for (int i = length - 1; i >= 0; --i) {
            result = (result << 8) | (buffer[offset + i] & 0xff);
        }
        return result;
    }

    /** Joins a low and a high byte into a 16-bit value. */
    public static short g(byte lo, byte hi) {
        return (short) ((lo & 0xff) | (hi << 8));
    }
}
