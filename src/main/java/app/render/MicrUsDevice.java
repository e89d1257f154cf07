/*
 * Drives the probe for M and PW scanning while handing every B-mode register, table and power call
 * to the UltrasoundDevice in bModeControl. Each M or PW setter stores its value in a field and
 * calls writeScanConfig, which packs all fields into the 19-byte block and sends it, so the probe
 * always receives the full set. initialize must run first: it opens and programs the probe, sizes
 * the buffers with applySettings, creates the AudioTrack, and starts the scan and power threads
 * that read this object's public fields. releaseDevice clears the run flags before interrupting
 * those threads.
 */
package app.render;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import androidx.activity.DispatchTask;

import app.focus.FocusEntry;

import java.util.ArrayList;
import java.util.Arrays;

import lt.Garvavo.EchoWaveA.MainActivity;

/**
 * Driver of the B/M/PW probe (MainActivity takes it for any product id the other drivers don't).
 * Its B-mode side is the sibling protocol: an UltrasoundDevice bound to this probe's connection
 * writes the registers and holds the probe tables. This class adds M and PW: the scan
 * configuration block, the scan loop DispatchTask.runScanningLoop() (task 4) that turns B (2),
 * M (0) and PW (6) packets into frames and sound, and the power loop DispatchTask task 11.
 */
public final class MicrUsDevice implements ProbeDevice {

    /** PW spectral line rates in lines per second; each line carries 62 Doppler samples, so the PRF is 62 times the rate. */
    public static final int[] PW_LINE_RATES = {75, 100, 125, 150, 200};
    /**
     * Bytes one PW line occupies in pwBuffer; applySettings sizes pwBuffer to pwLines records, for
     * example 4 * 504 = 2016 bytes.
     */
    public static final int PW_RECORD_SIZE = 504;
    /** Mode values of setMode and of scan configuration byte 0. */
    public static final int MODE_B = 1, MODE_BM = 2, MODE_BPW = 4;

    /** B-mode registers, probe tables, power and freeze, sent on this probe's connection. */
    public final UltrasoundDevice bModeControl;
    /**
     * Scan configuration (0xB9, block 0x0100): 0 mode, 1 PW gate size (mm), 2-3 PW gate start (mm),
     * 4-5 M line, 6-7 PW line, 8-9 PW line rate (lines/s), 10-11 PW transmit frequency (kHz),
     * 12-13 and 14-15 PW wall filter low and high cut-off (Hz), 16 PW filter, 17 PW velocity, 18 PW
     * scan speed, all little-endian.
     */
    public final byte[] scanConfig = new byte[19];

    // ---- USB (the scan loop reads these)
    public UsbDevice usbDevice;
    /**
     * Copied from bModeControl.usbConnection by initializeProbe and set to null by releaseDevice;
     * isProbeAttached treats null as no probe.
     */
    public UsbDeviceConnection connection;
    public UsbInterface usbInterface;
    public UsbEndpoint inEndpoint, outEndpoint;
    /**
     * Defaults only; nothing in this class reassigns them.
     */
    public int inPacketSize = 1024, outPacketSize = 16;
    public UsbRequestQueue requestQueue;
    public UsbRequestQueue.FrameCallback currentRequest;
    public DeviceListener listener;
    /**
     * -1 whenever no USB device is known, both before initialize and after releaseDevice.
     */
    public int deviceId = -1;
    public int probeCode;

    // ---- scan loop state
    public Thread scanningThread;
    /**
     * scanningActive is the lifetime flag, set by initialize and cleared by releaseDevice;
     * scanning is the streaming switch, changed only through setStreaming. Both are volatile
     * because the threads read them while other code writes them.
     */
    public volatile boolean scanningActive, scanning;
    public boolean requestsStarted, restartRequested;
    /** Reset to 1 by the scan loop before each (re)start of its requests. */
    public int transferState, commandState;
    public volatile boolean settingsChanged;
    /**
     * Starts true, so nothing counts as running until freezeRun copies bModeControl.frozen.
     */
    public volatile boolean frozen = true;
    public boolean zeroPacketsReported;
    public int zeroPacketCount, packetCount;

