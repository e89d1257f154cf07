/*
 * Linear scan of an int array that returns the first index equal to a value, or -1 if none.
 */
package androidx.activity;

/**
 * Array search used by the processors.
 */
public final class CommonUtils {

    /** Returns the first index holding value, or -1. */
    public static int indexOf(int[] array, int value) {
        for (int i = 0; i < array.length; ++i) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }
}
