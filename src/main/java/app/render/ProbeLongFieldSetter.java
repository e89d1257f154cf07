/*
 * Counterpart of ProbeIntFieldSetter with a different field table. Cases 0 and 3, and any other
 * id, store the little-endian number as a long (dateModified, expirationDate, dateCreate); case 2
 * narrows it to int for probeCode; cases 1 and 4 decode a platform-charset String (probeName,
 * customer). A second record for the same field overwrites the first.
 */
package app.render;

import androidx.activity.NumberUtils;

public final class ProbeLongFieldSetter implements ProbeFieldSetter {

    /** Identifies which field this setter writes to. */
    public final int fieldId;

    public final ProbeDescription owner;

    public ProbeLongFieldSetter(ProbeDescription owner, int fieldId) {
        this.fieldId = fieldId;
        this.owner = owner;
    }

    @Override
    public final void addData(byte[] buffer, int offset, int length) {
        switch (fieldId) {
            case 0:
                owner.dateModified = NumberUtils.readLittleEndian(buffer, offset, length);
                break;
            case 1:
                owner.probeName = new String(buffer, offset, length);
                break;
            case 2:
                owner.probeCode = (int) NumberUtils.readLittleEndian(buffer, offset, length);
                break;
            case 3:
                owner.expirationDate = NumberUtils.readLittleEndian(buffer, offset, length);
                break;
            case 4:
                owner.customer = new String(buffer, offset, length);
                break;
            default:
                owner.dateCreate = NumberUtils.readLittleEndian(buffer, offset, length);
        }
    }
}
