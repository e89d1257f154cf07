// Stand-in for the probe hardware (tests and the start): plug() attaches a USB probe to Robolectric's
// UsbManager and streams computed echo lines (and, as the B/M/PW probe, M lines and PW records) through
// a FIFO that the preloaded usbfs library serves.
package standin.probe;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.sun.jna.LastErrorException;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A plugged probe. Example:
 * <pre>
 * ProbeStandin probe = ProbeStandin.plug(context, 0x3445, 53);
 * driver.initialize(probe.device);   // frames arrive at the listener
 * probe.unplug();                    // the stream ends: reaps fail with ENODEV
 * </pre>
 */
public final class ProbeStandin {

    public static final int VENDOR_ID = 0xFFFF;
    /** The B/M/PW probe (MicrUsDevice): packets carry a type, B lines 2, M lines 0, PW records 6. */
    public static final int MICRUS_PRODUCT_ID = 0x3440;
    private static final int M_LINES_PER_SECOND = 200;
    private static final int FRAMES_PER_SECOND = 25;
    private static final int EAGAIN = 11;
    private static final int O_RDONLY = 0;
    private static final int O_RDWR_NONBLOCK = 0x2 | 0x800;
    /** Firmware build time, 2021-03-15 12:00 UTC, as FILETIME (100 ns ticks since 1601). */
    private static final long FIRMWARE_FILETIME = (1615809600000L + 11644473600000L) * 10000L;

    private static final Map<String, ProbeStandin> PLUGGED = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_ADDRESS = new AtomicInteger(2);

    /** The probe's USB device, as UsbManager lists it. */
    public final UsbDevice device;
    private final int probeCode;
    private final UsbManager usbManager;
    private final File fifo;
    private final EchoLines echoLines = new EchoLines();
    private final DopplerRecords doppler = new DopplerRecords();
    private final boolean micrUs;
    private final Map<Integer, byte[]> lastWrites = new ConcurrentHashMap<>();
    private final Thread writer;
    private final int writeEnd;
    private volatile boolean plugged = true;

    interface Libc extends Library {
        Libc INSTANCE = Native.load("c", Libc.class);

        int mkfifo(String path, int mode) throws LastErrorException;

        int open(String path, int flags) throws LastErrorException;

        NativeLong write(int fd, byte[] buffer, NativeLong count) throws LastErrorException;

        int close(int fd);
    }

    /**
     * Attaches a probe (vendor 0xFFFF, the given product id, reporting probeCode) with permission
     * granted, and starts its echo stream.
     */
    public static ProbeStandin plug(Context context, int productId, int probeCode) throws IOException {
        ProbeStandin probe = new ProbeStandin(context, productId, probeCode);
        PLUGGED.put(probe.device.getDeviceName(), probe);
        shadowOf(probe.usbManager).addOrUpdateUsbDevice(probe.device, true);
        probe.writer.start();
        return probe;
    }

    static ProbeStandin find(String deviceName) {
        return PLUGGED.get(deviceName);
    }

