/*
 * Stateless static helpers that bound an int to a range and assemble unsigned little-endian
 * integers from byte arrays.
 */
package androidx.activity;

/**
 * Shared helpers: clamping and little-endian reads of probe data.
 */
public final class NumberUtils {

    /** Returns value limited to the range lo..hi. */
    public static int clamp(int value, int lo, int hi) {
        // Assumes lo <= hi; with lo > hi, a value below lo still returns lo. For example,
        // clamp(300, 0, 255) returns 255.
        return value < lo ? lo : (value > hi ? hi : value);
    }

    /** Reads length bytes from offset as an unsigned little-endian number. */
    public static long readLittleEndian(byte[] buffer, int offset, int length) {
        long result = 0;
        for (int i = length - 1; i >= 0; --i) {
            // The loop walks from the last byte down, so that byte ends up most significant; bytes
            // {0x34, 0x12} give 0x1234.
            result = (result << 8) | (buffer[offset + i] & 0xff);
        }
        return result;
    }

    /** Joins a low and a high byte into a 16-bit value. */
    public static short littleEndianShort(byte lo, byte hi) {
        // Masking lo keeps its sign bits out, and the short cast drops the bits that hi's sign
        // extension sets above 16.
        return (short) ((lo & 0xff) | (hi << 8));
    }
}
