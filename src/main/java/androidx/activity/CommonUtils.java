package androidx.activity;

/**
 * Array searches shared by the processors and HashArraySet.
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

    /**
     * Searches the first size entries of an ascending array. Returns the index of value, or the
     * complement of the index where it would be inserted.
     */
    public static int binarySearch(int size, int value, int[] array) {
        int lo = 0;
        int hi = size - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            int midValue = array[mid];
            if (midValue < value) {
                lo = mid + 1;
            } else if (midValue > value) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        return ~lo;
    }
}
