/*
 * Writes one record payload into a field of the owning ProbeDescription, chosen by fieldId. Cases
 * 0 and 2, and any other id, build a String from the bytes in the platform charset (manufacturer,
 * serialNumber, vendorNumber). Cases 1, 3 and 4 read a little-endian number via NumberUtils and
 * narrow it to int. ProbeDescription creates these with ids 0 to 5.
 */
package app.render;

import androidx.activity.NumberUtils;

public final class ProbeIntFieldSetter implements ProbeFieldSetter {

    /** Identifies which field this setter writes to. */
    public final int fieldId;

    public final ProbeDescription owner;

    public ProbeIntFieldSetter(ProbeDescription owner, int fieldId) {
        this.fieldId = fieldId;
        this.owner = owner;
    }

    @Override
    public final void addData(byte[] buffer, int offset, int length) {
        switch (fieldId) {
            case 0:
                owner.manufacturer = new String(buffer, offset, length);
                break;
            case 1:
                owner.probeType = (int) NumberUtils.readLittleEndian(buffer, offset, length);
                break;
            case 2:
                owner.serialNumber = new String(buffer, offset, length);
                break;
            case 3:
                owner.compatibility = (int) NumberUtils.readLittleEndian(buffer, offset, length);
                break;
            case 4:
                owner.functions = (int) NumberUtils.readLittleEndian(buffer, offset, length);
                break;
            default:
                owner.vendorNumber = new String(buffer, offset, length);
        }
    }
}
