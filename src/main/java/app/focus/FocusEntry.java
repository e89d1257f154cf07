/*
 * Immutable value holder built once per focal zone; both fields are final and set only in the
 * constructor.
 */
package app.focus;

/** One focal zone of a probe: transmit aperture in elements and focal depth in mm (callers also pass the line count; nothing reads it). */
public final class FocusEntry {

    public final int aperture;
    public final int depth;

    public FocusEntry(int aperture, int depth, int lineCount) {
        this.aperture = aperture;
        this.depth = depth;
    }
}