    // ---- B and M frames (sized by applySettings on the scan thread)
    public int firstLine, lastLine, nextLine, lineLength;
    public int reverseLines;
    public byte[] bModeBuffer;
    public byte[] mModeBuffer;
    public int mModeLine;
    /**
     * Height of the M buffer in lines. applySettings allocates mModeLines * lineLength bytes, so a
     * change takes effect at the next applySettings.
     */
    public volatile int mModeLines = 1;

    // ---- PW spectrum, averaging and auto scale
    public byte[] pwBuffer;
    public int pwLine, pwLines = 4;
    /** Line divider: lineStep is added per incoming line and a line is kept once lineThreshold is reached. */
    public int lineAccumulator, lineStep = 1, lineThreshold = 1;
    /** 1: the lines between two kept ones are averaged into it; 0: they are dropped. */
    public int averagingMode;
    /**
     * One accumulator per spectrum bin, matching the 256-bin spectra that calculateScale reads;
     * applySettings zeroes it together with spectrumCount.
     */
    public int[] spectrumSums = new int[256];
    public int spectrumCount;
    public volatile boolean autoAdjustRequested;
    public int autoAdjustLines, autoAdjustCount, autoAdjustSize;
    public float autoAdjustDuration = 2.0F;
    public short[] autoAdjustData = new short[0];
    /** Milliseconds per PW line at the current rate. */
    public int lineInterval = 10;
    /**
     * The PW line rate. It starts at 100, one of PW_LINE_RATES, and writeScanConfig sends it as
     * bytes 8-9.
     */
    public volatile int currentScale = 100;

    // ---- PW sound: 62 stereo samples per line, thinned by the scan loop to audioSampleRate (the
    // lowest PRF: the loop drops samples but never repeats them)
    public AudioTrack audioTrack;
    /**
     * 62 * 75 = 4650 samples per second.
     */
    public int audioSampleRate = 62 * PW_LINE_RATES[0];
    /**
     * 4650 / 20 = 232 frames of 4 bytes (two 16-bit channels), which is 928 bytes or about 50 ms
     * of sound.
     */
    public byte[] audioBuffer = new byte[audioSampleRate / 20 * 4];
    public int audioBufferPos;
    public long sourceSampleIndex, audioSampleIndex;
    public boolean audioMuted;
    public int muteDuration;
    public long muteStart;

    // ---- power ramp (DispatchTask task 11)
    public Thread powerThread;
    public volatile boolean powerThreadActive;
    /**
     * Set by setPower from the B side's power code; volatile because the power thread reads it.
     */
    public volatile int targetPowerLevel;
    public int powerLevel;

    // ---- M and PW settings
    public int mode = MODE_B;
    /**
     * mLine and pwLineIndex hold probe lines after probeLine mirroring, not image columns. Through
     * setPwGate, gateSize never drops below 1.
     */
    public int mLine = 32, pwLineIndex = 32, gateStart, gateSize = 1;
    public int pwFrequency;
    public int sweepSeconds = 4, filter = 1, velocity = 1, scanSpeed = 2;
    /**
     * Defaults that appear in getPwLowFrequencies and getPwHighFrequencies.
     */
    public int pwLowFrequency = 100, pwHighFrequency = 8000;

    /**
     * Only builds the B-side controller; no USB access happens until initialize.
     */
    public MicrUsDevice(Context context) {
        bModeControl = new UltrasoundDevice(context);
    }

    // ---- probe start and the scan loop's hooks

