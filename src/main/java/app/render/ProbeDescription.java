/*
 * Decodes a tagged binary record into the public fields of a probe description. The constructor
 * builds a table that maps 16-bit record ids to ProbeIntFieldSetter and ProbeLongFieldSetter
 * objects bound to this instance, keyed by a four-byte header. parse clears the fields, picks the
 * table by header, then walks id/length/payload records and lets each setter write one field. Both
 * methods lock on this instance.
 */
package app.render;

import androidx.activity.NumberUtils;

import java.util.HashMap;

public final class ProbeDescription {
    /**
     * Shared by every instance: each constructor replaces its "hdr1" entry, so it holds the table
     * of the most recently built description, whose setters write into that instance.
     */
    public static final HashMap SETTERS_BY_HEADER = new HashMap();
    private final HashMap settersByHeader = new HashMap();
    public String manufacturer;
    public String probeName;
    public String serialNumber;
    public int probeCode = 0;
    public int compatibility = 0;
    public long expirationDate = 0;
    public int functions = 0;
    public String customer;
    public String vendorNumber;
    public long dateCreate = 0;
    public long dateModified = 0;
    public int probeType = 0;

    public ProbeDescription() {
        synchronized (this) {
            HashMap setterById = new HashMap();
            // An id selects a setter class plus a case. For example, id 4 goes to the long
            // setter's case 2 (probeCode) and id 12 to the int setter's case 1 (probeType). Keys
            // are boxed as Short, which matches the Short lookup in parse.
            setterById.put((short) 1, new ProbeIntFieldSetter(this, 0));
            setterById.put((short) 2, new ProbeLongFieldSetter(this, 1));
            setterById.put((short) 3, new ProbeIntFieldSetter(this, 2));
            setterById.put((short) 4, new ProbeLongFieldSetter(this, 2));
            setterById.put((short) 5, new ProbeIntFieldSetter(this, 3));
            setterById.put((short) 6, new ProbeLongFieldSetter(this, 3));
            setterById.put((short) 7, new ProbeIntFieldSetter(this, 4));
            setterById.put((short) 8, new ProbeLongFieldSetter(this, 4));
            setterById.put((short) 9, new ProbeIntFieldSetter(this, 5));
            setterById.put((short) 10, new ProbeLongFieldSetter(this, 5));
            setterById.put((short) 11, new ProbeLongFieldSetter(this, 0));
            setterById.put((short) 12, new ProbeIntFieldSetter(this, 1));
            SETTERS_BY_HEADER.put("hdr1", setterById);
            settersByHeader.put("hdr1", setterById);
        }
    }

    public final boolean parse(byte[] buffer) {
        synchronized (this) {
            int position;
            try {
                reset();
                // Takes the first four bytes in the platform charset; a buffer shorter than four
                // bytes throws, and parse returns false.
                String header = new String(buffer, 0, 4);
                synchronized (this) {
                    HashMap<Short, ProbeFieldSetter> setters = (HashMap<Short, ProbeFieldSetter>) settersByHeader.get(header);
                    if (setters != null) {
                        position = 4;
                        int length = buffer.length;
                        // Each record is a little-endian 2-byte id, then a 2-byte length, then the
                        // payload. The body runs at least once, even when only the header is
                        // present.
                        do {
                            short fieldId = (short) NumberUtils.readLittleEndian(buffer, position, 2);
                            position += 2;
                            int payloadLength = (int) NumberUtils.readLittleEndian(buffer, position, 2);
                            position += 2;
                            ProbeFieldSetter handler = (ProbeFieldSetter) setters.get(Short.valueOf(fieldId));
                            // An unknown id stops parsing with false, and fields already written
                            // by earlier records stay set.
                            if (handler == null) {
                                return false;
                            }
                            handler.addData(buffer, position, payloadLength);
                            // Payloads are padded to an even length.
                            if (payloadLength % 2 != 0) {
                                payloadLength += 1;
                            }
                            // Example: id 1 with length 3 at position 4 uses bytes 4–7 for id and
                            // length and 8–10 for the payload, so the next record starts at 12.
                            position += payloadLength;
                        } while (position < length);
                        return true;
                    }
                }
            } catch (Exception e) {
                // Exceptions from out-of-range reads, such as a payload length that runs past the
                // buffer end, end here as false.
                return false;
            }
            return false;
        }
    }

    public final synchronized void reset() {
        this.manufacturer = null;
        this.probeName = null;
        this.serialNumber = null;
        this.probeCode = 0;
        this.compatibility = 0;
        this.expirationDate = 0;
        this.functions = 0;
        this.customer = null;
        this.vendorNumber = null;
        this.dateCreate = 0;
        this.dateModified = 0;
        this.probeType = 0;
    }

    @Override
    public final String toString() {
        return "ProbeDescription{manufacturer='" + this.manufacturer + '\'' +
                ", probeName='" + this.probeName + '\'' +
                ", serialNumber='" + this.serialNumber + '\'' +
                ", probeCode=" + this.probeCode +
                ", compatibility=" + this.compatibility +
                ", expirationDate=" + this.expirationDate +
                ", functions=" + this.functions +
                ", customer='" + this.customer + '\'' +
                ", vendorNumber='" + this.vendorNumber + '\'' +
                ", dateCreate=" + this.dateCreate +
                ", dateModified=" + this.dateModified +
                ", probeType=" + this.probeType + '}';
    }
}
