package app.render;

import android.util.Log;

import com.sun.jna.LastErrorException;

import java.util.Locale;

import lt.Garvavo.EchoWaveA.MainActivity;

/**
 * Scan loop for UltrasoundDevice: opens the probe on request, keeps isochronous requests queued,
 * and rebuilds frames from 1024-byte packets.
 */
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
            device.writeCount = 0;

            while (!device.scanThread.isInterrupted()) {
                // Once init is done but the probe is not marked ready, an open is forced on the
                // next pass.
                if (device.initDone && !device.probeReady)
                    device.scanPending = true;
                if (device.scanPending) {
                    device.scanPending = false;
                    device.probeReady = true;
                    device.isoEndpointAddress = 2;
                    device.interruptEndpointAddress = 1;

                    boolean res = false;
                    if (device.usbDevice != null)
                        res = device.openDevice();

                    if (device.isoEndpoint != null)
                        device.tgcBufferLen = device.isoEndpoint.getMaxPacketSize();
                    // The scratch buffers follow the endpoints' max packet sizes, so copies later
                    // match what one packet can carry.
                    if (tmpBuf1.length != device.tgcBufferLen)
                        tmpBuf1 = new byte[device.tgcBufferLen];

                    if (device.interruptEndpoint != null)
                        device.sampleBlock = device.interruptEndpoint.getMaxPacketSize();
                    if (tmpBuf2.length != device.sampleBlock)
                        tmpBuf2 = new byte[device.sampleBlock];

                    if (device.usbConnection != null) {
                        device.scanTable = new UsbRequestQueue(device.usbConnection.getFileDescriptor());
                        // Setting the interface first and then submitting every request in the
                        // queue keeps transfers in flight before the first reap.
                        device.scanTable.init(device.tgcBufferLen, (byte) device.isoEndpoint.getAddress(), (byte) 0, 2);

                        device.usbConnection.setInterface(device.usbInterface);

                        for (int intActivity = 0; intActivity < device.scanTable.requests.size(); intActivity++) {
                            try {
                                device.scanMode = device.scanTable.nextRequest();
                                device.scanMode.initialize();
                                device.scanMode.submit();
                            } catch (Exception e) {
                                device.logError("StartScanningThread; submit initial requests", e);
                            }
                        }
                    }

                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }

                    // The probe code is read only when byte 27 of probeInfo is non-zero, after a
                    // further 100 ms pause.
                    boolean hasProbeInfo = device.usbDevice != null && device.probeInfo[27] != 0;
                    if (hasProbeInfo) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                        }

                        device.probeCode = device.readProbeInfo();
                    }

                    if (res)
                        device.logMessage(15, String.format(Locale.US, "Scanning thread probe code hex=0x%X (dec=%d).", device.probeCode, device.probeCode));

                }

                if (device.initPending) {
                    device.initPending = false;

                    device.initialize(null);
                }

                if (!device.isRunning && device.initDone) {
                    try {
                        // Blocks until a request completes; a failure drops the request and
                        // releases the device without ending the loop.
                        device.scanMode = device.scanTable.reap(true);
                    } catch (Exception e) {
                        Log.d("InstinctDDevice", "StartScanningThread; Request reap exception.");

                        device.scanMode = null;

                        device.release(false);
                    }

                    if (device.scanMode != null) {
                        if (device.scanMode.status == 0) {
                            // Only packets of exactly 1024 bytes are taken; others in the same
                            // transfer are skipped.
                            for (int intActivity = 0; intActivity < device.scanMode.buffer.getInt(Constants.Layout.PACKET_COUNT_OFFSET); intActivity++) {
                                final int length = device.scanMode.getLength(intActivity);
                                if (length == 1024) {
                                    device.scanMode.copyTo(tmpBuf1, intActivity, length);

                                    // Bytes 4 and 5 hold the little-endian line number, and the
                                    // line samples start at offset 16.
                                    short seq = (short) ((tmpBuf1[4] & 0xFF) | (tmpBuf1[5] << 8));

                                    try {
                                        // A line number past lineBuffer throws and is only logged,
                                        // but it still drives the count below.
                                        System.arraycopy(tmpBuf1, 16, device.lineBuffer, seq * device.lineSize, device.lineSize);
                                    } catch (IndexOutOfBoundsException e) {
                                        Log.d("InstinctDDevice", "StartScanningThread; System.arraycopy exception: " + e.getMessage());
                                    }

                                    // writeCount counts lines arriving in order from 0; a line 0
                                    // mid-frame restarts the count at 1, and any other gap resets
                                    // it.
                                    if (seq == device.writeCount)
                                        device.writeCount++;
                                    else if (seq == 0 && device.writeCount != 0)
                                        device.writeCount = 1;
                                    else
                                        device.writeCount = 0;

                                    // A frame goes to the listener only when lineCount consecutive
                                    // lines came in and initState is 0.
                                    if (device.initState == 0 && device.writeCount == device.lineCount) {
                                        if (device.listener != null)
                                            ((MainActivity) device.listener).onFrameReceived(device.lineBuffer, 0, 1);
                                        device.writeCount = 0;
                                    }
                                }
                            }
                        }

                        try {
                            // The reaped request is initialized and resubmitted whatever its
                            // status, so the queue never drains.
                            device.scanMode.initialize();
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
                        // When idle or not set up it checks again every 100 ms; an interrupt here
                        // leaves the loop.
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

            try {
                device.scanTable.close();

                try {
                    // Closing a second time may fail with error 19 once the device is gone, which
                    // is accepted; other errors skip clearing scanTable.
                    device.scanTable.close();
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
            device.logError("InstinctDDevice.StartScanningThread", e);
        }
    }
}