    /**
     * Opens the probe, powers it, reads its general info and programs the B registers and the scan
     * configuration. Returns true at once when that was done already.
     */
    public synchronized boolean initializeProbe() {
        UltrasoundDevice control = bModeControl;
        // synchronized together with this check keeps a second caller from opening and programming
        // the probe twice.
        if (control.deviceOpened) {
            return true;
        }
        // Opens only when no connection exists, using this object's usbDevice, so usbDevice must
        // be set first, as initialize does. A connection left by an earlier failed attempt is
        // reused.
        if (control.usbConnection == null) {
            control.usbDevice = usbDevice;
            if (!control.openDevice()) {
                return false;
            }
        }
        // Copied after opening so the scan loop can reach the connection, interface and iso
        // endpoint directly.
        connection = control.usbConnection;
        usbInterface = control.usbInterface;
        inEndpoint = control.isoEndpoint;
        // Short-circuit order: the FPGA is programmed only after power-up succeeds. deviceOpened
        // stays false on either failure, so the next call tries again.
        if (!control.powerDevice(true) || !control.programFpga()) {
            return false;
        }
        // A zero probe-present byte stops the method before any probe table is built.
        if (control.generalInfo[27] == 0) {
            logMessage(10, "MicrUsDevice.initializeProbe: Probe not connected.");
            return false;
        }
        // One read feeds the control's probeCode and newProbeCode and this object's copy, so
        // freezeRun sees them equal until the B side reports another code.
        control.newProbeCode = control.probeCode = probeCode = control.readProbeInfo();
        control.logProbeDescription();
        control.deviceOpened = true;
        // Fresh arrays for eight focal zones and five TGC codes come first; the geometry, init
        // parameters and init values then run in that order.
        control.focusSet = new FocusEntry[8];
        control.tgcCodes = new int[5];
        control.deviceState = 0;
        control.setProbeGeometry();
        control.setInitParams();
        control.setInitValues();
        // Defaults the PW frequency to the first B frequency in kHz (5000000 Hz becomes 5000),
        // then sends the whole scan configuration so the probe starts with consistent M and PW
        // values.
        pwFrequency = getCommand41Values()[0];
        writeScanConfig();
        return true;
    }

    public boolean isProbeAttached() {
        // Needs both an open connection and a nonzero probe-present byte.
        return connection != null && bModeControl.generalInfo[27] != 0;
    }

    public int readProbeCode() {
        // Queries the probe on every call; the result is not stored in probeCode.
        return bModeControl.readProbeInfo();
    }

    /** 106: only zero-length packets arrive; 108: no probe code. */
    public void reportError(int code) {
        logMessage(5, "MicrUsDevice error " + code + ".");
    }

    public void clearError(int code) {
        logMessage(15, "MicrUsDevice error " + code + " cleared.");
    }

    public void logMessage(int level, String message) {
        // Logging goes through the B-side controller, so both halves share one log.
        bModeControl.logMessage(level, message);
    }

    public void logError(String tag, Exception e) {
        bModeControl.reportError(tag, e);
    }

    /**
     * Runs on the scan thread between packets: takes the line range and samples the B registers
     * hold, and sizes the B, M and PW buffers (the settings are in this object's fields, the scan
     * loop passes null).
     */
    public void applySettings(Object settings) {
        UltrasoundDevice control = bModeControl;
        firstLine = control.firstLine;
        // lastLine is inclusive: firstLine 16 with 64 lines gives 79.
        lastLine = control.firstLine + control.lineCount - 1;
        lineLength = control.depthSamples;
        nextLine = firstLine;
        // resize keeps an array whose length already matches, so a pass that changes nothing
        // reallocates nothing; for example, 128 lines of 512 samples need 65536 bytes.
        bModeBuffer = resize(bModeBuffer, control.lineCount * lineLength);
        mModeBuffer = resize(mModeBuffer, mModeLines * lineLength);
        pwBuffer = resize(pwBuffer, pwLines * PW_RECORD_SIZE);
        // Write positions and the PW averaging state restart, so the next frame begins at its
        // first row with nothing carried over from the old layout.
        mModeLine = 0;
        pwLine = 0;
        lineAccumulator = 0;
        spectrumCount = 0;
        Arrays.fill(spectrumSums, 0);
    }

    private static byte[] resize(byte[] buffer, int size) {
        // Returns a new zero-filled array on null or on any size change; old contents are not
        // copied.
        return buffer != null && buffer.length == size ? buffer : new byte[size];
    }

