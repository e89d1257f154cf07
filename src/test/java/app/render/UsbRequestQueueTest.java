/*
 * Exercises UsbRequestQueue against the usbfs of a ProbeStandin. It queues isochronous URBs on the
 * probe's streaming endpoint, submits all of them, reaps one and checks its second packet, then
 * disposes the queue and checks that no URB is left in flight. It then resubmits one URB, unplugs
 * the probe and expects reaping to fail with a LastErrorException. Repeated dispose calls at the
 * end show that dispose can be called again after a failure.
 */
package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import com.sun.jna.LastErrorException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.probe.ProbeStandin;

/** The isochronous transport the scan loops rest on, through the probe stand-in's usbfs. */
@RunWith(RobolectricTestRunner.class)
public class UsbRequestQueueTest {

    @Test
    public void reapsPacketsFlushesAndReportsAPulledProbe() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ProbeStandin probe = ProbeStandin.plug(context, 0x3445, 53);
        UsbDeviceConnection connection = ((UsbManager) context.getSystemService(Context.USB_SERVICE)).openDevice(probe.device);
        UsbEndpoint iso = probe.device.getInterface(0).getEndpoint(2);
        UsbRequestQueue queue = new UsbRequestQueue(connection.getFileDescriptor());
        // Argument order as the scan loops pass it: the kernel takes only ISO URBs on endpoint 0x82.
        queue.queueUrbs(iso.getMaxPacketSize(), (byte) iso.getAddress(), (byte) 0, 2);
        // Every URB is prepared and submitted before the first reap; findIdleUrb hands out one not
        // yet in flight, so the loop fills the whole queue.
        for (int i = 0; i < queue.getUrbCount(); i++) {
            UsbRequestQueue.FrameCallback urb = queue.findIdleUrb();
            urb.prepare();
            urb.submit();
        }

        UsbRequestQueue.FrameCallback urb = queue.reapUrb(true);
        assertEquals(0, urb.status);
        // Packet index 1 of the reaped URB holds a full 1024-byte packet, and copyOut takes that
        // packet for inspection.
        assertEquals(1024, urb.getPacketLength(1));
        byte[] packet = new byte[1024];
        urb.copyOut(packet, 1, 1024);
        // Bytes 4 and 5 are read as a little-endian 16-bit line number.
        assertEquals(1, (packet[4] & 0xff) | packet[5] << 8); // the stream starts with line 0

        queue.dispose(); // discards and reaps the 31 URBs still queued
        for (UsbRequestQueue.FrameCallback each : queue.urbs) {
            assertFalse(each.inFlight);
        }

        // After dispose every URB is idle again, so one can be resubmitted before the unplug.
        urb = queue.findIdleUrb();
        urb.prepare();
        urb.submit();
        probe.unplug();
        // The loop only ends by throwing: each reaped URB is resubmitted until a reap or submit
        // fails on the device that is gone.
        LastErrorException pulled = assertThrows(LastErrorException.class, () -> {
            while (true) {
                UsbRequestQueue.FrameCallback reaped = queue.reapUrb(true);
                reaped.prepare();
                reaped.submit();
            }
        });
        assertEquals(19, pulled.getErrorCode()); // ENODEV
        // Two more dispose calls after the failure must not throw, even though the device has
        // already been removed.
        queue.dispose();
        queue.dispose();
        connection.close();
    }
}
