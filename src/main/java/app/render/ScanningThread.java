/*
 * Runs the image acquisition loop of an InstinctCDevice until its scanThread is interrupted, using
 * device fields such as ready, scanning, rescanNeeded, powerPending, frozen and stallCount that
 * other code also touches. When a rescan is needed, it opens the USB device, sizes the buffers
 * from the endpoints, builds a request queue and submits every request. Each later pass reaps one
 * completed request, copies each full packet into the image buffer at the line index the packet
 * carries, reports a frame once enough consecutive lines arrive, and resubmits the request. On
 * exit the queue is disposed.
 */
package app.render;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.util.Log;

import com.sun.jna.LastErrorException;

import java.util.Locale;

import lt.Garvavo.EchoWaveA.MainActivity;

public final class ScanningThread implements Runnable {
	 
	public final InstinctCDevice device;

	public ScanningThread(InstinctCDevice scan) {
		this.device = scan;
	}
 
	 @Override
		public final void run() {
			int packetIdx;
			int packetLen;
			byte[] byteArr;
			byte[] controlBuffer;
			
			try {
				byteArr = new byte[1024];
				controlBuffer = new byte[16];
				// stallCount counts how many consecutive lines, starting from index 0, have
				// arrived; it restarts at each thread start.
				this.device.stallCount = 0;
			} catch (Exception e) {
				this.device.postError("InstinctCDevice.StartScanningThread", e);
				return;
			}
			
			try {
				
				while (!this.device.scanThread.isInterrupted()) {
				 
					// A ready device that is not yet scanning triggers the setup below only once,
					// because that setup sets scanning.
					if (this.device.ready && !this.device.scanning) {
						this.device.rescanNeeded = true;
					}
					
					if (this.device.rescanNeeded) {
						
						this.device.rescanNeeded = false;
						this.device.scanning = true;
						this.device.isoEndpointNumber = 2;
						this.device.interruptEndpointNumber = 1;
						boolean logProbeCode = false;
						if (this.device.usbDevice != null) {
							logProbeCode = this.device.openUsbDevice(); 
						}

						UsbEndpoint isoEndpoint = this.device.isoEndpoint;
						if (isoEndpoint != null) {
							this.device.maxBufferSize = isoEndpoint.getMaxPacketSize();
						}
						// Packet buffers are resized to the endpoints' max packet sizes; without
						// an endpoint, the device's existing size is kept.
						if (byteArr.length != this.device.maxBufferSize) {
							byteArr = new byte[this.device.maxBufferSize];
						}
						UsbEndpoint interruptEndpoint = this.device.interruptEndpoint;
						if (interruptEndpoint != null) {
							this.device.blockSize = interruptEndpoint.getMaxPacketSize();
						}
						if (controlBuffer.length != this.device.blockSize) {
							controlBuffer = new byte[this.device.blockSize];
						}
						UsbDeviceConnection connection = this.device.usbConnection;
						if (connection != null) {
							// A new request queue is built on the connection's file descriptor
							// each time setup runs.
							this.device.imageSource = new UsbRequestQueue(connection.getFileDescriptor());

							UsbRequestQueue requestQueue = this.device.imageSource;
							int ep_idx = this.device.isoEndpoint.getAddress();
							requestQueue.queueUrbs(this.device.maxBufferSize, (byte) ep_idx, (byte) 0, 2);
							
							this.device.usbConnection.setInterface(this.device.usbInterface);
							
							// Queue every request once before streaming starts.
							for (int i = 0; i < this.device.imageSource.getUrbCount(); i++) {
								try {
									this.device.imageCallback = this.device.imageSource.findIdleUrb();
									this.device.imageCallback.prepare();
									this.device.imageCallback.submit();
								} catch (Exception e1) {
									this.device.postError("StartScanningThread; submit initial requests", e1);
								}
							}
						}
						
						// Restoring the interrupt flag lets the while condition end the thread
						// after setup.
						try {
							Thread.sleep(100);
						} catch (Exception e) {
							Thread.currentThread().interrupt();
						}
						// A nonzero deviceInfo[27] adds a second 100 ms pause before the probe
						// code is read.
						if (this.device.usbDevice != null && this.device.deviceInfo[27] != 0) {
							try {
								Thread.sleep(100);
							} catch (Exception e2) {
								Thread.currentThread().interrupt();
							}
							this.device.probeCode = this.device.readProbeCode();
						}
						if (logProbeCode) {
							this.device.postLog(15, String.format(Locale.US, "Scanning thread probe code hex=0x%X (dec=%d).",
									new Object[] { Integer.valueOf(this.device.probeCode), Integer.valueOf(this.device.probeCode) }));
						}
					}
					
					if (this.device.powerPending) {
						this.device.powerPending = false;
						this.device.initialize(null);
					}
					
					if (!this.device.frozen && this.device.ready) {
						try {
							// On a reap failure the request is dropped and the device released, so
							// nothing is resubmitted on this pass.
							this.device.imageCallback = this.device.imageSource.reapUrb(true);
						} catch (Exception e3) {
							Log.d("InstinctCDevice" , "StartScanningThread; Request reap exception.");
							this.device.imageCallback = null;
							this.device.release(false);
						}
					 
						// Copy each full packet of the completed request into the image buffer by its packet index.
						if (this.device.imageCallback != null) {
							// Only a request with status 0 has its packets copied; every reaped
							// request is still resubmitted below.
							if (this.device.imageCallback.status == 0) { 
								for (packetIdx = 0; packetIdx < this.device.imageCallback.urb
										.getInt(Constants.Layout.NUMBER_OF_PACKETS); packetIdx++) {
									packetLen = this.device.imageCallback.getPacketLength(packetIdx);
									
									// Only full 1024-byte packets are used: bytes 4-5 hold a
									// little-endian line index, and the samples start at byte 16.
									if (packetLen == 1024) {
										this.device.imageCallback.copyOut(byteArr, packetIdx, packetLen);
										short packetIndex = (short) (byteArr[4] & 255 | byteArr[5] << 8);
										
										try {
									     // Each line lands at packetIndex * sampleCount in
									     // imageBuffer; an index outside the buffer is logged and
									     // that line is dropped.
									     System.arraycopy(byteArr, 16, this.device.imageBuffer,
										                  (((packetIndex) * this.device.sampleCount)), this.device.sampleCount);
										} catch (IndexOutOfBoundsException ex) {
											Log.d("InstinctCDevice" , "StartScanningThread; System.arraycopy exception: "+ex.getMessage());
										}
										
										// Example: indices 0, 1, 2 raise stallCount to 3; index 7
										// next resets it to 0; index 0 arriving while it is 3 sets
										// it to 1, restarting the count from that line.
										if (packetIndex == this.device.stallCount) {
											this.device.stallCount++;
										} else if (packetIndex != 0 || this.device.stallCount == 0) {
											this.device.stallCount = 0;
										} else {
											this.device.stallCount = 1;
										}

										// In device state 0, lineDensity consecutive lines from
										// index 0 form a frame: the whole image buffer goes to the
										// listener and the count restarts.
										if (this.device.deviceState == 0 && this.device.stallCount == this.device.lineDensity) {
											if (this.device.listener != null) {
												((MainActivity) this.device.listener).onScanData(this.device.imageBuffer, 0, 1);
											}
											this.device.stallCount = 0;
										}
									}
								}
							}
						 
							// Re-preparing and resubmitting keeps the request in circulation for
							// the next reap; a failure releases the device.
							try {
								this.device.imageCallback.prepare();
							} catch (Exception e4) {
								Log.d("InstinctCDevice" ,"StartScanningThread; Request initialize exception 2.");
								this.device.release(false);
							}
							
							try {
								this.device.imageCallback.submit();
							} catch (Exception e5) {
								Log.d("InstinctCDevice", "StartScanningThread; Request submit exception 2.");
								this.device.release(false);
							}
						}
					} else {
						// A frozen or not-ready device is polled every 100 ms; an interrupt during
						// the pause ends the loop.
						try {
							Thread.sleep(100);
						} catch (Exception ignored) {
							break;
						}
					} 
				}
				 
				this.device.scanThread = null;

				try {
					// dispose is called twice on the same queue; ENODEV, which is error 19, raised
					// when the device is already gone, is accepted.
					this.device.imageSource.dispose();
					UsbRequestQueue requestQueue = this.device.imageSource;
					try {
						requestQueue.dispose();
					} catch (LastErrorException ex) {
						// Error code 19 (ENODEV) is ignored.
						if (ex.getErrorCode() != 19) {
							throw ex;
						}
					}
					// imageSource is cleared only when disposal gets through without an error
					// other than code 19 on the second call.
					this.device.imageSource = null;
				} catch (Exception e8) {
					Log.d("InstinctCDevice" , "StartScanningThread; Dispose error.");
				}
				
			} catch (Exception e9) {
				// Any other exception ends the thread after being posted through postError.
				this.device.postError("InstinctCDevice.StartScanningThread", e9);
			}
		}
}
