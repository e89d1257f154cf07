/*
 * One stateless formula that maps an image coordinate into view space.
 */
package androidx.activity;

/**
 * Small helpers of the screen code.
 */
public final class ViewCoordinates {

    /**
     * Image to view coordinate: (a*b + c)*z, e.g. (point * imageScale + rect offset) * zoom.
     */
    public static float imageToView(float a, float b, float c, float z) {
        return (a * b + c) * z;
    }
}