    public void setStreaming(boolean on) {
        scanning = on;
    }

    // ---- power loop (DispatchTask task 11)

    public void setPowerLevel(int level) {
        // Records bModeControl.powerValue after the write, rather than level itself.
        bModeControl.writePowerValue(level);
        powerLevel = bModeControl.powerValue;
    }

    public int getPowerLimit() {
        int[] codes = bModeControl.getPowerCodes();
        // The last entry of the B side's power codes; an empty array would throw.
        return codes[codes.length - 1];
    }

    // ---- M and PW controls

    /** Sends the scan configuration block and commits it. */
    public synchronized void writeScanConfig() {
        // The order matches the scanConfig layout, and each 16-bit value is split low byte first:
        // pwHighFrequency 8000 (0x1F40) becomes 64, then 31. The byte cast keeps only the low 8
        // bits, so values above 65535 lose their top bits.
        int[] fields = {mode, gateSize, gateStart & 0xff, gateStart >> 8, mLine & 0xff, mLine >> 8, pwLineIndex & 0xff,
                pwLineIndex >> 8, currentScale & 0xff, currentScale >> 8, pwFrequency & 0xff, pwFrequency >> 8,
                pwLowFrequency & 0xff, pwLowFrequency >> 8, pwHighFrequency & 0xff, pwHighFrequency >> 8, filter, velocity,
                scanSpeed};
        // fields must hold exactly 19 entries; one more would overrun scanConfig.
        for (int i = 0; i < fields.length; i++) {
            scanConfig[i] = (byte) fields[i];
        }
        // Vendor request 185 carries all 19 bytes as one block, and commitSettings follows it.
        // synchronized keeps two setters from interleaving their packing and sending.
        bModeControl.sendVendorRequest(185, UltrasoundDevice.packCommand(0, 1), 0, scanConfig.length, scanConfig, true);
        bModeControl.commitSettings();
    }

    /** The probe's line under a column of the image, which the scan loop mirrors under reverseLines. */
    private int probeLine(int column) {
        return reverseLines != 0 ? lastLine - firstLine - column : column;
    }

    public void setMLine(int column) {
        // Negative results are raised to 0; no upper bound is checked.
        mLine = Math.max(0, probeLine(column));
        writeScanConfig();
    }

    /** PW line (image column) and sample volume: start and size in mm along the line. */
    public void setPwGate(int column, int start, int size) {
        // Same mirroring and lower clamp as setMLine.
        pwLineIndex = Math.max(0, probeLine(column));
        gateStart = Math.max(0, start);
        gateSize = Math.max(1, size);
        writeScanConfig();
    }

    public int[] getSampleRates() {
        // Returns a copy, so callers cannot alter the rate table.
        return PW_LINE_RATES.clone();
    }

    /** PW line rate in lines per second (the Doppler PRF is 62 times this). */
    public int getSampleRate() {
        return currentScale;
    }

    /** Takes the nearest PW line rate and tells the probe. */
    public void setScale(int rate) {
        // currentScale takes the table entry at the index findNearestIndex returns, so it stays
        // one of the listed rates.
        int index = UltrasoundDevice.findNearestIndex(PW_LINE_RATES, rate);
        currentScale = PW_LINE_RATES[index];
        // Whole milliseconds per line: 75 gives 13, 150 gives 6, 200 gives 5. The max guards rates
        // above 1000.
        lineInterval = Math.max(1, 1000 / currentScale);
        writeScanConfig();
    }

    public int getScale() {
        return currentScale;
    }

    /** Spectrum bin of zero Doppler shift. */
    public int getBaseline() {
        // The fixed middle of the 256-bin spectrum, the same bin calculateScale treats as zero
        // shift.
        return 128;
    }

    /** Largest velocity the spectrum shows without aliasing, in cm/s (PRF * c / 4 f0). */
    public int getRange() {
        return rangeOf(currentScale);
    }

