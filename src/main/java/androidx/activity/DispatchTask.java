/*
 * Runs one of several small jobs, chosen by the task id fixed at construction, with the target
 * object as its only input. Most ids make one call on a UI or helper object, such as recreating an
 * activity, syncing spinner popup state, stepping gain, or reinitializing the probe device and
 * reapplying processing settings. Id 11 ramps a device's power level in a loop until its power
 * thread is interrupted or deactivated. The default id runs the scanning loop, which keeps USB
 * isochronous transfers in flight and splits every reaped 1024-byte packet into B-mode, M-mode or
 * PW Doppler lines. Both loops share their state through fields of the MicrUsDevice target, and
 * other threads set those fields to request restarts, settings changes, freezing or auto-scaling.
 */
package androidx.activity;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.media.AudioTrack;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.j1_2;

import com.sun.jna.LastErrorException;

import compat.ActivityRecreateCallback;
import compat.ActivityRecreateHelper;
import compat.ActivityRecreateTask;

import app.render.Constants;
import app.render.DeviceListener;
import app.render.MicrUsDevice;
import app.render.ProbeDevice;
import app.render.UsbRequestQueue;

import java.util.Arrays;
import java.util.Locale;

import app.ui.AppLog;

import lt.Garvavo.EchoWaveA.MainActivity;
import lt.Garvavo.EchoWaveA.R;
import lt.Garvavo.EchoWaveA.UsgSurfaceView;
import lt.Garvavo.UsgfA.UsgProcBImp;

import widget.PopupSpinner;
import widget.ToggleController;

/**
 * Runnable whose behaviour is picked by taskId: each case casts target to the type that case
 * expects, so the target object must match the task id given to the constructor. Ids with no case
 * of their own, including 4, run the scanning loop in runScanningLoop().
 */
public final class DispatchTask implements Runnable {

