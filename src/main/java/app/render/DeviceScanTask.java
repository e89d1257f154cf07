/*
 * Runs the scan thread's USB receive loop for an UltrasoundDevice2. When setup is requested, it
 * opens the device, sizes its buffers from the endpoints and submits transfer requests. After that
 * it repeatedly reaps a finished transfer, copies each packet's samples into lineBuffer at the row
 * given by the packet's sequence number, and resubmits the transfer. Once enough consecutive lines
 * have arrived, they go to the listener as one frame. Flags on the shared device object, set by
 * other code, steer setup, reconnect and pausing, and an interrupt ends the loop and disposes the
 * queue.
 */
package app.render;

import android.util.Log;

import com.sun.jna.LastErrorException;

import java.util.Locale;

import lt.Garvavo.EchoWaveA.MainActivity;

public final class DeviceScanTask implements Runnable {
    public final UltrasoundDevice2 device;

    public DeviceScanTask(UltrasoundDevice2 device) {
        this.device = device;
    }

    @Override
    public final void run() {
        try {
            byte[] scanBuffer = new byte[1024];
            byte[] interruptBuffer = new byte[16];
            device.frameCount = 0;

            while (!device.scanThread.isInterrupted()) {
                // An initializing device that is not yet scanning requests setup; the setup block
                // sets scanEnabled, so this fires only once until scanEnabled is cleared again.
                if (device.initializing && !device.scanEnabled)
                    device.reinitRequested = true;
                if (device.reinitRequested) {
                    device.reinitRequested = false;
                    device.scanEnabled = true;
                    device.isoEndpointAddress = 2;
                    device.interruptEndpointAddress = 1;

                    boolean res = false;
                    if (device.usbDevice != null)
                        res = device.openDevice();

                    if (device.isoEndpoint != null)
                        device.bufferSize = device.isoEndpoint.getMaxPacketSize();
                    if (scanBuffer.length != device.bufferSize)
                        scanBuffer = new byte[device.bufferSize];

                    if (device.interruptEndpoint != null)
                        device.txCount = device.interruptEndpoint.getMaxPacketSize();
                    if (interruptBuffer.length != device.txCount)
                        interruptBuffer = new byte[device.txCount];

                    // Requests are built and submitted only when a connection is open, so reads
                    // are already in flight before the reaping branch runs.
                    if (device.usbConnection != null) {
                        device.requestQueue = new UsbRequestQueue(device.usbConnection.getFileDescriptor());
                        device.requestQueue.queueUrbs(device.bufferSize, (byte) device.isoEndpoint.getAddress(), (byte) 0, 2);

                        device.usbConnection.setInterface(device.usbInterface);

                        for (int intActivity = 0; intActivity < device.requestQueue.getUrbCount(); intActivity++) {
                            try {
                                device.frameCallback = device.requestQueue.findIdleUrb();
                                device.frameCallback.prepare();
                                device.frameCallback.submit();
                            } catch (Exception e) {
                                device.logError("StartScanningThread; submit initial requests", e);
                            }
                        }
                    }

                    // An interrupt here re-sets the interrupt flag, so the loop condition ends the
                    // thread after this pass.
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        Thread.currentThread().interrupt();
                    }

                    // The probe code is read only when a USB device exists, and it is logged only
                    // if openDevice succeeded.
                    boolean hasProbeInfo = device.usbDevice != null;
                    if (hasProbeInfo) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                            Thread.currentThread().interrupt();
                        }

                        device.probeCode = device.readProbeCode();
                    }

                    if (res)
                        device.postLog(15, String.format(Locale.US, "Scanning thread probe code hex=0x%X (dec=%d).", device.probeCode, device.probeCode));

                }

                if (device.reconnectPending) {
                    device.reconnectPending = false;

                    device.initialize(null);
                }

                // A frozen or uninitialized device only sleeps 100 ms per pass, and an interrupt
                // during that sleep leaves the loop.
                if (!device.frozen && device.initializing) {
                    try {
                        // If the reap fails, the device is released and the callback is set to
                        // null, so nothing is parsed or resubmitted this pass.
                        device.frameCallback = device.requestQueue.reapUrb(true);
                    } catch (Exception e) {
                        Log.d("InstinctDevice", "StartScanningThread; Request reap exception.");

                        device.frameCallback = null;

                        device.release(false);
                    }

                    if (device.frameCallback != null) {
                        if (device.frameCallback.status == 0) {
                            for (int intActivity = 0; intActivity < device.frameCallback.urb.getInt(Constants.Layout.NUMBER_OF_PACKETS); intActivity++) {
                                final int length = device.frameCallback.getPacketLength(intActivity);
                                // Only 1024-byte packets are used; bytes 4 and 5 hold a
                                // little-endian line number, and the samples start at byte 16.
                                if (length == 1024) {
                                    device.frameCallback.copyOut(scanBuffer, intActivity, length);

                                    short seq = (short) ((scanBuffer[4] & 0xFF) | (scanBuffer[5] << 8));

                                    try {
                                        System.arraycopy(scanBuffer, 16, device.lineBuffer, seq * device.sampleCount, device.sampleCount);
                                    } catch (IndexOutOfBoundsException e) {
                                        Log.d("InstinctDevice", "StartScanningThread; System.arraycopy exception: " + e.getMessage());
                                    }

                                    if (seq == device.frameCount)
                                        device.frameCount++;
                                    else if (seq == 0 && device.frameCount != 0)
                                        device.frameCount = 1;
                                    else
                                        device.frameCount = 0;

                                    // A frame is delivered only when powerState is 0 and exactly
                                    // linesDensity consecutive lines have arrived.
                                    if (device.powerState == 0 && device.frameCount == device.linesDensity) {
                                        if (device.listener != null)
                                            ((MainActivity) device.listener).onScanData(device.lineBuffer, 0, 1);
                                        device.frameCount = 0;
                                    }
                                }
                            }
                        }

                        // Resubmitting the reaped request keeps the queue full; a failure in
                        // either step releases the device.
                        try {
                            device.frameCallback.prepare();
                        } catch (Exception e) {
                            Log.d("InstinctDevice", "StartScanningThread; Request initialize exception 2.");

                            device.release(false);
                        }

                        try {
                            device.frameCallback.submit();
                        } catch (Exception e) {
                            Log.d("InstinctDevice", "StartScanningThread; Request submit exception 2.");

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

            // On the second dispose, error 19 is ignored; any other failure is logged, and
            // requestQueue stays set.
            try {
                device.requestQueue.dispose();

                try {
                    device.requestQueue.dispose();
                } catch (LastErrorException e) {
                    // error code 19 (no such device) is ignored
                    if (e.getErrorCode() != 19)
                        throw e;
                }
                device.requestQueue = null;
            } catch (Exception e) {
                Log.d("InstinctDevice", "StartScanningThread; Dispose error.");
            }


        } catch (Exception e) {
            device.logError("InstinctDevice.StartScanningThread", e);
        }
    }
}