    private int rangeOf(int rate) {
        // The PRF is rate * 62 Hz, c is 154000 cm/s, and pwFrequency is in kHz, hence the * 1000.
        // Rate 100 at 5000 kHz: 6200 * 154000 / 20000000 = 47.7, which rounds to 48 cm/s. Returns
        // 0 while pwFrequency is unset, which avoids dividing by zero.
        return pwFrequency > 0 ? Math.round(rate * 62 * 154000F / (4F * pwFrequency * 1000F)) : 0;
    }

    /**
     * PW auto scale: the line rate at which the collected flow reaches three quarters of the
     * spectrum's half width. data holds count spectra of 256 bins (zero shift at bin 128); returns
     * 0 when nothing stands out of the noise.
     */
    public static int calculateScale(short[] data, int size, int count, int currentScale, int maxSampleRate) {
        // Uses only complete spectra: size 1000 with count 10 gives 3 lines.
        int lines = Math.min(count, size / 256);
        if (lines <= 0) {
            return 0;
        }
        // Per-bin maximum across all lines, so a brief flow peak counts as much as a steady one.
        int[] peak = new int[256];
        for (int line = 0; line < lines; line++) {
            for (int k = 0; k < 256; k++) {
                peak[k] = Math.max(peak[k], data[line * 256 + k]);
            }
        }
        int[] sorted = peak.clone();
        Arrays.sort(sorted);
        // The median of the peaks stands for the noise floor, and the largest peak for the signal.
        int noise = sorted[128];
        int top = sorted[255];
        // A top less than 32 above the floor is treated as noise.
        if (top - noise < 32) {
            return 0;
        }
        int reach = 0;
        // reach is the farthest bin from 128, on either side, whose peak is at least halfway from
        // the floor to the top.
        for (int k = 0; k < 256; k++) {
            if (peak[k] >= noise + (top - noise) / 2) {
                reach = Math.max(reach, Math.abs(k - 128));
            }
        }
        // Scales the rate so reach becomes 96 bins, three quarters of 128: at rate 100, reach 48
        // gives 50 and reach 120 gives 125. The result is clamped to 1..maxSampleRate but not
        // snapped to PW_LINE_RATES; setScale does that.
        return Math.min(maxSampleRate, Math.max(1, Math.round(currentScale * reach / 96F)));
    }

    /** PW sweep: the time the PW image spans, in seconds. */
    public int[] getCommand37Values() {
        // Getters of this kind return a new array on each call, so callers may modify it.
        return new int[]{1, 2, 3, 4, 6, 8};
    }

    public int getCommand37Value() {
        return sweepSeconds;
    }

    public void setCommand37Value(int seconds) {
        // Stored only: sweepSeconds is not part of the scan configuration block, so nothing is
        // sent.
        sweepSeconds = seconds;
    }

    /** PW maximum speed (cm/s): the velocity range of each line rate; setting one sets that rate. */
    public int[] getCommand38Values() {
        // Ranges come in PW_LINE_RATES order, so an index into this array picks the matching rate.
        // At 5000 kHz they are 36, 48, 60, 72 and 95 cm/s.
        int[] ranges = new int[PW_LINE_RATES.length];
        for (int i = 0; i < ranges.length; i++) {
            ranges[i] = rangeOf(PW_LINE_RATES[i]);
        }
        return ranges;
    }

    public int getCommand38Value() {
        return getRange();
    }

    public void setCommand38Value(int range) {
        // Picks an index in the range list and sets the rate at that index; at 5000 kHz, a range
        // of 72 selects rate 150.
        setScale(PW_LINE_RATES[UltrasoundDevice.findNearestIndex(getCommand38Values(), range)]);
    }

    public int[] getCommand39Values() {
        return new int[]{1, 2, 3, 4};
    }

    public int getCommand39Value() {
        return filter;
    }

    public void setCommand39Value(int value) {
        // Not checked against getCommand39Values; the value goes out as byte 16, cut to 8 bits.
        filter = value;
        writeScanConfig();
    }

    public int[] getCommand40Values() {
        return new int[]{1, 2, 3, 4};
    }

