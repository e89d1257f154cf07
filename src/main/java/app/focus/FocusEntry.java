package app.focus;

/** One focal zone of a probe: transmit aperture in elements, focal depth in mm and the line count it was built for. */
public final class FocusEntry {

    public final int aperture;
    public final int depth;
    public final int lineCount;

    public FocusEntry(int aperture, int depth, int lineCount) {
        this.aperture = aperture;
        this.depth = depth;
        this.lineCount = lineCount;
    }
}