    // Scanning thread: reaps USB transfers and routes B-mode, M-mode and PW lines to the listener.
    private final void runScanningLoop() {
        // This cast sits outside the try, so a target of any other type throws ClassCastException
        // straight out of run() rather than being logged.
        MicrUsDevice microUsDevice = (MicrUsDevice) this.target;
        try {
            // These are only starting sizes, because the setup block below reallocates both
            // buffers to the endpoint packet sizes.
            byte[] buffer = new byte[1024];
            byte[] syncBuffer = new byte[16];
            // B-mode line tracking starts at firstLine, so the first full frame is only delivered
            // once lines firstLine through lastLine arrive in order.
            microUsDevice.nextLine = microUsDevice.firstLine;
            // The exit condition is checked only at the top of each pass, so a blocking reap must
            // return before an interrupt or a cleared scanningActive can end the loop.
            while (!microUsDevice.scanningThread.isInterrupted() && microUsDevice.scanningActive) {
                // While scanning is on but no USB requests are queued yet, this forces the setup
                // block below on the same pass.
                if (microUsDevice.scanning && !microUsDevice.requestsStarted) microUsDevice.restartRequested = true;
                // Another thread can also set restartRequested to rebuild the queue and reread the
                // probe. requestsStarted is set first, so the forcing test above does not trigger
                // the setup again on the next pass.
                if (microUsDevice.restartRequested) {
                    microUsDevice.restartRequested = false;
                    microUsDevice.requestsStarted = true;
                    // Transfer and command state are reset before the probe is initialized, so
                    // initializeProbe sees a fresh state.
                    microUsDevice.transferState = 1;
                    microUsDevice.commandState = 1;
                    boolean probeInitialized = false;
                    // Without a USB device probeInitialized stays false, which also skips the
                    // probe-code log and the clearing of error 108 below.
                    if (microUsDevice.usbDevice != null) probeInitialized = microUsDevice.initializeProbe();
                    // With no IN endpoint, inPacketSize keeps its previous value and buffer is
                    // sized from that.
                    if (microUsDevice.inEndpoint != null) microUsDevice.inPacketSize = microUsDevice.inEndpoint.getMaxPacketSize();
                    // The read buffer must match the IN endpoint packet size, because copyOut
                    // copies whole packets into it. If there is no endpoint the size is left as it
                    // was.
                    if (buffer.length != microUsDevice.inPacketSize) buffer = new byte[microUsDevice.inPacketSize];
                    // The OUT endpoint follows the same sizing rule as the IN side, applied to
                    // outPacketSize and syncBuffer.
                    if (microUsDevice.outEndpoint != null) microUsDevice.outPacketSize = microUsDevice.outEndpoint.getMaxPacketSize();
                    if (syncBuffer.length != microUsDevice.outPacketSize) syncBuffer = new byte[microUsDevice.outPacketSize];
                    // The queue and its first submissions are created only when a connection
                    // exists. Otherwise requestQueue keeps whatever it referred to before.
                    if (microUsDevice.connection != null) {
                        microUsDevice.connection.setInterface(microUsDevice.usbInterface);
                        // Every restart builds a new queue over the connection's file descriptor
                        // and assigns it over the earlier reference.
                        microUsDevice.requestQueue = new UsbRequestQueue(microUsDevice.connection.getFileDescriptor());
                        // Allocates the isochronous requests on the IN endpoint. Each one is
                        // initialized and submitted before the reap loop starts, so reapUrb
                        // always has work outstanding. A failed submit is logged and the remaining
                        // requests are still tried.
                        microUsDevice.requestQueue.queueUrbs(microUsDevice.inPacketSize, (byte) microUsDevice.inEndpoint.getAddress(), (byte) 0, 2);
                        // The counter limits submissions to getUrbCount(), with one findIdleUrb,
                        // prepare and submit per URB.
                        int j = 0;
                        for (;;) {
                            if (j >= microUsDevice.requestQueue.getUrbCount()) break;
                            try {
                                microUsDevice.currentRequest = microUsDevice.requestQueue.findIdleUrb();
                                microUsDevice.currentRequest.prepare();
                                microUsDevice.currentRequest.submit();
                            } catch (Exception e) {
                                microUsDevice.logError("StartScanningThread; submit initial requests", e);
                            }
                            j++;
                        }
                    }
                    try {
                        // Gives the submitted transfers time to start before the probe is queried.
                        // Interruption is ignored here, and the loop condition catches it on the
                        // next pass.
                        Thread.sleep(100L);
                    } catch (Exception ignored) {
                    }
                    // The probe code is read only while a probe is attached, after a second 100 ms
                    // pause. Otherwise probeCode keeps its earlier value, and that value then
                    // decides error 108 below.
                    if (microUsDevice.isProbeAttached()) {
                        try {
                            Thread.sleep(100L);
                        } catch (Exception ignored) {
                        }
                        microUsDevice.probeCode = microUsDevice.readProbeCode();
                    }
                    // Error 108 is raised whenever no positive probe code was read. It is cleared
                    // only when the probe both initialized and reported a positive code.
                    if (microUsDevice.probeCode <= 0)
                        microUsDevice.reportError(108);
                    if (probeInitialized) {
                        if (microUsDevice.probeCode > 0) microUsDevice.clearError(108);
                        // The code is logged in hex and decimal whenever initialization succeeded,
                        // even when it is zero or negative and error 108 stays raised.
                        microUsDevice.logMessage(15, String.format(Locale.US, "Scanning thread probe code hex=0x%X (dec=%d).",
                                microUsDevice.probeCode, microUsDevice.probeCode));
                    }
                }
                if (microUsDevice.settingsChanged) {
                    microUsDevice.settingsChanged = false;
                    // Settings are applied on this thread, between reaps, so they never change
                    // while a packet is being parsed.
                    microUsDevice.applySettings(null);
                }
                if (microUsDevice.frozen) {
                    // While frozen, zero-length packets are not counted, so a frozen stream never
                    // raises error 106.
                    microUsDevice.zeroPacketsReported = false;
                    microUsDevice.zeroPacketCount = 0;
                }
                // When scanning is off, each pass only sleeps 100 ms in the final else, but
                // restart requests, settings changes and the frozen reset above are still handled.
                if (microUsDevice.scanning) {
                    try {
                        // Blocks until a transfer completes. If reaping fails, streaming is turned
                        // off and the request is not resubmitted on this pass.
                        microUsDevice.currentRequest = microUsDevice.requestQueue.reapUrb(true);
                    } catch (Exception e) {
                        Log.d("MicrUsEDevice", "StartScanningThread; Request reap exception.");
                        microUsDevice.currentRequest = null;
                        microUsDevice.setStreaming(false);
                    }
                    // Only status 0 has its packets parsed. A request with any other status is
                    // still re-armed and resubmitted below, so the number of transfers in flight
                    // does not shrink.
                    if (microUsDevice.currentRequest != null) {
                        if (microUsDevice.currentRequest.status == 0) {
                            int packet = 0;
                            for (;;) {
                                // The packet count is read from the reaped URB at every pass,
                                // so each completed transfer decides how many packets it holds.
                                if (packet >= microUsDevice.currentRequest.urb.getInt(Constants.Layout.NUMBER_OF_PACKETS))
                                    break;
                                int length = microUsDevice.currentRequest.getPacketLength(packet);
                                // Only full 1024-byte packets carry line data. Zero-length packets
                                // count toward the stall warning, and any other length is skipped.
                                if (length == 1024) {
                                    // Wraps the counter at one million so it never overflows.
                                    if (microUsDevice.packetCount > 1000000)
                                        microUsDevice.packetCount = 0;
                                    microUsDevice.packetCount++;
                                    // Any full packet resets the zero-length run. Error 106
                                    // therefore needs 50000 zero-length packets with no full
                                    // packet between them, counted across URBs because the counter
                                    // is a field.
                                    microUsDevice.zeroPacketCount = 0;
                                    // The full 1024 bytes are copied into buffer, which was sized
                                    // to inPacketSize during setup, so this path needs an IN
                                    // packet size of at least 1024.
                                    microUsDevice.currentRequest.copyOut(buffer, packet, length);
                                    // Header bytes 4-5 hold the line number, byte 0 the data start
                                    // offset, the high nibble of byte 1 the data type, and bytes
                                    // 6-7 plus byte 8 the line count. Byte 8 is sign-extended
                                    // before the shift, so a value of 0x80 or more makes lineCount
                                    // negative, and PW data is then ignored.
                                    short lineNumber = NumberUtils.littleEndianShort(buffer[4], buffer[5]);
                                    byte dataOffset = buffer[0];
                                    // The mask keeps bits 4-7 of byte 1, so dataType is 0 to 15.
                                    // Only types 0, 2 and 6 are handled below, and the rest are
                                    // ignored.
                                    int dataType = (buffer[1] & 240) >> 4;
                                    short lineCountLow = NumberUtils.littleEndianShort(buffer[6], buffer[7]);
                                    // For example, bytes 6 to 8 of 0x02, 0x00 and 0x00 give
                                    // lineCountLow 2 and lineCount 2, so two PW lines are read
                                    // from this packet.
                                    int lineCount = ((short) buffer[8] << 16) | (lineCountLow & 65535);
                                    // While frozen, full packets are still counted and copied into
                                    // buffer, but none of their line data reaches a buffer, the
                                    // audio track or the listener.
                                    if (!microUsDevice.frozen) {
                                        // Type 0 is an M-mode line, written into mModeBuffer at
                                        // row mModeLine.
                                        if (dataType == 0) {
                                            try {
                                                // dataOffset is a signed byte, so a header value of
                                                // 0x80 or more makes it negative. A row start past
                                                // the end of mModeBuffer also makes arraycopy throw.
                                                // Either way the line is logged and dropped, but
                                                // mModeLine still advances below.
                                                System.arraycopy(buffer, dataOffset, microUsDevice.mModeBuffer, microUsDevice.mModeLine * microUsDevice.lineLength, microUsDevice.lineLength);
                                            } catch (Exception e) {
                                                try {
                                                    // Only a failure of the logging call itself ends the
                                                    // scanning thread. The return leaves the method
                                                    // without clearing scanningThread or disposing the
                                                    // queue. An arraycopy failure alone just drops the
                                                    // line.
                                                    Log.d("MicrUsEDevice", "StartScanningThread; System.arraycopy (M) exception: " + e.getMessage());
                                                } catch (Exception logFailure) {
                                                    microUsDevice.logError("MicrUsEDevice.StartScanningThread", logFailure);
                                                    return;
                                                }
                                            }
                                            try {
                                                microUsDevice.mModeLine++;
                                                // A full M-mode buffer is delivered with code 2.
                                                // While deviceId is -1 the row index keeps growing
                                                // past mModeLines and is never wrapped.
                                                if (microUsDevice.deviceId != -1 && microUsDevice.mModeLine >= microUsDevice.mModeLines) {
                                                    // The listener is read into a local once, so the
                                                    // null check and the call use the same reference
                                                    // even if another thread replaces the field in
                                                    // between.
                                                    microUsDevice.mModeLine = 0;
                                                    DeviceListener listener = microUsDevice.listener;
                                                    if (listener != null && !microUsDevice.frozen) {
                                                        ((MainActivity) listener).onScanData(microUsDevice.mModeBuffer, 0, 2);
                                                    }
                                                }
                                            } catch (Exception e) {
                                                // Any exception from advancing the row or from
                                                // onScanData, including a failed cast when the
                                                // listener is not a MainActivity, ends the scan
                                                // through this return.
                                                microUsDevice.logError("MicrUsEDevice.StartScanningThread", e);
                                                return;
                                            }
                                        }
                                        // Type 6 carries PW Doppler lines. Only one or two
                                        // 504-byte lines per packet are handled, and any other
                                        // count drops the packet.
                                        if (dataType == 6 && lineCount >= 1) {
                                            // Two lines span bytes dataOffset to dataOffset +
                                            // 1007, so both fit in the 1024-byte packet only when
                                            // dataOffset is at most 16. A line that does not fit
                                            // throws inside the per-line try below.
                                            if (lineCount <= 2) {
                                                for (int line = 0; line < lineCount; line++) {
                                                    // Set while this line is only added into the running averages.
                                                    boolean accumulating = false;
                                                    try {
                                                        // Audio is produced only while an AudioTrack exists.
                                                        // The listener call, spectrum averaging and pwBuffer
                                                        // storage below run either way.
                                                        if (microUsDevice.audioTrack != null) {
                                                            // The source rate is 62 samples per line times the
                                                            // line rate. The outer test picks the source samples
                                                            // whose index lands on the next audio sample, so the
                                                            // 62 samples per line are thinned or repeated to
                                                            // audioRate. For example, with sourceRate 6200 and
                                                            // audioRate 3100, roughly every second source sample
                                                            // is taken.
                                                            int sourceRate = microUsDevice.getSampleRate() * 62;
                                                            // The index formula divides by audioRate - 1, so
                                                            // audioRate must be at least 2. sourceRate - 1 is
                                                            // widened to long before the multiply, so its
                                                            // product with audioSampleIndex cannot overflow an
                                                            // int.
                                                            int audioRate = microUsDevice.audioSampleRate;
                                                            // Resample the 62 Doppler samples of the line to the audio output rate.
                                                            for (int sample = 0; sample < 62; sample++) {
                                                                // For example, with sourceRate 6200 and audioRate
                                                                // 3100, audioSampleIndex 3 maps to 6199 * 3 / 3099 =
                                                                // 6 in integer division, so source sample 6 is the
                                                                // one written as audio frame 3.
                                                                if (microUsDevice.sourceSampleIndex == ((long) (sourceRate - 1)) * microUsDevice.audioSampleIndex / ((long) (audioRate - 1))) {
                                                                    // Each audio frame is 4 bytes: two bytes from the
                                                                    // sample and two bytes from 124 bytes further on.
                                                                    // Read as 16-bit stereo, 62 two-byte samples means
                                                                    // the second channel starts at +124.
                                                                    int source = dataOffset + (line * 504) + (sample * 2);
                                                                    // audioBufferPos is a field that carries over across
                                                                    // lines and packets, so a buffer wrap can fall in
                                                                    // the middle of any line.
                                                                    int position = microUsDevice.audioBufferPos;
                                                                    // Near the end of the buffer, writing is skipped
                                                                    // when a full frame does not fit, but the position
                                                                    // still moves on by 4.
                                                                    if (position + 3 < microUsDevice.audioBuffer.length) {
                                                                        microUsDevice.audioBuffer[position] = buffer[source];
                                                                        microUsDevice.audioBuffer[position + 1] = buffer[source + 1];
                                                                        microUsDevice.audioBuffer[position + 2] = buffer[source + 124];
                                                                        microUsDevice.audioBuffer[position + 3] = buffer[source + 125];
                                                                        // When muted, the bytes are copied first and then
                                                                        // zeroed, so the position, the sample indices and
                                                                        // the write timing move exactly as they do when
                                                                        // audio is on.
                                                                        if (microUsDevice.audioMuted) {
                                                                            boolean muted = true;
                                                                            // A muteDuration of 0 mutes until audioMuted is
                                                                            // cleared elsewhere. A non-zero value unmutes by
                                                                            // itself once that many milliseconds have passed
                                                                            // since muteStart.
                                                                            if (microUsDevice.muteDuration != 0) {
                                                                                // For example, with muteDuration 500 and muteStart
                                                                                // 10000, the first frame written at 10500 ms or
                                                                                // later clears the mute and all three mute fields,
                                                                                // and that frame is kept audible.
                                                                                if (System.currentTimeMillis() - microUsDevice.muteStart >= ((long) microUsDevice.muteDuration)) {
                                                                                    microUsDevice.audioMuted = false;
                                                                                    microUsDevice.muteStart = 0;
                                                                                    microUsDevice.muteDuration = 0;
                                                                                    muted = false;
                                                                                } else {
                                                                                    muted = true;
                                                                                }
                                                                            }
                                                                            if (muted) {
                                                                                byte[] audioBuffer = microUsDevice.audioBuffer;
                                                                                audioBuffer[position] = 0;
                                                                                audioBuffer[position + 1] = 0;
                                                                                audioBuffer[position + 2] = 0;
                                                                                audioBuffer[position + 3] = 0;
                                                                            }
                                                                        }
                                                                    }
                                                                    microUsDevice.audioBufferPos += 4;
                                                                    // The position is reset to 0 before the write, so
                                                                    // the write always sends the full buffer from index
                                                                    // 0.
                                                                    if (microUsDevice.audioBufferPos >= microUsDevice.audioBuffer.length) {
                                                                        microUsDevice.audioBufferPos = 0;
                                                                        try {
                                                                            // A final argument of 0 to AudioTrack.write is
                                                                            // WRITE_BLOCKING, so this thread waits until the
                                                                            // track accepts the whole buffer before it reaps
                                                                            // again.
                                                                            AudioTrack audioTrack = microUsDevice.audioTrack;
                                                                            if (audioTrack != null && !microUsDevice.frozen) {
                                                                                // The whole buffer is written only when it wraps, so
                                                                                // audio lags by one buffer length. Write errors are
                                                                                // swallowed so that audio never stops the scan.
                                                                                audioTrack.write(microUsDevice.audioBuffer, 0, microUsDevice.audioBuffer.length, 0);
                                                                            }
                                                                        } catch (Exception ignored) {
                                                                        }
                                                                    }
                                                                    // Both indices wrap at their rate. Audio index
                                                                    // audioRate - 1 maps exactly to source index
                                                                    // sourceRate - 1, so both cycles restart from 0 at
                                                                    // the same source sample.
                                                                    microUsDevice.audioSampleIndex++;
                                                                    if (microUsDevice.audioSampleIndex >= ((long) audioRate)) {
                                                                        microUsDevice.audioSampleIndex = 0;
                                                                    }
                                                                }
                                                                microUsDevice.sourceSampleIndex++;
                                                                if (microUsDevice.sourceSampleIndex >= ((long) sourceRate)) {
                                                                    microUsDevice.sourceSampleIndex = 0;
                                                                }
                                                            }
                                                        }
                                                        // Every PW line goes raw to the listener with code 8
                                                        // before the rate divider. Code 8 therefore sees all
                                                        // lines, while pwBuffer receives only the lines that
                                                        // are kept.
                                                        DeviceListener listener = microUsDevice.listener;
                                                        if (listener != null && !microUsDevice.frozen) {
                                                            ((MainActivity) listener).onScanData(buffer, dataOffset + (line * 504), 8);
                                                        }
                                                        // Rate divider: lineStep is added for every incoming
                                                        // line, and a line is stored only once the sum
                                                        // reaches lineThreshold. For example, a step of 1
                                                        // and a threshold of 3 keeps one line in three; the
                                                        // other two only add to the spectrum sums.
                                                        microUsDevice.lineAccumulator += microUsDevice.lineStep;
                                                        if (microUsDevice.lineAccumulator < microUsDevice.lineThreshold) {
                                                            accumulating = true;
                                                        }
                                                        // Only lines that are skipped feed the sums, and the
                                                        // kept line is not added. Its stored spectrum is
                                                        // therefore the mean of the lines skipped since the
                                                        // previous kept line.
                                                        if (accumulating && microUsDevice.averagingMode == 1) {
                                                            for (int k = 0; k < microUsDevice.spectrumSums.length; k++) {
                                                                int[] sums = microUsDevice.spectrumSums;
                                                                // The spectrum part of a PW line starts 248 bytes
                                                                // into its 504-byte record, after the 248-byte
                                                                // header and audio part.
                                                                int index = dataOffset + (line * 504) + 248 + k;
                                                                // Each spectrum byte is summed as an unsigned 0-255
                                                                // value, so an int sum grows by at most 255 per
                                                                // line. The index stays inside the 504-byte record
                                                                // only while spectrumSums has no more than 256
                                                                // entries.
                                                                sums[k] = sums[k] + (buffer[index] & 255);
                                                            }
                                                            microUsDevice.spectrumCount++;
                                                        }
                                                        if (!accumulating) {
                                                            // Without averaging, or with nothing summed yet, the
                                                            // raw line is stored. Otherwise the averaged
                                                            // spectrum replaces bytes 248 and up, and only the
                                                            // first 248 bytes are copied raw. The sums are then
                                                            // reset.
                                                            if (microUsDevice.averagingMode != 1 || microUsDevice.spectrumCount <= 0) {
                                                                System.arraycopy(buffer, dataOffset + (line * 504), microUsDevice.pwBuffer, microUsDevice.pwLine * 504, 504);
                                                            } else {
                                                                int spectrumStart = (microUsDevice.pwLine * 504) + 248;
                                                                for (int k = 0; k < microUsDevice.spectrumSums.length; k++) {
                                                                    // For example, sums of 300 over a spectrumCount of 3
                                                                    // store 100. A quotient of unsigned values never
                                                                    // exceeds 255, so the byte cast keeps its bits.
                                                                    microUsDevice.pwBuffer[spectrumStart + k] = (byte) (microUsDevice.spectrumSums[k] / microUsDevice.spectrumCount);
                                                                }
                                                                // The raw copy stops at 248 bytes, so it does not
                                                                // overwrite the averaged spectrum just written above
                                                                // it.
                                                                System.arraycopy(buffer, dataOffset + (line * 504), microUsDevice.pwBuffer, microUsDevice.pwLine * 504, 248);
                                                                microUsDevice.spectrumCount = 0;
                                                                Arrays.fill(microUsDevice.spectrumSums, 0);
                                                            }
                                                        }
                                                    } catch (Exception e) {
                                                        // accumulating keeps whatever value it had when the
                                                        // exception was thrown. A failure before the divider
                                                        // step leaves it false, so the line is then treated
                                                        // as kept, advances pwLine and subtracts the
                                                        // threshold.
                                                        Log.d("MicrUsEDevice", "StartScanningThread; System.arraycopy (PW) exception: " + e.getMessage());
                                                    }
                                                    if (!accumulating) {
                                                        // Auto-adjust collects spectra only from kept lines,
                                                        // and only after they have been written into
                                                        // pwBuffer, so it reads the averaged spectrum when
                                                        // averaging is on.
                                                        if (microUsDevice.autoAdjustRequested) {
                                                            // On the first stored line after a request, the
                                                            // sample count is sized from the duration in seconds
                                                            // and lineInterval. For example, 2.0 s at an
                                                            // interval of 1000 gives 2000 lines and 512000
                                                            // shorts. A lineInterval of 0 leaves autoAdjustLines
                                                            // at 0, so the adjustment ends on that same line.
                                                            if (microUsDevice.autoAdjustLines == 0) {
                                                                microUsDevice.autoAdjustCount = 0;
                                                                int interval = microUsDevice.lineInterval;
                                                                if (interval > 0) {
                                                                    microUsDevice.autoAdjustLines = Math.round((microUsDevice.autoAdjustDuration * 1000.0F) / ((float) interval));
                                                                }
                                                                // Each collected line takes 256 shorts, one per
                                                                // spectrum byte. For example, 2000 lines give
                                                                // 512000.
                                                                microUsDevice.autoAdjustSize = microUsDevice.autoAdjustLines * 256;
                                                                // When the size is unchanged the old array is
                                                                // reused. autoAdjustCount was already zeroed above,
                                                                // so its old contents are simply overwritten.
                                                                if (microUsDevice.autoAdjustData.length != microUsDevice.autoAdjustSize) {
                                                                    microUsDevice.autoAdjustData = new short[microUsDevice.autoAdjustSize];
                                                                    microUsDevice.autoAdjustCount = 0;
                                                                }
                                                            }
                                                            if (microUsDevice.autoAdjustCount < microUsDevice.autoAdjustLines) {
                                                                int spectrumStart = (microUsDevice.pwLine * 504) + 248;
                                                                // Copies the 256-byte spectrum of the line that was
                                                                // just stored. An out-of-range index ends the copy
                                                                // early without an error.
                                                                for (int k = 0; k < 256; k++) {
                                                                    try {
                                                                        // For example, the third collected line, with
                                                                        // autoAdjustCount 2, fills autoAdjustData[512]
                                                                        // through autoAdjustData[767], each byte widened as
                                                                        // unsigned.
                                                                        microUsDevice.autoAdjustData[(microUsDevice.autoAdjustCount * 256) + k] = (short) (microUsDevice.pwBuffer[spectrumStart + k] & 255);
                                                                    } catch (Exception e) {
                                                                        break;
                                                                    }
                                                                }
                                                                microUsDevice.autoAdjustCount++;
                                                            }
                                                            // Finishing runs calculateScale on the collected
                                                            // data and applies only a positive result. It then
                                                            // reports progress code 403 to the listener whether
                                                            // or not the scale changed.
                                                            if (microUsDevice.autoAdjustCount >= microUsDevice.autoAdjustLines) {
                                                                int currentScale = microUsDevice.currentScale;
                                                                int[] sampleRates = microUsDevice.getSampleRates();
                                                                // getSampleRate() is the fallback used only when
                                                                // getSampleRates() returns an empty array.
                                                                int maxSampleRate = microUsDevice.getSampleRate();
                                                                // The scale is calculated against the highest
                                                                // available sample rate. This assumes getSampleRates
                                                                // lists the rates in ascending order.
                                                                if (sampleRates.length > 0) {
                                                                    maxSampleRate = sampleRates[sampleRates.length - 1];
                                                                }
                                                                try {
                                                                    // calculateScale receives the data, its allocated
                                                                    // size, the number of lines actually collected, the
                                                                    // current scale and the top sample rate. A result of
                                                                    // 0 or below, or any exception, leaves the scale
                                                                    // unchanged.
                                                                    int scale = MicrUsDevice.calculateScale(microUsDevice.autoAdjustData, microUsDevice.autoAdjustSize, microUsDevice.autoAdjustCount, currentScale, maxSampleRate);
                                                                    if (scale > 0) {
                                                                        microUsDevice.setScale(scale);
                                                                    }
                                                                } catch (Exception ignored) {
                                                                }
                                                                try {
                                                                    DeviceListener listener = microUsDevice.listener;
                                                                    if (listener != null) {
                                                                        ((MainActivity) listener).onInitProgress(403);
                                                                    }
                                                                } catch (Exception ignored) {
                                                                }
                                                                // autoAdjustLines keeps its value here, so a later
                                                                // request reuses that line count and skips the
                                                                // sizing block unless autoAdjustLines is 0 again.
                                                                microUsDevice.autoAdjustRequested = false;
                                                                microUsDevice.autoAdjustCount = 0;
                                                            }
                                                        }
                                                        // pwLine advances only for kept lines, so pwBuffer
                                                        // fills at the divided rate and a code 4 delivery
                                                        // holds pwLines kept lines.
                                                        microUsDevice.pwLine++;
                                                        // The PW buffer is delivered with code 4 when it is
                                                        // full. As with M-mode, it is not wrapped while
                                                        // deviceId is -1.
                                                        if (microUsDevice.deviceId != -1 && microUsDevice.pwLine >= microUsDevice.pwLines) {
                                                            microUsDevice.pwLine = 0;
                                                            DeviceListener listener = microUsDevice.listener;
                                                            if (listener != null && !microUsDevice.frozen) {
                                                                ((MainActivity) listener).onScanData(microUsDevice.pwBuffer, 0, 4);
                                                            }
                                                        }
                                                    }
                                                    // For example, with lineStep 2 and lineThreshold 3
                                                    // the accumulator reads 2 (skip), 4 (keep, back to
                                                    // 1), then 3 (keep, back to 0), so two lines in
                                                    // every three are kept.
                                                    if (!accumulating) {
                                                        // Takes the threshold back off only when a line was
                                                        // stored, so any remainder carries over to the next
                                                        // line.
                                                        microUsDevice.lineAccumulator -= microUsDevice.lineThreshold;
                                                    }
                                                }
                                            }
                                        }
                                        if (dataType == 2) {
                                            try {
                                                // Type 2 is a B-mode line. It goes to row lineNumber
                                                // - firstLine, or is mirrored from lastLine when
                                                // reverseLines is set. A row that would not fit is
                                                // dropped.
                                                int offset = (lineNumber - microUsDevice.firstLine) * microUsDevice.lineLength;
                                                if (microUsDevice.reverseLines != 0) {
                                                    offset = (microUsDevice.lastLine - lineNumber) * microUsDevice.lineLength;
                                                }
                                                // A line number below firstLine, or above lastLine
                                                // when reversed, gives a negative offset. This check
                                                // lets that through, arraycopy then throws, and the
                                                // line is logged and dropped.
                                                if (microUsDevice.lineLength + offset <= microUsDevice.bModeBuffer.length) {
                                                    System.arraycopy(buffer, dataOffset, microUsDevice.bModeBuffer, offset, microUsDevice.lineLength);
                                                }
                                            } catch (Exception e) {
                                                try {
                                                    Log.d("MicrUsEDevice", "StartScanningThread; System.arraycopy (B) exception: " + e.getMessage());
                                                } catch (Exception logFailure) {
                                                    microUsDevice.logError("MicrUsEDevice.StartScanningThread", logFailure);
                                                    return;
                                                }
                                            }
                                            try {
                                                int next = microUsDevice.nextLine;
                                                // Checks line order: the expected line moves on by
                                                // one, a restart at firstLine resyncs, and any other
                                                // line waits for firstLine again. A frame with a gap
                                                // is therefore never delivered.
                                                if (lineNumber == microUsDevice.nextLine) {
                                                    next++;
                                                } else if (lineNumber == microUsDevice.firstLine && microUsDevice.nextLine != microUsDevice.firstLine) {
                                                    next = microUsDevice.firstLine + 1;
                                                } else {
                                                    next = microUsDevice.firstLine;
                                                }
                                                microUsDevice.nextLine = next;
                                                // A complete frame is delivered with code 1, once
                                                // lastLine has been received.
                                                if (microUsDevice.deviceId != -1 && microUsDevice.nextLine == microUsDevice.lastLine + 1) {
                                                    DeviceListener listener = microUsDevice.listener;
                                                    if (!(listener == null || microUsDevice.frozen)) {
                                                        ((MainActivity) listener).onScanData(microUsDevice.bModeBuffer, 0, 1);
                                                    }
                                                    microUsDevice.nextLine = microUsDevice.firstLine;
                                                }
                                            } catch (Exception e) {
                                                microUsDevice.logError("MicrUsEDevice.StartScanningThread", e);
                                                return;
                                            }
                                        }
                                    }
                                } else if (length == 0 && !microUsDevice.zeroPacketsReported && ++microUsDevice.zeroPacketCount == 50000) {
                                    microUsDevice.zeroPacketsReported = true;
                                    microUsDevice.reportError(106);
                                    microUsDevice.logMessage(5, "Receiving only zero-length USB packets.");
                                }
                                packet++;
                            }
                        }
                        try {
                            // Every reaped request is re-armed and submitted again, so the same
                            // number of transfers stays in flight.
                            microUsDevice.currentRequest.prepare();
                        } catch (Exception e) {
                            // A failure in re-arming or resubmitting only turns streaming off. The
                            // loop itself goes on, and the next pass reaps again while scanning
                            // stays set.
                            Log.d("MicrUsEDevice", "StartScanningThread; Request initialize exception 2.");
                            microUsDevice.setStreaming(false);
                        }
                        try {
                            microUsDevice.currentRequest.submit();
                        } catch (Exception e) {
                            Log.d("MicrUsEDevice", "StartScanningThread; Request submit exception 2.");
                            microUsDevice.setStreaming(false);
                        }
                    }
                } else {
                    // Interruption during this idle sleep is the only exit through break. Every
                    // other exit goes through the loop condition or a return.
                    try {
                        Thread.sleep(100L);
                    } catch (Exception e) {
                        break;
                    }
                }
            }
            try {
                // Clearing the thread field marks scanning as stopped for code that checks
                // scanningThread.
                microUsDevice.scanningThread = null;
            } catch (Exception ignored) {
            }
            try {
                // dispose is called twice on purpose. If the second call fails with anything other
                // than error 19, that exception is thrown again and requestQueue is not cleared.
                microUsDevice.requestQueue.dispose();
                UsbRequestQueue usbRequestQueue = microUsDevice.requestQueue;
                try {
                    usbRequestQueue.dispose();
                } catch (LastErrorException e) {
                    // Error 19: the device is already gone.
                    if (e.getErrorCode() != 19)
                        throw e;
                }
                microUsDevice.requestQueue = null;
            } catch (Exception e) {
                Log.d("MicrUsEDevice", "StartScanningThread; Dispose error.");
            }
        } catch (Exception e) {
            // Any exception not caught closer in, including one from the setup block or from the
            // first dispose, ends the thread here with only a log entry. An exception from the
            // setup block or the loop also skips the cleanup above.
            microUsDevice.logError("MicrUsEDevice.StartScanningThread", e);
        }
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            case 0:
                ((ComponentActivity) this.target).invalidateOptionsMenu();
                return;
            case 1:
                ((j1_2) this.target).a();
                return;
            case 2: {
                Activity activity = (Activity) this.target;
                // A finishing activity is left alone, so no recreate is requested for one that is
                // already going away.
                if (!activity.isFinishing()) {
                    boolean recreated = false;
                    int sdk = Build.VERSION.SDK_INT;
                    // From API 28 up, recreate is used directly. Below that, a manual relaunch
                    // path is used when the reflected handles exist, and recreate is the fallback
                    // on any failure.
                    if (sdk >= 28) {
                        activity.recreate();
                        recreated = true;
                    } else {
                        boolean relaunchSupported = sdk == 26 || sdk == 27;
                        // The manual path needs relaunchMethod on API 26-27, and at least one stop
                        // method on any version.
                        if (!(relaunchSupported && ActivityRecreateHelper.relaunchMethod == null)
                                && !(ActivityRecreateHelper.legacyStopMethod == null && ActivityRecreateHelper.stopMethod == null)) {
                            try {
                                // tokenField and threadField are read by reflection from the
                                // activity. A null in either leaves recreated false, so the
                                // fallback recreate below runs.
                                Object token = ActivityRecreateHelper.tokenField.get(activity);
                                if (token != null) {
                                    Object thread = ActivityRecreateHelper.threadField.get(activity);
                                    if (thread != null) {
                                        Application application = activity.getApplication();
                                        ActivityRecreateHelper.LifecycleCallback callbacks = new ActivityRecreateHelper.LifecycleCallback(activity);
                                        // The lifecycle callbacks are registered before the
                                        // relaunch and removed by a task posted to the handler
                                        // afterwards. The finally block makes sure the removal is
                                        // posted even when invoke throws.
                                        application.registerActivityLifecycleCallbacks(callbacks);
                                        ActivityRecreateHelper.handler.post(new ActivityRecreateTask(callbacks, token));
                                        try {
                                            int currentSdk = Build.VERSION.SDK_INT;
                                            // The SDK check is repeated inside the try. Below API
                                            // 26 this manual path still ends in recreate, but with
                                            // the lifecycle callbacks registered around it.
                                            boolean relaunch = currentSdk == 26 || currentSdk == 27;
                                            if (relaunch) {
                                                // The relaunch is invoked with only the token and
                                                // default flags, so the activity restarts without
                                                // any changed configuration.
                                                ActivityRecreateHelper.relaunchMethod.invoke(thread, new Object[]{token, null, null, 0, Boolean.FALSE, null, null, Boolean.FALSE, Boolean.FALSE});
                                            } else {
                                                activity.recreate();
                                            }
                                        } finally {
                                            ActivityRecreateHelper.handler.post(new ActivityRecreateCallback(application, callbacks));
                                        }
                                        // recreated is set only when invoke or recreate returned
                                        // normally. If either throws, the finally block still
                                        // posts the removal, and the catch below hands over to the
                                        // fallback.
                                        recreated = true;
                                    }
                                }
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                    // This fallback covers every path that did not set recreated, including API
                    // versions with no reflected handles and every Throwable caught above.
                    if (!recreated) {
                        activity.recreate();
                    }
                }
                return;
            }
            case 3:
                ((androidx.emoji2.text.l_2.b_2) this.target).c();
                return;
            case 5:
                ((ToggleController) this.target).setToggled(true);
                return;
            case 6: {
                PopupSpinner spinner = (PopupSpinner) this.target;
                // The popup state is read once and used for both calls. updatePopupState runs
                // before the field is assigned, so during that call popupShowing still holds the
                // previous value.
                boolean isPopupShowing = spinner.autoCompleteView.isPopupShowing();
                spinner.updatePopupState(isPopupShowing);
                spinner.popupShowing = isPopupShowing;
                return;
            }
            case 7:
                ((com.google.android.material.timepicker.c) this.target).k();
                return;
            case 8: {
                MainActivity.DeviceReceiver receiver = (MainActivity.DeviceReceiver) this.target;
                MainActivity mainActivity = receiver.owner;
                // The probe device is initialized with the activity's deviceContext before its
                // code is read, and a missing probe device makes the code count as 0.
                if (mainActivity.probeDevice != null) {
                    mainActivity.probeDevice.initialize(mainActivity.deviceContext);
                }
                ProbeDevice probeDevice = receiver.owner.probeDevice;
                int probeId = probeDevice != null ? probeDevice.getProbeCode(false) : 0;
                // Detect results of -1 and 0 mean no probe, and the UI is left untouched.
                if (!(probeId == -1 || probeId == 0)) {
                    // The probe code sets the processing mode and the filter tables first, and
                    // then the settings, controls, layout, view and status are refreshed in this
                    // fixed order.
                    receiver.owner.applyProcMode(probeId);
                    UsgProcBImp usgProcBImp = receiver.owner.usgProcB;
                    if (usgProcBImp != null) {
                        usgProcBImp.initFilterTables(probeId);
                    }
                    receiver.owner.applyProcSettings();
                    receiver.owner.refreshControls();
                    receiver.owner.refreshLayout();
                    receiver.owner.resetView();
                    receiver.owner.refreshStatus();
                    try {
                        // Freeze-on-startup is turned on only when the stored flag is 1. Errors
                        // reading the preferences are ignored.
                        receiver.owner.preferences = receiver.owner.getSharedPreferences("EWA", 0);
                        SharedPreferences sharedPreferences = receiver.owner.preferences;
                        if ((sharedPreferences != null ? sharedPreferences.getInt("use_on_startup_freeze", 0) : 0) == 1)
                            receiver.owner.freezeOnStartup = 1L;
                    } catch (Exception ignored) {
                    }
                }
                return;
            }
            case 9: {
                UsgSurfaceView surfaceView = (UsgSurfaceView) this.target;
                MainActivity mainActivity = MainActivity.instance;
                int direction = 1;
                // The swipe direction decides whether the level steps up or down. An index below 0
                // leaves the level unchanged.
                if (surfaceView.leftEdgeUpY < surfaceView.leftEdgeDownY) {
                    direction = -1;
                }
                ProbeDevice probeDevice = mainActivity.probeDevice;
                if (probeDevice != null) {
                    int[] levels = probeDevice.getGainValues();
                    // findStepIndex gets the gain list, the current gain and the direction, and
                    // its index picks the new gain from that same list. The chosen value is also
                    // stored in level before it is applied.
                    int index = mainActivity.findStepIndex(levels, mainActivity.probeDevice.getGain(), direction);
                    if (index >= 0) {
                        int level = mainActivity.level = levels[index];
                        mainActivity.probeDevice.setGain(level);
                    }
                }
                // The level controls are refreshed even when there is no probe device or the step
                // index was negative.
                mainActivity.refreshLevelControls();
                return;
            }
            case 10: {
                // The answer is returned through result[0]. The controls count as visible when
                // either PW panel is VISIBLE (0), and the answer is false on any error.
                boolean[] result = (boolean[]) this.target;
                MainActivity mainActivity = MainActivity.instance;
                boolean visible = true;
                try {
                    View view = mainActivity.findViewById(R.id.pw_controls_panel);
                    if (view == null || view.getVisibility() != View.VISIBLE) {
                        View basicView = mainActivity.findViewById(R.id.pw_controls_panel_basic);
                        if (basicView == null || basicView.getVisibility() != View.VISIBLE) {
                            visible = false;
                        }
                    }
                } catch (Exception e) {
                    AppLog.logError("MainActivity.PWScanningControlsVisible:", e, true);
                    visible = false;
                }
                // result must have at least one element. It is written even when the lookup
                // failed, and then holds false.
                result[0] = visible;
                return;
            }
            case 11: {
                // targetPowerLevel is read fresh at each check, so another thread can change the
                // goal in the middle of a ramp, and a lower target is applied at once on the next
                // outer pass.
                MicrUsDevice powerControl = (MicrUsDevice) this.target;
                try {
                    while (!powerControl.powerThread.isInterrupted() && powerControl.powerThreadActive) {
                        int target = powerControl.targetPowerLevel;
                        // A drop in the target is applied in one step, straight away.
                        if (target < powerControl.powerLevel) {
                            powerControl.setPowerLevel(target);
                            SystemClock.sleep(100);
                        }
                        // The limit is read once per outer pass, so a changed limit applies only
                        // from the next pass. The ramp stops when powerLevel is no longer below
                        // both the limit and the target, or the thread is interrupted.
                        int limit = powerControl.getPowerLimit();
                        // Raise the level step by step: by 4 below 127, by 1 above.
                        while (true) {
                            int current = powerControl.powerLevel;
                            if (current < limit && current < powerControl.targetPowerLevel && !powerControl.powerThread.isInterrupted()) {
                                // For example, with power 120, target 130 and a limit of 200, the
                                // steps are 124, 128, 129 and 130, with 100 ms after each.
                                int next = powerControl.powerLevel;
                                // Larger steps below 127 make the ramp faster, and single steps
                                // above it make it finer. Each step is capped at the target and
                                // stays below getPowerLimit, with 100 ms between steps.
                                if (next < 127) {
                                    next += 4;
                                } else {
                                    next++;
                                }
                                if (next > powerControl.targetPowerLevel)
                                    next = powerControl.targetPowerLevel;
                                powerControl.setPowerLevel(next);
                                SystemClock.sleep(100L);
                            } else {
                                break;
                            }
                        }
                        try {
                            // The 50 ms pause keeps the outer loop from spinning once the level
                            // matches the target. Interruption during it is swallowed and then
                            // caught by the loop condition.
                            Thread.sleep(50L);
                        } catch (Exception ignored) {
                        }
                    }
                    // powerThread is cleared and the message logged only on a normal exit. Any
                    // exception inside the loop skips both and is swallowed.
                    powerControl.powerThread = null;
                    powerControl.logMessage(20, "Power thread destroyed.");
                } catch (Exception ignored) {
                }
                return;
            }
            default:
                // Every id without its own case, including 4 and any id above 11, reaches the
                // scanning loop and needs a MicrUsDevice target.
                runScanningLoop();
                return;
        }
    }

    /**
     * Fixed at construction, and the only thing that selects the case run() takes.
     */
    public final int taskId;
    public final Object target;

    /**
     * Nothing here checks that target matches taskId. A mismatch shows up only when run() casts
     * target.
     */
    public DispatchTask(int taskId, Object target) {
        this.taskId = taskId;
        this.target = target;
    }
}