    public int getCommand40Value() {
        return velocity;
    }

    public void setCommand40Value(int value) {
        velocity = value;
        writeScanConfig();
    }

    /** PW transmit frequencies in kHz: the probe's B frequencies. */
    public int[] getCommand41Values() {
        int[] hertz = bModeControl.getFrequencyValues();
        int[] kilohertz = new int[hertz.length];
        for (int i = 0; i < hertz.length; i++) {
            // Integer division truncates: 3500500 Hz becomes 3500 kHz.
            kilohertz[i] = hertz[i] / 1000;
        }
        return kilohertz;
    }

    public int getCommand41Value() {
        return pwFrequency;
    }

    public void setCommand41Value(int kilohertz) {
        // Not checked against getCommand41Values. The value also changes getRange, because rangeOf
        // divides by it.
        pwFrequency = kilohertz;
        writeScanConfig();
    }

    /** Wall filter cut-offs in Hz. */
    public int[] getPwLowFrequencies() {
        return new int[]{50, 100, 200, 400};
    }

    public int getPwLowFrequency() {
        return pwLowFrequency;
    }

    public void setPwLowFrequency(int hertz) {
        // Sent as bytes 12-13; not checked against getPwLowFrequencies.
        pwLowFrequency = hertz;
        writeScanConfig();
    }

    public int[] getPwHighFrequencies() {
        return new int[]{1000, 2000, 4000, 8000};
    }

    public int getPwHighFrequency() {
        return pwHighFrequency;
    }

    public void setPwHighFrequency(int hertz) {
        pwHighFrequency = hertz;
        writeScanConfig();
    }

    public int[] getScanSpeeds() {
        return new int[]{1, 2, 3, 4};
    }

    public int getScanSpeed() {
        return scanSpeed;
    }

    public void setScanSpeed(int speed) {
        scanSpeed = speed;
        writeScanConfig();
    }

    // ---- ProbeDevice

    /**
     * Opens and programs the probe, creates the audio track, starts the scan and power threads,
     * reports init done (100) and runs.
     */
    @Override
    public void initialize(UsbDevice device) {
        // A null argument keeps the usbDevice set earlier, so initialize can be repeated on the
        // same device.
        if (device != null) {
            usbDevice = device;
        }
        logMessage(15, "INITIALIZE DEVICE: begin");
        try {
            // Without a device, opened stays false, but buffers, audio and threads are still set
            // up; only streaming and unfreezing are skipped.
            boolean opened = usbDevice != null && initializeProbe();
            deviceId = usbDevice != null ? usbDevice.getDeviceId() : -1;
            // Buffers are sized before the scan thread starts, so that thread does not find them
            // null.
            applySettings(null);
            if (audioTrack == null) {
                // At least the platform minimum and four times audioBuffer: 928 * 4 = 3712 bytes.
                int bufferSize = Math.max(AudioTrack.getMinBufferSize(audioSampleRate, AudioFormat.CHANNEL_OUT_STEREO,
                        AudioFormat.ENCODING_PCM_16BIT), audioBuffer.length * 4);
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, audioSampleRate, AudioFormat.CHANNEL_OUT_STEREO,
                        AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
                audioTrack.play();
            }
            // Each thread starts only while its field is null, so calling initialize again does
            // not start a second loop.
            if (scanningThread == null) {
                scanningActive = true;
                scanningThread = new Thread(new DispatchTask(4, this), "MicrUs scanning thread");
                scanningThread.start();
            }
            if (powerThread == null) {
                powerThreadActive = true;
                powerThread = new Thread(new DispatchTask(11, this), "MicrUs power thread");
                powerThread.start();
            }
            // The listener must be the MainActivity; any other DeviceListener throws
            // ClassCastException, which the catch below logs.
            if (probeCode > 0 && listener != null) {
                ((MainActivity) listener).onInitProgress(100);
            }
            // Streaming and unfreezing happen only after a successful open, and in that order.
            if (opened) {
                setStreaming(true);
                freezeRun(false);
            }
        } catch (Exception e) {
            // Exceptions are logged rather than thrown, and the end marker still follows.
            logError("MicrUsDevice.initialize", e);
        }
        logMessage(15, "INITIALIZE DEVICE: end");
    }

