package app.render;

import com.sun.jna.LastErrorException;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import com.sun.jna.ptr.PointerByReference;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A pool of at most 32 URBs on one usbdevfs file descriptor. Each URB stores its index in urbs as
 * its user context, which is how a reaped URB is mapped back to its Java object.
 */
public final class UsbRequestQueue {

    public final int fileDescriptor;
    public final ArrayList<FrameCallback> urbs;
    /**
     * Reused for every reap: the kernel writes the address of the completed URB into it.
     */
    public PointerByReference replyPointer;

    public UsbRequestQueue(int fileDescriptor) {
        this.urbs = new ArrayList<FrameCallback>();
        this.replyPointer = new PointerByReference();
        this.fileDescriptor = fileDescriptor;
    }

    // ---------------------------------------------------------------
    // Public API
    // ---------------------------------------------------------------

    /**
     * Fetches the next completed URB from the kernel. {@code isFillDevice} selects
     * {@code REAP_URB} instead of {@code REAP_URB_NDELAY}, which returns null when nothing
     * has completed yet.
     */
    public final FrameCallback reapUrb(boolean isFillDevice) throws IOException {
        // true blocks until a URB completes.
        int rc;
        try {
            rc = UsbLibrary.INSTANCE.ioctl(
                    fileDescriptor,
                    isFillDevice ? Constants.REAP_URB : Constants.REAP_URB_NDELAY,
                    replyPointer
            );
        } catch (LastErrorException e) {
            if (isFillDevice || e.getErrorCode() != 11) { // EAGAIN: nothing completed yet
                throw e;
            }
            return null;
        }
        if (rc != 0) {
            throw new IOException("ioctl(USBDEVFS_REAPURB*) failed, rc=" + rc + ".");
        }

        Constants.Layout reaped = new Constants.Layout(replyPointer.getValue());
        int idx;
        // The user-context field is pointer-sized, so it is read as int on 32-bit and as long on
        // 64-bit. The value is the pool index written by queueUrbs.
        int pointerSize = Native.POINTER_SIZE;
        if (pointerSize == 4) {
            idx = reaped.urb.getInt(Constants.Layout.USER_CONTEXT);
        } else if (pointerSize == 8) {
            idx = (int) reaped.urb.getLong(Constants.Layout.USER_CONTEXT);
        } else {
            throw new IllegalStateException("Unhandled pointer size: " + pointerSize);
        }

        // A context that is not a valid index means the URB did not come from this pool.
        if (idx < 0 || idx >= urbs.size()) {
            throw new IOException(
                    "URB.userContext returned by ioctl(USBDEVFS_REAPURB*) is out of range."
            );
        }

        FrameCallback urb = urbs.get(idx);
        // The address the kernel returned must be this entry's own URB memory, not merely match a
        // stored index.
        if (!urb.address.equals(replyPointer.getValue())) {
            throw new IOException(
                    "Address of URB returned by ioctl(USBDEVFS_REAPURB*) does not match."
            );
        }
        if (!urb.inFlight) {
            throw new IOException(
                    "URB returned by ioctl(USBDEVFS_REAPURB*) was not queued."
            );
        }

        // Both flags are cleared, so the URB must be prepared again before it can be resubmitted.
        urb.inFlight = false;
        urb.prepared = false;
        urb.status = urb.urb.getInt(Constants.Layout.STATUS);
        return urb;
    }

    /**
     * Discards all in-flight URBs, then reaps from the kernel until nothing more has completed.
     * @throws IOException if discarding an URB via {@code USBDEVFS_DISCARDURB} fails.
     */
    public final void flush() throws IOException {
        // Only in-flight URBs are discarded; idle ones are not held by the kernel.
        for (FrameCallback urb : urbs) {
            if (!urb.inFlight) continue;
            int rc = 0;
            try {
                rc = UsbLibrary.INSTANCE.ioctl(
                        fileDescriptor,
                        Constants.DISCARD_URB,
                        urb.address
                );
            } catch (LastErrorException e) {
                if (e.getErrorCode() != 22) { // EINVAL is ignored
                    throw e;
                }
            }
            // rc stays 0 when EINVAL was caught, so an ignored error never reaches this throw.
            if (rc != 0) {
                throw new IOException("ioctl(USBDEVFS_DISCARDURB) failed, rc=" + rc);
            }
        }

        if (urbs.size() == 0) {
            return;
        }
        for (FrameCallback urb : urbs) {
            while (urb.inFlight) {
                reapUrb(true);
            }
        }
    }

    /** Flushes the pool; a device that is already gone (ENODEV) is accepted. */
    public final void dispose() throws IOException {
        try {
            flush();
        } catch (LastErrorException e) {
            if (e.getErrorCode() != 19) {
                throw e;
            }
        }
    }

    public final int getUrbCount() {
        return urbs.size();
    }

    /**
     * Allocates URBs until the pool holds 32 entries, storing each URB's pool index as its
     * user context.
     */
    public final void queueUrbs(int packetSize, byte endpoint, byte type, int flags) {
        // Existing entries are kept, so a later call with different parameters only affects URBs
        // added to fill up to 32.
        while (urbs.size() < 32) {
            FrameCallback frameCallback = new FrameCallback(packetSize, type, endpoint, flags);
            // The index equals the position this URB is about to take in urbs, and reapUrb relies
            // on that.
            int index = urbs.size();
            int pointerSize = Native.POINTER_SIZE;
            if (pointerSize == 4) {
                frameCallback.urb.putInt(Constants.Layout.USER_CONTEXT, index);
            } else if (pointerSize == 8) {
                frameCallback.urb.putLong(Constants.Layout.USER_CONTEXT, (long) index);
            } else {
                throw new IllegalStateException("Unhandled pointer size: " + pointerSize);
            }
            urbs.add(frameCallback);
        }
    }