    private ProbeStandin(Context context, int productId, int probeCode) throws IOException {
        this.probeCode = probeCode;
        this.micrUs = productId == MICRUS_PRODUCT_ID;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Endpoint indices as the drivers use them: 1 = interrupt IN, 2 = isochronous IN.
        UsbInterface usbInterface = new UsbInterface(0, 0, "probe", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 1),
                new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_ISOC, EchoLines.PACKET_SIZE, 1)});
        UsbConfiguration configuration = new UsbConfiguration(1, "probe", 0x80, 250);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        String name = String.format("/dev/bus/usb/001/%03d", NEXT_ADDRESS.getAndIncrement());
        this.device = new UsbDevice.Builder(name, VENDOR_ID, productId, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0,
                "Probe stand-in", "Ultrasound probe", "1.0", new UsbConfiguration[]{configuration}, "SN1",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN1";
                    }
                });
        // The descriptor path must contain "usbfs-standin": that is how the preloaded library knows it.
        File dir = Files.createTempDirectory("probe").toFile();
        this.fifo = new File(dir, "usbfs-standin.fifo");
        Libc.INSTANCE.mkfifo(fifo.getPath(), 0600);
        // Read-write and non-blocking: the open doesn't wait for a reader, and a full FIFO never
        // blocks the writer past unplug().
        this.writeEnd = Libc.INSTANCE.open(fifo.getPath(), O_RDWR_NONBLOCK);
        this.writer = new Thread(this::stream, "Probe stand-in " + name);
        this.writer.setDaemon(true);
    }

    /** Ends the stream (the driver's reaps then fail with ENODEV) and detaches the device. */
    public void unplug() throws InterruptedException {
        plugged = false;
        writer.join();
        shadowOf(usbManager).removeUsbDevice(device);
        fifo.delete();
        fifo.getParentFile().delete();
    }

    /** Opens the reading end that the driver's connection hands out; -1 once unplugged. */
    int openStream() {
        return plugged ? Libc.INSTANCE.open(fifo.getPath(), O_RDONLY) : -1;
    }

    /** The payload of the last OUT vendor request with this request and value (e.g. 0xB9, 0x0100), or null. */
    public byte[] lastRequest(int request, int value) {
        byte[] payload = lastWrites.get(request << 16 | value);
        return payload == null ? null : payload.clone();
    }

    /** Answers a vendor control request; a pulled probe answers none. */
    int controlTransfer(int requestType, int request, int value, byte[] buffer, int length) {
        if (!plugged) {
            return -1;
        }
        boolean in = (requestType & UsbConstants.USB_DIR_IN) != 0;
        if (in && request == 0xB9 && value == 0) {
            // General info block: firmware time (FILETIME, little-endian) in bytes 3..10, probe code in 27.
            java.util.Arrays.fill(buffer, 0, length, (byte) 0);
            for (int i = 0; i < 8 && 3 + i < length; i++) {
                buffer[3 + i] = (byte) (FIRMWARE_FILETIME >>> (8 * i));
            }
            if (length > 27) {
                buffer[27] = (byte) probeCode;
            }
        } else if (!in) {
            lastWrites.put(request << 16 | value, java.util.Arrays.copyOf(buffer, length));
            if (request == 0xB9 && value == 0x0200) {
                echoLines.programScanFormat(buffer, length);
            } else if (micrUs && request == 0xB9 && value == 0x0100) {
                doppler.programScanConfig(buffer, length);
            }
        }
        // Every request that gets here reports its full length as transferred, so an IN request
        // other than the general info block succeeds with its buffer left as it was, where
        // UsbDeviceConnection on real hardware returns what the device sends.
        return length;
    }

    private void stream() {
        byte[] packet = new byte[EchoLines.PACKET_SIZE];
        long origin = System.nanoTime();
        // Times (s) of the next M line and PW record: each mode sends at its own rate, between B frames.
        double nextM = 0;
        double nextPw = 0;
        try {
            for (int frame = 0; plugged; frame++) {
                long start = System.nanoTime();
                double now = (start - origin) / 1e9;
                // The B/M/PW probe numbers its B lines from the first programmed line, the others from 0.
                int first = echoLines.firstLine;
                int lines = echoLines.lineCount;
                for (int line = first; line < first + lines && plugged; line++) {
                    echoLines.fill(packet, micrUs ? line : line - first, line, now, frame);
                    write(micrUs ? header(packet, 2) : packet);
                }
                now = (System.nanoTime() - origin) / 1e9;
                nextM = doppler.mode == 2 ? Math.max(nextM, now - 0.2) : now;
                for (; nextM < now && plugged; nextM += 1.0 / M_LINES_PER_SECOND) {
                    echoLines.fill(packet, first + doppler.mLine, first + doppler.mLine, nextM, frame);
                    write(header(packet, 0));
                }
                nextPw = doppler.mode == 4 ? Math.max(nextPw, now - 0.2) : now;
                float lateral = echoLines.lateral(first + doppler.pwLine);
                while (nextPw < now && plugged) {
                    java.util.Arrays.fill(packet, (byte) 0);
                    packet[4] = (byte) doppler.pwLine;
                    packet[5] = (byte) (doppler.pwLine >> 8);
                    packet[6] = 2; // two records per packet
                    for (int record = 0; record < 2; record++, nextPw += 1.0 / doppler.lineRate) {
                        doppler.fill(packet, EchoLines.HEADER_SIZE + record * DopplerRecords.RECORD_SIZE, lateral, nextPw);
                    }
                    write(header(packet, 6));
                }
                long left = 1000 / FRAMES_PER_SECOND - (System.nanoTime() - start) / 1000000;
                if (left > 0) {
                    Thread.sleep(left);
                }
            }
        } catch (InterruptedException e) {
            // unplugged
        } finally {
            plugged = false;
            Libc.INSTANCE.close(writeEnd);
        }
    }

    /** B/M/PW packet header: byte 0 the payload offset, the high nibble of byte 1 the packet type. */
    private static byte[] header(byte[] packet, int type) {
        packet[0] = EchoLines.HEADER_SIZE;
        packet[1] = (byte) (type << 4);
        return packet;
    }

    private void write(byte[] packet) throws InterruptedException {
        NativeLong size = new NativeLong(packet.length);
        while (plugged) {
            try {
                Libc.INSTANCE.write(writeEnd, packet, size);
                return;
            } catch (LastErrorException e) {
                if (e.getErrorCode() != EAGAIN) {
                    throw e;
                }
                Thread.sleep(5);
            }
        }
    }
}