    /** Stops the threads, releases the audio track, powers the probe off and closes it. */
    @Override
    public void releaseDevice() {
        // Flags are cleared before the interrupt, so a loop woken from a wait sees it should stop.
        // The threads are not joined, so they may still be finishing while the probe is released.
        scanningActive = false;
        powerThreadActive = false;
        setStreaming(false);
        for (Thread thread : new Thread[]{scanningThread, powerThread}) {
            if (thread != null) {
                thread.interrupt();
            }
        }
        try {
            if (audioTrack != null) {
                audioTrack.stop();
                audioTrack.release();
            }
        } catch (Exception e) {
            logError("MicrUsDevice.releaseDevice", e);
        }
        // Cleared even when stop or release threw, so the next initialize builds a new track.
        audioTrack = null;
        bModeControl.release(true);
        // Set to null after bModeControl.release, so isProbeAttached reports no probe.
        connection = null;
        deviceId = -1;
    }

    /** A probe changed while frozen was reprogrammed by the B side: its scan configuration follows. */
    @Override
    public void freezeRun(boolean freeze) {
        bModeControl.freezeRun(freeze);
        // Copies the B side's resulting freeze state and power value instead of assuming the
        // request took effect.
        frozen = bModeControl.frozen;
        powerLevel = bModeControl.powerValue;
        // A differing code means the B side switched probe; the scan configuration is resent and
        // settingsChanged is raised.
        if (probeCode != bModeControl.probeCode) {
            probeCode = bModeControl.probeCode;
            writeScanConfig();
            settingsChanged = true;
        }
    }

    /** 1 B, 2 B+M, 4 B+PW. */
    @Override
    public void setMode(int mode) {
        // Not checked against supportsMode; the value goes out as byte 0 of the scan
        // configuration.
        this.mode = mode;
        writeScanConfig();
        settingsChanged = true;
    }

    @Override
    public int getMode() {
        return mode;
    }

    @Override
    public boolean supportsMode(int mode) {
        return mode == MODE_B || mode == MODE_BM || mode == MODE_BPW;
    }

    @Override
    public void setListener(DeviceListener listener) {
        this.listener = listener;
        bModeControl.setListener(listener);
    }

    @Override
    public int getProbeCode(boolean refresh) {
        return refresh ? readProbeCode() : probeCode;
    }

    /** 102: the scan loop stores B lines in reverse order (fixed scan direction). */
    @Override
    public void setRegion(int first, int second) {
        // Only key 102 is handled, and only on a change. When the new value is nonzero, the stored
        // M and PW lines are mirrored before the block is resent.
        if (first == 102 && second != reverseLines) {
            reverseLines = second;
            mLine = probeLine(mLine);
            pwLineIndex = probeLine(pwLineIndex);
            writeScanConfig();
        }
    }

    @Override
    public void setPower(int power) {
        // The B side turns the request into a power code, which becomes the volatile target of the
        // power loop.
        bModeControl.setPower(power);
        targetPowerLevel = bModeControl.powerCode;
    }

    @Override
    public void setDepth(int value) {
        bModeControl.setDepth(value);
        // Depth, line density and view area can change the line range and samples per line that
        // applySettings copies, hence the settingsChanged flag.
        settingsChanged = true;
    }

    @Override
    public void setLinesDensity(int value) {
        bModeControl.setLinesDensity(value);
        settingsChanged = true;
    }

    @Override
    public void setViewArea(int value) {
        bModeControl.setViewArea(value);
        settingsChanged = true;
    }

    @Override
    public int getSamplesPerLine() {
        // From here to the end, each override forwards to bModeControl unchanged.
        return bModeControl.getSamplesPerLine();
    }

    @Override
    public String getProbeName(int code) {
        return bModeControl.getProbeName(code);
    }

