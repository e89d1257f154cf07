/*
 * Computes the usbdevfs ioctl request numbers for submitting, discarding and reaping URBs, and
 * maps the native struct so Java can fill and read it. The request codes are built once at class
 * load from PlatformOffsets values and the pointer size. Layout either owns a zeroed native block
 * sized for a header plus 32 iso descriptors, or wraps a URB pointer returned by a reap, viewing
 * only its header. Both views use native byte order so the kernel and Java agree on multi-byte
 * fields.
 */
package app.render;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * usbdevfs ioctl request codes and the layout of struct usbdevfs_urb, for the running platform.
 */
public final class Constants {

    /**
     * The size field of the submit request is the header size: 56 on 64-bit, 44 on 32-bit.
     */
    public static final int SUBMIT_URB = ioc(PlatformOffsets.WORD_SHIFT, 10, Layout.ISO_DESC_OFFSET);
    public static final int DISCARD_URB = ioc(PlatformOffsets.LONG_SIZE_FLAG, 11, 0);
    /**
     * Reaping fills in a pointer to the reaped URB, so its size field is the pointer size; the
     * non-blocking variant differs only in number 13.
     */
    public static final int REAP_URB = ioc(PlatformOffsets.ALIGNMENT, 12, Native.POINTER_SIZE);
    public static final int REAP_URB_NDELAY = ioc(PlatformOffsets.ALIGNMENT, 13, Native.POINTER_SIZE);

    /** Linux _IOC(dir, 'U', nr, size): direction above OFFSET_BASE, then size, type and number. */
    private static int ioc(int direction, int nr, int size) {
        // The parts are ORed together, so each must fit its bit range: nr in bits 0-7, the type in
        // bits 8-15 and size from bit 16 up.
        return (direction << PlatformOffsets.OFFSET_BASE) | (size << 16) | ('U' << 8) | nr;
    }

    /** One URB in native memory: the header followed by maxPacketCount iso packet descriptors. */
    public static class Layout {

        /**
         * The pointer size picks between the two offset sets, because 8-byte pointers and their
         * alignment push every field after FLAGS further out on 64-bit.
         */
        private static final boolean IS_64 = Native.POINTER_SIZE == 8;

        public static final int TYPE = 0;
        public static final int ENDPOINT = 1;
        public static final int STATUS = 4;
        public static final int FLAGS = 8;
        /**
         * FLAGS ends at 12; on 64-bit the buffer pointer is aligned up to 16.
         */
        public static final int BUFFER = IS_64 ? 16 : 12;
        public static final int BUFFER_LENGTH = IS_64 ? 24 : 16;
        public static final int ACTUAL_LENGTH = IS_64 ? 28 : 20;
        public static final int START_FRAME = IS_64 ? 32 : 24;
        public static final int NUMBER_OF_PACKETS = IS_64 ? 36 : 28;
        public static final int ERROR_COUNT = IS_64 ? 40 : 32;
        public static final int SIGNAL_NUMBER = IS_64 ? 44 : 36;
        public static final int USER_CONTEXT = IS_64 ? 48 : 40;
        /**
         * USER_CONTEXT plus one pointer: 48 + 8 = 56, or 40 + 4 = 44.
         */
        public static final int ISO_DESC_OFFSET = IS_64 ? 56 : 44;
        public static final int ISO_DESC_SIZE = 12;
        public static final int ISO_LENGTH_OFFSET = 0;
        public static final int ISO_ACTUAL_OFFSET = 4;
        public static final int ISO_STATUS_OFFSET = 8;

        public final ByteBuffer urb;
        public final Pointer address;
        public final int maxPacketCount;
        /** URB status as the kernel left it, read when the URB is reaped. */
        public int status;

        public Layout() {
            maxPacketCount = 32;
            // On 64-bit this is 56 + 32 * 12 = 440 bytes; clear() zeroes it so every unset field
            // and descriptor starts at 0.
            Memory memory = new Memory(ISO_DESC_OFFSET + maxPacketCount * ISO_DESC_SIZE);
            memory.clear();
            // Holding the Memory as address keeps the native block referenced while this Layout is
            // reachable.
            address = memory;
            urb = memory.getByteBuffer(0, memory.size()).order(ByteOrder.nativeOrder());
        }

        public Layout(Pointer address) {
            maxPacketCount = 0;
            this.address = address;
            // Maps only the header, so maxPacketCount is 0 and getPacketLength must not be used on
            // this view: the buffer would throw IndexOutOfBoundsException.
            urb = address.getByteBuffer(0, ISO_DESC_OFFSET).order(ByteOrder.nativeOrder());
        }

        /** Actual length of iso packet i, as the kernel reported it. */
        public final int getPacketLength(int i) {
            // Descriptor i starts at ISO_DESC_OFFSET + i * 12, so on 64-bit packet 2's actual
            // length is read at 56 + 24 + 4 = 84.
            return urb.getInt(ISO_DESC_OFFSET + i * ISO_DESC_SIZE + ISO_ACTUAL_OFFSET);
        }
    }
}