    /** Returns the first idle URB in the pool, or {@code null} if all are in-flight. */
    public final FrameCallback findIdleUrb() {
        // Scans in pool order, so lower indices are reused first.
        for (FrameCallback frameCallback : urbs) {
            if (!frameCallback.inFlight) {
                return frameCallback;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------
    // Inner class: FrameCallback
    // ---------------------------------------------------------------

    /**
     * A single USB Request Block (URB) carrying 32 packets of equal size in one buffer.
     * URBs are pooled, prepared, submitted, and reaped by {@link UsbRequestQueue}.
     */
    public final class FrameCallback extends Constants.Layout {

        /**
         * FrameCallback is an inner class, and submit uses the owning queue's file descriptor. A
         * URB works only with the queue that created it.
         */
        public final byte endpoint;
        public final byte urbType;

        public final int packetCount;
        public final int packetSize;
        public final int flags;

        public Memory buffer;

        public boolean inFlight;
        public boolean prepared;

        // -----------------------------------------------------------------
        // Buffer helpers
        // -----------------------------------------------------------------

        /** Copies {@code length} bytes of packet {@code packetIndex} into {@code dst}. */
        public final void copyOut(byte[] dst, int packetIndex, int length) {
            // packetIndex must be 0 to 31. length may be smaller than packetSize but not larger.
            if (packetIndex < 0 || packetIndex >= packetCount || length > packetSize) {
                throw new IllegalArgumentException();
            }
            // Packet i starts at i * packetSize; for example, packet 3 of 512-byte packets starts
            // at offset 1536.
            buffer.read((long) packetIndex * packetSize, dst, 0, length);
        }

        // -----------------------------------------------------------------
        // Lifecycle
        // -----------------------------------------------------------------

        public FrameCallback(int packetSize, byte urbType, byte endpoint, int flags) {
            this.packetCount = 32;
            this.packetSize = packetSize;
            this.urbType = urbType;
            this.endpoint = endpoint;
            this.flags = flags;
            // One contiguous buffer for all packets, for example 32 * 512 = 16384 bytes.
            this.buffer = new Memory(packetSize * packetCount);
        }

        /**
         * Writes the URB header and all packet descriptors, and marks this URB as prepared.
         * Must be called before {@link #submit()}.
         */
        public final void prepare() {
            // The header is never rewritten while the kernel holds the URB.
            if (inFlight) {
                throw new IllegalStateException();
            }
            byte urbType = this.urbType;
            byte endpoint = this.endpoint;
            int flags = this.flags;
            Memory block = buffer;
            int bufferLength = (int) buffer.size();
            int packetCount = this.packetCount;
            int packetSize = this.packetSize;
            urb.put(Constants.Layout.TYPE, urbType);
            urb.put(Constants.Layout.ENDPOINT, endpoint);
            urb.putInt(Constants.Layout.FLAGS, flags);
            int pointerSize = Native.POINTER_SIZE;
            if (pointerSize == 4) {
                // The buffer address field is pointer-sized, so it is written as int or long to
                // match Native.POINTER_SIZE.
                urb.putInt(Constants.Layout.BUFFER, (int) Pointer.nativeValue(block));
            } else if (pointerSize == 8) {
                urb.putLong(Constants.Layout.BUFFER, Pointer.nativeValue(block));
            } else {
                throw new IllegalStateException("Unhandled pointer size: " + pointerSize);
            }
            urb.putInt(Constants.Layout.BUFFER_LENGTH, bufferLength);
            urb.putInt(Constants.Layout.ACTUAL_LENGTH, 0);
            urb.putInt(Constants.Layout.START_FRAME, 0);
            if (packetCount < 0 || packetCount > maxPacketCount) {
                throw new IllegalArgumentException();
            }
            urb.putInt(Constants.Layout.NUMBER_OF_PACKETS, packetCount);
            urb.putInt(Constants.Layout.ERROR_COUNT, 0);
            urb.putInt(Constants.Layout.SIGNAL_NUMBER, 0);
            // The status fields start at -1 and the actual lengths at 0. The kernel fills them in
            // on completion.
            urb.putInt(Constants.Layout.STATUS, -1);
            for (int i = 0; i < packetCount; i++) {
                // Descriptor i lies at ISO_DESC_OFFSET + i * ISO_DESC_SIZE. Each descriptor asks
                // for the full packetSize.
                int isoBase = Constants.Layout.ISO_DESC_OFFSET + i * Constants.Layout.ISO_DESC_SIZE;
                urb.putInt(isoBase + Constants.Layout.ISO_LENGTH_OFFSET, packetSize);
                urb.putInt(isoBase + Constants.Layout.ISO_ACTUAL_OFFSET, 0);
                urb.putInt(isoBase + Constants.Layout.ISO_STATUS_OFFSET, -1);
            }
            this.prepared = true;
        }

        /**
         * Submits this URB to the kernel via {@code USBDEVFS_SUBMITURB}.
         * The URB must have been {@link #prepare() prepared} first.
         *
         * @throws IOException if the ioctl fails.
         */
        public final void submit() throws IOException {
            if (!prepared || inFlight) {
                throw new IllegalStateException();
            }
            // prepared is cleared before the ioctl, so even a failed submit requires prepare()
            // again.
            this.prepared = false;
            int rc = UsbLibrary.INSTANCE.ioctl(
                    UsbRequestQueue.this.fileDescriptor,
                    Constants.SUBMIT_URB,
                    address
            );
            if (rc != 0) {
                throw new IOException("ioctl(USBDEVFS_SUBMITURB) failed, rc=" + rc + ".");
            }
            // Set only after success. On failure the URB stays idle and findIdleUrb can return it
            // again.
            this.inFlight = true;
        }
    }
}