    @Override
    public int getLinesDensity() {
        return bModeControl.getLinesDensity();
    }

    @Override
    public int[] getDynamicRangeValues() {
        return bModeControl.getDynamicRangeValues();
    }

    @Override
    public double getScanAngle() {
        return bModeControl.getScanAngle();
    }

    @Override
    public int getElementCount() {
        return bModeControl.getElementCount();
    }

    @Override
    public int getProductId() {
        return bModeControl.getProductId();
    }

    @Override
    public int getNumBeams() {
        return bModeControl.getNumBeams();
    }

    @Override
    public int getChannelCount() {
        return bModeControl.getChannelCount();
    }

    @Override
    public int getFrameHeaderSize() {
        return bModeControl.getFrameHeaderSize();
    }

    @Override
    public double getPitch() {
        return bModeControl.getPitch();
    }

    @Override
    public double getDepthExact() {
        return bModeControl.getDepthExact();
    }

    @Override
    public int getVendorId() {
        return bModeControl.getVendorId();
    }

    @Override
    public int getFocus() {
        return bModeControl.getFocus();
    }

    @Override
    public float getDepthMargin(float depth) {
        return bModeControl.getDepthMargin(depth);
    }

    @Override
    public UsbDevice getDevice() {
        // Returns this object's device, which initializeProbe passes to bModeControl only when it
        // opens a connection.
        return usbDevice;
    }

    @Override
    public int getCalibrationValue(int index) {
        return bModeControl.getCalibrationValue(index);
    }

    @Override
    public void clearDataList() {
        bModeControl.clearDataList();
    }

    @Override
    public ArrayList getDataList() {
        return bModeControl.getDataList();
    }

    @Override
    public String getProbeSerialNumber() {
        return bModeControl.getProbeSerialNumber();
    }

    @Override
    public int getDepth() {
        return bModeControl.getDepth();
    }

    @Override
    public String getProductName() {
        return bModeControl.getProductName();
    }

    @Override
    public int[] getFrequencyValues() {
        return bModeControl.getFrequencyValues();
    }

    @Override
    public int[] getGainValues() {
        return bModeControl.getGainValues();
    }

    @Override
    public int[] getLinesDensityValues() {
        return bModeControl.getLinesDensityValues();
    }

    @Override
    public int getFrequency() {
        return bModeControl.getFrequency();
    }

    @Override
    public int[] getDepthValues() {
        return bModeControl.getDepthValues();
    }

    @Override
    public int[] getTgcValues() {
        return bModeControl.getTgcValues();
    }

    @Override
    public int[] getPowerValues() {
        return bModeControl.getPowerValues();
    }

    @Override
    public int[] getViewAreaValues() {
        return bModeControl.getViewAreaValues();
    }

    @Override
    public int[] getTgcArray() {
        return bModeControl.getTgcArray();
    }

    @Override
    public int[] getFocusValues() {
        return bModeControl.getFocusValues();
    }

    @Override
    public int getViewArea() {
        return bModeControl.getViewArea();
    }

    @Override
    public int getGain() {
        return bModeControl.getGain();
    }

    @Override
    public int getProbeType() {
        return bModeControl.getProbeType();
    }

    @Override
    public int getDynamicRange() {
        return bModeControl.getDynamicRange();
    }

    @Override
    public int getPower() {
        return bModeControl.getPower();
    }

    @Override
    public void setTgc(int[] values) {
        // The B-only setters below do not raise settingsChanged, unlike setDepth, setLinesDensity
        // and setViewArea.
        bModeControl.setTgc(values);
    }

    @Override
    public void setFilter(int filterType) {
        bModeControl.setFilter(filterType);
    }

    @Override
    public void setGain(int value) {
        bModeControl.setGain(value);
    }

    @Override
    public void setDynamicRange(int value) {
        bModeControl.setDynamicRange(value);
    }

    @Override
    public void setFocus(int focus) {
        bModeControl.setFocus(focus);
    }

    @Override
    public void setFrequency(int frequency) {
        bModeControl.setFrequency(frequency);
    }
}
