// Stand-in for the probe hardware (tests and the start): the USB connection of a plugged ProbeStandin
// answers its control requests and hands out the stream's descriptor for the preloaded usbfs library.
package standin.probe;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowProbeConnection extends ShadowUsbDeviceConnection {

    @RealObject
    private UsbDeviceConnection realConnection;

    private int fileDescriptor = -1;

    private ProbeStandin probe() {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        return device == null ? null : ProbeStandin.find(device.getDeviceName());
    }

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        ProbeStandin probe = probe();
        if (probe == null) {
            return super.controlTransfer(requestType, request, value, index, buffer, length, timeout);
        }
        // The index and timeout arguments are dropped here, while Android's UsbDeviceConnection
        // passes both to the device.
        return probe.controlTransfer(requestType, request, value, buffer, length);
    }

    @Implementation
    protected synchronized int getFileDescriptor() {
        ProbeStandin probe = probe();
        if (fileDescriptor < 0 && probe != null) {
            fileDescriptor = probe.openStream();
        }
        // With no plugged probe this returns 0, not a real descriptor.
        return probe == null ? 0 : fileDescriptor;
    }

    @Implementation
    protected synchronized void close() {
        if (fileDescriptor >= 0) {
            ProbeStandin.Libc.INSTANCE.close(fileDescriptor);
            fileDescriptor = -1;
        }
    }
}
