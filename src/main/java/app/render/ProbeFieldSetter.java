/*
 * A callback handed one record's payload as buffer, offset and length.
 */
package app.render;

/** Writes one probe-description record payload into its field (see ProbeDescription.parse). */
public interface ProbeFieldSetter {

    void addData(byte[] buffer, int offset, int length);
}
