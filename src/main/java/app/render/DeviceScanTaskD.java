/*
 * Runs the scan thread's USB receive loop for an UltrasoundDevice. A start request opens the
 * device, sizes its buffers from the endpoints and submits requests on scanTable. After that, each
 * pass reaps one finished transfer, writes each packet's samples into frameBuffer at its sequence
 * row and resubmits the transfer. When lineCount consecutive lines arrive while deviceState is 0,
 * frameBuffer goes to the listener. Flags on the shared device object drive start, reconnect and
 * pause, and interrupting scanThread ends the loop and disposes scanTable.
 */
package app.render;

import android.util.Log;

import com.sun.jna.LastErrorException;

import java.util.Locale;

import lt.Garvavo.EchoWaveA.MainActivity;

public final class DeviceScanTaskD implements Runnable {
    public final UltrasoundDevice device;

    public DeviceScanTaskD(UltrasoundDevice device) {
        this.device = device;
    }

    @Override
    public final void run() {
        try {
            byte[] tmpBuf1 = new byte[1024];
            byte[] tmpBuf2 = new byte[16];
            // writeCount holds how many in-order lines the current frame has, and each run starts
            // from none.
            device.writeCount = 0;

            while (!device.scanThread.isInterrupted()) {
                // A ready device without probeReady requests a start; the start block sets
                // probeReady, so it runs once until probeReady is cleared.
                if (device.ready && !device.probeReady)
                    device.startRequested = true;
                if (device.startRequested) {
                    device.startRequested = false;
                    device.probeReady = true;
                    device.isoEndpointAddress = 2;
                    device.interruptEndpointAddress = 1;

                    boolean res = false;
                    if (device.usbDevice != null)
                        res = device.openDevice();

                    if (device.isoEndpoint != null)
                        device.tgcBufferLen = device.isoEndpoint.getMaxPacketSize();
                    if (tmpBuf1.length != device.tgcBufferLen)
                        tmpBuf1 = new byte[device.tgcBufferLen];

                    if (device.interruptEndpoint != null)
                        device.sampleBlock = device.interruptEndpoint.getMaxPacketSize();
                    if (tmpBuf2.length != device.sampleBlock)
                        tmpBuf2 = new byte[device.sampleBlock];

                    // Without an open connection no requests are created, and scanTable keeps its
                    // previous value for the reaping branch.
                    if (device.usbConnection != null) {
                        device.scanTable = new UsbRequestQueue(device.usbConnection.getFileDescriptor());
                        device.scanTable.queueUrbs(device.tgcBufferLen, (byte) device.isoEndpoint.getAddress(), (byte) 0, 2);

                        device.usbConnection.setInterface(device.usbInterface);

                        // A failed initial submit is reported, and the loop goes on to the next
                        // request.
                        for (int intActivity = 0; intActivity < device.scanTable.getUrbCount(); intActivity++) {
                            try {
                                device.scanMode = device.scanTable.findIdleUrb();
                                device.scanMode.prepare();
                                device.scanMode.submit();
                            } catch (Exception e) {
                                device.reportError("StartScanningThread; submit initial requests", e);
                            }
                        }
                    }

                    // An interrupt during either setup pause breaks straight out of the loop to
                    // the cleanup below, skipping the probe read.
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        break;
                    }

                    // The probe is read only when a USB device exists and generalInfo[27] is
                    // nonzero; otherwise probeCode keeps its value.
                    boolean hasProbeInfo = device.usbDevice != null && device.generalInfo[27] != 0;
                    if (hasProbeInfo) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                            break;
                        }

                        device.probeCode = device.readProbeInfo();
                    }

                    if (res)
                        device.logMessage(15, String.format(Locale.US, "Scanning thread probe code hex=0x%X (dec=%d).", device.probeCode, device.probeCode));

                }

                if (device.connectRequested) {
                    device.connectRequested = false;

                    device.initialize(null);
                }

                // Reaping happens only while the device is ready and not frozen; otherwise the
                // pass sleeps 100 ms.
                if (!device.frozen && device.ready) {
                    try {
                        device.scanMode = device.scanTable.reapUrb(true);
                    } catch (Exception e) {
                        Log.d("InstinctDDevice", "StartScanningThread; Request reap exception.");

                        device.scanMode = null;

                        device.release(false);
                    }

                    // A null scanMode, left by a failed reap, skips both parsing and resubmission.
                    if (device.scanMode != null) {
                        if (device.scanMode.status == 0) {
                            for (int intActivity = 0; intActivity < device.scanMode.urb.getInt(Constants.Layout.NUMBER_OF_PACKETS); intActivity++) {
                                final int length = device.scanMode.getPacketLength(intActivity);
                                if (length == 1024) {
                                    device.scanMode.copyOut(tmpBuf1, intActivity, length);

                                    // Bytes 4 and 5 form a signed 16-bit line number, low byte
                                    // first: 0x05, 0x00 gives 5, and a high byte of 0x80 or more
                                    // gives a negative number.
                                    short seq = (short) ((tmpBuf1[4] & 0xFF) | (tmpBuf1[5] << 8));

                                    try {
                                        System.arraycopy(tmpBuf1, 16, device.frameBuffer, seq * device.depthSamples, device.depthSamples);
                                    } catch (IndexOutOfBoundsException e) {
                                        Log.d("InstinctDDevice", "StartScanningThread; System.arraycopy exception: " + e.getMessage());
                                    }

                                    if (seq == device.writeCount)
                                        device.writeCount++;
                                    else if (seq == 0 && device.writeCount != 0)
                                        device.writeCount = 1;
                                    else
                                        device.writeCount = 0;

                                    if (device.deviceState == 0 && device.writeCount == device.lineCount) {
                                        if (device.listener != null)
                                            ((MainActivity) device.listener).onScanData(device.frameBuffer, 0, 1);
                                        device.writeCount = 0;
                                    }
                                }
                            }
                        }

                        // A failed prepare or submit releases the device.
                        try {
                            device.scanMode.prepare();
                        } catch (Exception e) {
                            Log.d("InstinctDDevice", "StartScanningThread; Request initialize exception 2.");

                            device.release(false);
                        }

                        try {
                            device.scanMode.submit();
                        } catch (Exception e) {
                            Log.d("InstinctDDevice", "StartScanningThread; Request submit exception 2.");

                            device.release(false);
                        }
                    }
                } else {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        break;
                    }
                }
            }

            try {
                device.scanThread = null;
            } catch (Exception e) {
            }

            // Error 19 from the second dispose is ignored; any other failure is only logged and
            // leaves scanTable set.
            try {
                device.scanTable.dispose();

                try {
                    device.scanTable.dispose();
                } catch (LastErrorException e) {
                    // error code 19 (no such device) is ignored
                    if (e.getErrorCode() != 19)
                        throw e;
                }
                device.scanTable = null;
            } catch (Exception e) {
                Log.d("InstinctDDevice", "StartScanningThread; Dispose error.");
            }


        } catch (Exception e) {
            device.reportError("InstinctDDevice.StartScanningThread", e);
        }
    }
}
