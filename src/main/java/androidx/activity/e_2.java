package androidx.activity;

/**
 * Small helpers of the screen code.
 */
public final class e_2 {

    /**
     * Image to view coordinate: (a*b + c)*z, e.g. (point * imageScale + rect offset) * zoom.
     */
    public static float d(float a, float b, float c, float z) {
        return (a * b + c) * z;
    }

    public static StringBuilder j(String s) {
        return new StringBuilder(s);
    }

    /**
     * Same as j; the owner and the parameter id are not used.
     */
    public static StringBuilder k(Object owner, int id, String s) {
        return new StringBuilder(s);
    }
}
