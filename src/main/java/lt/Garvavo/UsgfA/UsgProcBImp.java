/*
 * Processes B-mode ultrasound frames through a native library loaded at class initialization, and
 * derives display and acquisition settings from them. Incoming frames go through smoothFrame for
 * averaging over time and through processFrameData for rejection and speckle filtering, and the
 * result is handed to the renderer held in beamData. That renderer also receives the scan geometry
 * from setBeamGeometry, and getBeamX and getBeamY read its beam end points back, rotated.
 * initFilterTables must fill the per-level speckle tables before setLevel copies one level into
 * the filter settings that processFrameData passes on. optimizeBMode estimates new gain, dynamic
 * range and TGC points from a frame and keeps them in fields between calls, while
 * applyGammaContrast rebuilds the color lookup tables from the reference maps. Many methods catch
 * their exceptions and report them through logError to the activity's UI thread.
 */
package lt.Garvavo.UsgfA;

import android.graphics.PointF;
import android.graphics.Rect;

import app.ui.ErrorLogRunnable;
import app.ui.LogOrCallbackTask;
import app.ui.ModeChangeTask;

import app.render.ActivityHost;
import app.render.UsgGlRenderer;
import app.render.UsgProcessorB;

import java.lang.reflect.Array;
import java.util.Arrays;

import lt.Garvavo.EchoWaveA.MainActivity;

/**
 * One instance keeps all frame buffers, filter settings, color maps and optimisation state in
 * public fields, so callers change behaviour by writing fields or calling setters and then pass
 * frames in.
 */
public class UsgProcBImp implements UsgProcessorB {
    // frame buffers
    public byte[] lastFrame = null;
    /**
     * Working copy of the latest frame in processFrameData: rejection and the speckle result are
     * written into it, and it is what the renderer receives. It is reallocated whenever the input
     * length changes. lastFrame above is smoothFrame's own copy of its input.
     */
    public byte[] currentFrame = null;
    /**
     * Accumulation buffer handed to Avg2 by smoothFrame; it is zeroed whenever frameIndex is 0,
     * and its contents are copied back into the caller's frame.
     */
    public byte[] averagedFrame = null;
    // masks for speckle reduction
    public byte[] maskA = null;
    /**
     * Receives the SpeckleFilter output, which is then copied into currentFrame; maskA above is
     * filled with 1 and passed as the second argument. Both are allocated together with
     * currentFrame, so their lengths match it.
     */
    public byte[] maskB = null;

    // frame counters for averaging
    public int frameCount = 1;
    /**
     * Frames seen since the last reset, capped at frameCount; 0 means averagedFrame is cleared
     * before the next Avg2 call. A frameCount of 1 or less turns averaging off.
     */
    public int frameIndex = 0;

    // processing settings
    public int level = 0;
    /**
     * Nonzero keeps the sign of the rotation angle in getBeamX and getBeamY; zero negates it.
     */
    public int invertFlag = 0;
    /**
     * Last value stored by setKernelType, always within 0..7 once that setter has run.
     */
    public int kernelType = 0;
    /**
     * Passed to Rejection2 as its minDiff argument; zero or a negative value skips rejection.
     */
    public int rejectThreshold = 5;
    /**
     * lineCount times sampleCount must equal the frame length, or processFrameData skips the
     * speckle filter; the defaults give 192 * 884 = 169728 bytes. setBeamGeometry overwrites both.
     */
    public int lineCount = 192;
    public int sampleCount = 884;
    /**
     * Float work area for SpeckleFilter, resized in processFrameData to the size computed there,
     * so these initial 10 entries are replaced on the first filtered frame.
     */
    public float[] speckleBuffer = new float[10];
    /**
     * Filter settings that setLevel copies from the per-level tables and processFrameData passes
     * to SpeckleFilter in declaration order; filterMode and filterWindow also decide the work
     * buffer size.
     */
    public int filterSize = 20;
    public double filterAlpha = 0.3;
    public double filterBeta = 4.0;
    public double filterGamma = 0.5;
    public int filterMode = 2;
    public int filterWindow = 4;
    public int filterIterations = 6;

    /**
     * gain, offsetX and offsetY are only read back by getScaleSetting, getOffsetSetting and
     * getRangeSetting respectively.
     */
    public float gain = 1.0F;
    public float offsetX = 0.0F;
    public float offsetY = 0.0F;

    public UsgGlRenderer beamData = null;  // reference to beam scan geometry
    /**
     * Cast to MainActivity wherever it is used; while it is null, errors, log lines and mode
     * changes are dropped silently.
     */
    public ActivityHost activity = null;  // reference to main activity
    /**
     * getViewRect returns this instance itself, so a caller that changes the returned Rect changes
     * this field.
     */
    public Rect imageRect = new Rect(0, 0, 0, 0);
    /**
     * 25 weights written by setKernelType; the constructor starts them as a uniform average.
     */
    public float[] kernelCoeffs = new float[25];

    // speckle filter parameters per level
    public int[] kernelWidths = new int[8];
    /**
     * The per-level tables are indexed by level minus one, filled by initFilterTables and read by
     * setLevel; they hold zeros until initFilterTables has run.
     */
    public double[] kernelScales = new double[8];
    public double[] kernelGains = new double[8];
    public double[] kernelOffsets = new double[8];
    public int[] kernelFlags = new int[8];
    public int[] kernelSizes = new int[8];
    public int[] kernelPasses = new int[8];

    /**
     * Passed to SpeckleFilterCreate at the start of every processFrameData call.
     */
    public int speckleState = 0;

    // color maps after gamma, contrast, brightness and negative
    public byte[] gammaLutA = new byte[256];
    public byte[] gammaLutB = new byte[256];
    public byte[] gammaLutC = new byte[256];
    /**
     * Each float table holds the matching byte table's entries divided by 255, so entry value 255
     * becomes 1.0.
     */
    public float[] gammaFloatA = new float[256];
    public float[] gammaFloatB = new float[256];
    public float[] gammaFloatC = new float[256];

    /**
     * gammaPercent, contrast, brightness and negative take effect only when applyGammaContrast
     * runs; a gammaPercent of 0 is treated as an exponent of 1.
     */
    public int gammaPercent = 100;
    public int contrast = 0;
    public int brightness = 0;
    public int negative = 0;
    /**
     * Intermediate curve built by applyGammaContrast, reallocated to the reference map length when
     * that differs.
     */
    public int[] toneCurve = new int[256];

    /**
     * Stays true until the first frame that passes through the speckle stage, which flushes the
     * native log exactly once.
     */
    public boolean nativeLogPending = true;

    /**
     * TGC points that optimizeBMode reads and replaces; while null, optimizeBMode returns -1
     * without changing anything.
     */
    public int[] tgcLevels = null;
    /**
     * currentGain and currentDynamicRange feed the next optimisation and are overwritten from its
     * result; a dynamic range outside the listed values, including the initial 0, is handled like
     * 102.
     */
    public int currentGain = 0;
    public int currentDynamicRange = 0;
    // The probe frequency and depth the last optimisation ran for.
    public int frequency = 0;
    public int depth = 0;

    // pairs of mode code and target brightness level
    public final int[] modeTargetLevels = new int[]{53, 50, 61, 50, 54, 50, 49, 50, 8, 50, 60, 50, 50, 50, 52, 50, 51,
            50, 57, 50, 67, 50, 68, 50, -1, 50};
    /**
     * Single result object reused by every optimizeBMode call; its fields are valid after
     * optimizeGainAndTgc returns.
     */
    public BModeResult optimizeResult = new BModeResult();

    // reference color maps
    public byte[] refMapA;
    /**
     * Reference maps that applyGammaContrast reads; they stay identity maps until
     * setReferenceColorMap replaces them.
     */
    public byte[] refMapB;
    public byte[] refMapC;

    static {
        // The native methods below work only after this load succeeds; if it fails, class
        // initialization throws UnsatisfiedLinkError.
        System.loadLibrary("UsgProcImpLib");
    }

    // ==================== Native Method Declarations ====================

    public native void Rejection2(byte[] frameData, int pixelCount, int minDiff);

    /**
     * smoothFrame calls this with lastFrame, averagedFrame, the frame size and a frame count that
     * rises from 1 up to frameCount.
     */
    public native void Avg2(byte[] frameData, byte[] tmpAvg, int pixelCount, int frameCount);

    /**
     * processFrameData calls this with speckleState on every frame, including when level is 0.
     */
    public native void SpeckleFilterCreate(int windowSize);

    /**
     * processFrameData passes currentFrame, maskA, maskB as output, speckleBuffer, sampleCount
     * twice (width and stride), lineCount, then the seven filter settings in field order.
     */
    public native void SpeckleFilter(byte[] frameData, byte[] hPass, byte[] interMap, float[] workBuffer,
            int width, int stride, int height,
            int windowSize, double lambda, double sigma,
            double t, int iterations, int bilinearInt, int kMax);

    public native int SpeckleFilterIsSupported(int mode);

    public native void SpeckleFilterDestroy();

    /**
     * The get and clear pair is used by flushNativeLog, which clears only after reading a string
     * longer than one character.
     */
    public native String UsgProcImpLibLogStringGet();

    public native void UsgProcImpLibLogStringClear();

    /**
     * Starts with identity reference maps, so until setReferenceColorMap or applyGammaContrast
     * runs, byte LUT entry i is i and float entry i is i / 255.
     */
    public UsgProcBImp(UsgGlRenderer beamData) {
        try {
            this.beamData = beamData;
            refMapA = new byte[256];
            refMapB = new byte[256];
            refMapC = new byte[256];
            // start with linear maps
            for (int i = 0; i < 256; i++) {
                byte value = (byte) (i & 0xff);
                float scaled = i / 255.0F;
                refMapA[i] = value;
                refMapB[i] = value;
                refMapC[i] = value;
                gammaFloatA[i] = scaled;
                gammaFloatB[i] = scaled;
                gammaFloatC[i] = scaled;
            }
            // Arrays.copyOf allocates new arrays, so the LUTs do not alias the reference maps they
            // start from.
            gammaLutA = Arrays.copyOf(refMapA, 256);
            gammaLutB = Arrays.copyOf(refMapB, 256);
            gammaLutC = Arrays.copyOf(refMapC, 256);
            float[] coeffs = kernelCoeffs;
            // kernelCoeffs has 25 entries, so each becomes 1/25 = 0.04, a plain 5x5 average.
            Arrays.fill(coeffs, coeffs.length > 0 ? 1.0F / coeffs.length : 0.0F);
        } catch (Exception e) {
            logError("UsgProcBImp constructor.", e);
        }
    }

    /**
     * Estimates new gain, dynamic range and TGC curve from the frame.
     * Returns -1 when no TGC curve is set.
     */
    public final int optimizeBMode(byte[] frame, int height, int width, int depth, int sampleRate, int mode,
            int optimizeMode) {
        // Stays -1 unless optimizeGainAndTgc returns normally; an exception inside it leaves gain,
        // range and TGC unchanged.
        int status = -1;
        // frequency and depth are recorded before the null check, so they hold the last request
        // even when -1 is returned.
        this.frequency = sampleRate;
        this.depth = depth;
        try {
            int[] levels = tgcLevels;
            if (levels == null) {
                return -1;
            }
            // The optimiser works on a copy, so tgcLevels is replaced only after a successful run;
            // height and width swap places in this call to match the callee's parameter order.
            int[] work = Arrays.copyOf(levels, levels.length);
            optimizeGainAndTgc(frame, width, height, currentGain, currentDynamicRange, work, work.length, depth,
                    sampleRate, mode, optimizeMode, this.optimizeResult);
            status = 0;
            BModeResult result = this.optimizeResult;
            // Copy the outputs into the fields that the next optimizeBMode call uses as its
            // starting point.
            currentGain = result.gain;
            currentDynamicRange = result.dynamicRange;
            tgcLevels = Arrays.copyOf(work, work.length);
        } catch (Exception e) {
            logError("UsgProcBImp.BModeOptimizeMicrUs", e);
        }
        return status;
    }

    /**
     * optimizeMode 2 corrects the TGC from brightness per column, 3 sets gain and dynamic range
     * from the histogram peak, 1 resets to a linear ramp with gain 80 and range 102; other values
     * keep gain and range and only round tgc. tgc is rewritten in place, result receives gain and
     * range. frame needs at least width * height bytes, and tgcCount may not exceed 200, the size
     * of newTgc.
     */
    public final void optimizeGainAndTgc(byte[] frame, int width, int height, int inputGain, int inputRange,
            int[] tgc, int tgcCount, int depth, int sampleRate, int mode, int optimizeMode, BModeResult result) {
        int lastTgcIndex = tgcCount - 1;
        int pixelCount = width * height;
        short[] pixels = new short[pixelCount];
        double[] tgcSamples = new double[32];
        double[] correctedCurve = new double[32];
        double[] curveDelta = new double[32];
        // One 256-entry curve per range offset: compression maps a level into the compressed scale
        // and expansion maps it back.
        int[][] compressionCurves = (int[][]) Array.newInstance(int.class, 12, 256);
        int[][] expansionCurves = (int[][]) Array.newInstance(int.class, 12, 256);
        // compression offsets and the dynamic range values they belong to
        int[] rangeOffsets = {0, 60, 120, 180, 240, 300, 360, 420, 480, 540, 600, 660};
        int[] rangeValues = {102, 96, 90, 84, 78, 72, 66, 60, 54, 48, 42, 36};
        int tgcPoints = lastTgcIndex + 1;
        // Columns per TGC interval: with 9 TGC points, 32 / 8 = 4.0.
        double tgcStep = 32.0 / (tgcPoints - 1.0);
        double[][] blockMeans = (double[][]) Array.newInstance(double.class, 32, 16);
        double[] columnLevels = new double[32];
        int[] validColumns = new int[32];
        int[] columnCenters = new int[32];
        double[] sortedColumn = new double[16];
        double[] rowWeights = new double[16];
        int[] histogramCounts = new int[256];
        double[] histogram = new double[256];
        int[] newTgc = new int[200];
        // sampleRate divided by 1e6, e.g. 40000000 gives 40.0; only the mode 1 ramp uses it.
        double sampleRateMhz = sampleRate / 1E06;
        int[] mappedPeaks = new int[12];
        // The loop below centres each byte around zero as a signed value, and the pixel loop
        // further down adds 128 back, so pixels end up holding the unsigned frame values: 200
        // becomes 72, then 200 again.
        byte[] shifted = Arrays.copyOf(frame, frame.length);
        for (int k = 0; k < pixelCount; k++) {
            int value = -128;
            int centered = (shifted[k] & 0xff) - 128;
            if (centered >= -128) {
                value = centered;
            }
            if (value > 127) {
                value = 127;
            }
            shifted[k] = (byte) value;
        }

        // target brightness for the mode, the last entry is the fallback
        int targetLevel;
        // Only even positions are compared, so a level value is never taken for a mode code; with
        // no match the last entry, paired with -1, is used, and a level of zero or below becomes
        // 80.
        int pos = 0;
        while (true) {
            int[] targets = this.modeTargetLevels;
            if (pos >= targets.length) {
                targetLevel = targets[targets.length - 1];
                break;
            }
            if (targets[pos] == mode) {
                targetLevel = targets[pos + 1];
                break;
            }
            pos += 2;
        }
        if (targetLevel <= 0) {
            targetLevel = 80;
        }
        // Highest value the corrected TGC curve is aimed at, with 20 as its floor; the mode 1 ramp
        // slope is also capped by it.
        double tgcRange = 80;
        // Sum of the counts in the centroid band of mode 3.
        double histogramTotal = 0.0;

        double rangeOffset;
        int rangeIndex;
        // Same pairing as rangeOffsets and rangeValues; any unlisted range, such as 102 or 0, gets
        // offset 0 and index 0.
        switch (inputRange) {
            case 96:
                rangeOffset = 60.0;
                rangeIndex = 1;
                break;
            case 90:
                rangeOffset = 120.0;
                rangeIndex = 2;
                break;
            case 84:
                rangeOffset = 180.0;
                rangeIndex = 3;
                break;
            case 78:
                rangeOffset = 240.0;
                rangeIndex = 4;
                break;
            case 72:
                rangeOffset = 300.0;
                rangeIndex = 5;
                break;
            case 66:
                rangeOffset = 360.0;
                rangeIndex = 6;
                break;
            case 60:
                rangeOffset = 420.0;
                rangeIndex = 7;
                break;
            case 54:
                rangeOffset = 480.0;
                rangeIndex = 8;
                break;
            case 48:
                rangeOffset = 540.0;
                rangeIndex = 9;
                break;
            case 42:
                rangeOffset = 600.0;
                rangeIndex = 10;
                break;
            case 36:
                rangeOffset = 660.0;
                rangeIndex = 11;
                break;
            default:
                rangeOffset = 0.0;
                rangeIndex = 0;
                break;
        }
        // Gain units per brightness level, scaled by (1023 - offset) / 1023: about 1.185 at offset
        // 0 and about 0.42 at offset 660 (range 36).
        double dbPerLevel = (1023.0 - rangeOffset) * (Math.log10(Math.pow(2.0, 17.0)) * 20.0) / 1023.0 / 255.0
                / (175 * 21.7826 / 90.0 * 0.72) * 90.0;
        for (int k = 0; k < pixelCount; k++) {
            pixels[k] = (short) (shifted[k] + 128);
        }

        // the image is split into 32 columns and 16 rows of blocks
        int rows = height + 1;
        // Blocks start 16 rows down when the image is tall enough. Example height 884: rows 885,
        // blockHeight (885 - 32) / 16 = 53, so the 16 blocks cover rows 16 to 863. Below 48 rows
        // the whole height is split into 16 from the top.
        int blockHeight = (rows - 32) / 16;
        int blockTop;
        if (blockHeight < 1) {
            blockHeight = rows / 16;
            blockTop = 0;
        } else {
            blockTop = 16;
        }
        // Odd block width centred on each column centre: width 192 gives (6 - 1) / 2 = 2, so
        // blocks are 5 pixels wide, with centres 3, 9, ..., 189.
        int halfBlockWidth = (width / 32 - 1) / 2;
        int blockWidth = halfBlockWidth * 2 + 1;
        double columnSpacing = width * 1.0 / 32.0;
        for (int c = 0; c < 32; c++) {
            columnCenters[c] = (int) (c * columnSpacing + columnSpacing / 2.0 + 0.5);
        }
        // Keep the first and last blocks inside the image; with width 192 the last centre may not
        // exceed 192 - 2 - 1 = 189.
        if (columnCenters[0] < halfBlockWidth) {
            columnCenters[0] = halfBlockWidth;
        }
        int lastCenter = width - halfBlockWidth - 1;
        if (columnCenters[31] > lastCenter) {
            columnCenters[31] = lastCenter;
        }
        // Compression curve r maps v to v * (1023 - offset) / 1023 + offset / 4, capped at 255,
        // with 0 fixed to 0. Offset 60: v = 100 gives 94.13 + 15 + 0.5, so 109.
        for (int r = 0; r < 12; r++) {
            double offset = rangeOffsets[r];
            double scale = (1023.0 - offset) / 1023.0;
            double shift = offset / 4.0;
            for (int v = 1; v < 256; v++) {
                int mapped = (int) (v * scale + shift + 0.5);
                if (mapped > 255) {
                    mapped = 255;
                }
                compressionCurves[r][v] = mapped;
            }
            compressionCurves[r][0] = 0;
        }
        // Expansion reverses that mapping: offset 60 and v = 109 give (436 - 60) * 1023 / 963 / 4
        // + 0.5, so 100 again.
        for (int r = 0; r < 12; r++) {
            double scale = 1023.0 / (1023.0 - rangeOffsets[r]) / 4.0;
            for (int v = 0; v < 256; v++) {
                int mapped = (int) ((v * 4 - rangeOffsets[r]) * scale + 0.5);
                if (mapped > 255) {
                    mapped = 255;
                }
                expansionCurves[r][v] = mapped;
            }
        }

        // Mode 2: measure brightness per column and shift the TGC so that darker columns get more
        // gain, within fixed bounds.
        if (optimizeMode == 2) {
            // resample the TGC curve to the 32 columns
            for (int c = 0; c < 32; c++) {
                double x = c + 0.5;
                // Linear interpolation of the TGC at column centres: with step 4, column 5 sits at
                // 5.5, in segment 1, so the value is tgc[1] + 1.5 * (tgc[2] - tgc[1]) / 4.
                int seg = (int) (x / tgcStep);
                double start = tgc[seg];
                tgcSamples[c] = (x - seg * tgcStep) * (tgc[seg + 1] - start) / tgcStep + start;
            }
            for (int col = 0; col < 32; col++) {
                int left = columnCenters[col] - halfBlockWidth;
                for (int row = 0; row < 16; row++) {
                    int top = blockHeight * row + blockTop;
                    double sum = 0.0;
                    int count = 0;
                    // Only pixels strictly between 20 and 250 count; a block with none of them
                    // gets a mean of 0.
                    for (int x = left; x < left + blockWidth; x++) {
                        for (int y = top; y < top + blockHeight; y++) {
                            short value = pixels[y * width + x];
                            if (value > 20 && value < 250) {
                                sum += (double) value;
                                count++;
                            }
                        }
                    }
                    if (count > 0) {
                        sum /= (double) count;
                    }
                    blockMeans[col][row] = sum;
                }
            }
            for (int row = 0; row < 16; row++) {
                double sum = 0.0;
                for (int col = 0; col < 32; col++) {
                    sum += blockMeans[col][row];
                }
                rowWeights[row] = sum;
            }
            double weightSum = 0.0;
            for (int row = 0; row < 16; row++) {
                weightSum += rowWeights[row];
            }
            if (weightSum > 0.0) {
                for (int row = 0; row < 16; row++) {
                    rowWeights[row] /= weightSum;
                }
            }
            for (int col = 0; col < 32; col++) {
                double sum = 0.0;
                for (int row = 0; row < 16; row++) {
                    sum += blockMeans[col][row] * rowWeights[row];
                }
                columnLevels[col] = sum;
            }
            // column level is the median of its blocks
            for (int col = 0; col < 32; col++) {
                for (int row = 0; row < 16; row++) {
                    sortedColumn[row] = blockMeans[col][row];
                }
                // Selection sort into ascending order; the median of 16 blocks is the average of
                // the 8th and 9th values.
                for (int row = 0; row < 16; row++) {
                    double min = 255.0;
                    int scan = row;
                    int minIndex = scan;
                    for (; scan < 16; scan++) {
                        double value = sortedColumn[scan];
                        if (min > value) {
                            minIndex = scan;
                            min = value;
                        }
                    }
                    double swap = sortedColumn[row];
                    sortedColumn[row] = sortedColumn[minIndex];
                    sortedColumn[minIndex] = swap;
                }
                columnLevels[col] = (sortedColumn[7] + sortedColumn[8]) / 2.0;
            }
            // A column is usable when its median, truncated, lies strictly between 20 and 250;
            // validity is judged before smoothing, so smoothing does not change it.
            for (int col = 0; col < 32; col++) {
                int value = (int) columnLevels[col];
                validColumns[col] = value > 20 && value < 250 ? 1 : 0;
            }
            // 3-wide smoothing; its linear edge extrapolation can go negative, hence the clamp to
            // 0 after it.
            movingAverage(32, 3, 0, columnLevels);
            for (int col = 0; col < 32; col++) {
                if (columnLevels[col] < 0.0) {
                    columnLevels[col] = 0.0;
                }
            }
            // The peak ignores the first three columns.
            double peak = 0.0;
            for (int col = 3; col < 32; col++) {
                double value = columnLevels[col];
                if (value > peak) {
                    peak = value;
                }
            }
            for (int col = 0; col < 3; col++) {
                curveDelta[col] = 0.0;
            }
            int peakRounded = (int) (peak + 0.5);
            int peakIndex = peakRounded > 255 ? 255 : peakRounded;
            int peakCompressed = compressionCurves[rangeIndex][peakIndex];
            // A column darker than the peak gets a positive correction, measured on the
            // compression curve of the current range. Each value is stored one place left, column
            // 1 in curveDelta[0], so the delta from column 0 is dropped.
            for (int col = 0; col < 32; col++) {
                int levelIndex = (int) (columnLevels[col] + 0.5);
                if (levelIndex > 255) {
                    levelIndex = 255;
                }
                double delta = (peakCompressed - compressionCurves[rangeIndex][levelIndex]) / 1.267606;
                if (col > 0) {
                    curveDelta[col - 1] = delta;
                }
            }
            // Slot 31 has no source column and is extrapolated from slots 29 and 30: 4 and 6 give
            // 6 + 2 = 8.
            double before = curveDelta[29];
            curveDelta[31] = (curveDelta[30] - before) * 2.0 + before;
            // Corrected curve is the resampled TGC plus the brightness correction.
            for (int col = 0; col < 32; col++) {
                correctedCurve[col] = tgcSamples[col] + curveDelta[col];
            }
            // interpolate columns without usable data from valid neighbours
            for (int col = 0; col < 32; col++) {
                if (validColumns[col] == 0) {
                    int prev = col - 1;
                    while (true) {
                        if (prev < 0) {
                            prev = -1;
                            break;
                        }
                        if (validColumns[prev] == 1) {
                            break;
                        }
                        prev--;
                    }
                    int next = col + 1;
                    while (true) {
                        if (next >= 32) {
                            next = 32;
                            break;
                        }
                        if (validColumns[next] == 1) {
                            break;
                        }
                        next++;
                    }
                    if (prev >= 0 && next < 32) {
                        double base = correctedCurve[prev];
                        correctedCurve[col] = (correctedCurve[next] - base) / (next - prev) * (col - prev) + base;
                    } else if (next < 32) {
                        int next2 = next + 1;
                        while (true) {
                            if (next2 >= 32) {
                                next2 = 32;
                                break;
                            }
                            if (validColumns[next2] == 1) {
                                break;
                            }
                            next2++;
                        }
                        if (next2 < 32) {
                            double base = correctedCurve[next];
                            correctedCurve[col] = (correctedCurve[next2] - base) / (next2 - next) * (col - next) + base;
                        }
                    } else if (prev >= 0) {
                        int prev2 = prev - 1;
                        while (true) {
                            if (prev2 < 0) {
                                prev2 = -1;
                                break;
                            }
                            if (validColumns[prev2] == 1) {
                                break;
                            }
                            prev2--;
                        }
                        if (prev2 >= 0) {
                            double base = correctedCurve[prev2];
                            correctedCurve[col] = (correctedCurve[prev] - base) / (prev - prev2) * (col - prev2) + base;
                        }
                    }
                }
            }
            // 5-wide smoothing of the corrected curve before it is bounded.
            movingAverage(32, 5, 0, correctedCurve);
            double max = 0.0;
            for (int col = 0; col < 32; col++) {
                double value = correctedCurve[col];
                if (value > max) {
                    max = value;
                }
            }
            // Lower the whole curve so its maximum is at most 100.
            if (max > 100.0) {
                double excess = max - 100.0;
                for (int col = 0; col < 32; col++) {
                    correctedCurve[col] -= excess;
                }
            }
            double cappedMax = Math.min(max, 100.0);
            double min = 100.0;
            for (int col = 0; col < 32; col++) {
                double value = correctedCurve[col];
                if (value < min) {
                    min = value;
                }
            }
            // Move the maximum to tgcRange unless that would put the minimum under 20. Max 100,
            // min 50: shift 20, giving 30..80. Max 90, min 15: shift becomes -5, lifting the curve
            // to 20..95.
            double shift = cappedMax - tgcRange;
            if (min - shift < 20.0) {
                shift = min - 20.0;
            }
            for (int col = 0; col < 32; col++) {
                correctedCurve[col] -= shift;
            }
            double high = 0.0;
            double low = 100.0;
            for (int col = 0; col < 32; col++) {
                double value = correctedCurve[col];
                if (value < low) {
                    low = value;
                }
                if (value > high) {
                    high = value;
                }
            }
            double span = high - low;
            double allowedSpan = tgcRange - 20.0;
            // Compress a span above 60 around the low end: 20..95 scales by 60 / 75 to 20..80.
            if (span > allowedSpan) {
                double scale = allowedSpan / span;
                for (int col = 0; col < 32; col++) {
                    correctedCurve[col] = (correctedCurve[col] - low) * scale + low;
                }
            }
            // Pull a curve whose low end is above 20 down to 20, so 30..80 becomes 20..70.
            if (low > 20.0) {
                double lowShift = low - 20.0;
                for (int col = 0; col < 32; col++) {
                    correctedCurve[col] -= lowShift;
                }
            }
        }
        // Start from the current points, so modes other than 1 and 2 change them only by the mode
        // 3 shift and the final rounding.
        for (int k = 0; k < tgcPoints; k++) {
            newTgc[k] = tgc[k];
        }
        if (optimizeMode == 2) {
            // map the 32 column curve back to the TGC points
            double halfStep = 0.5 / tgcStep;
            // Points whose sample position falls between columns are interpolated. With step 4 and
            // 9 points, firstInner is 1 and lastInner is 6: point 1 samples position 3.5, between
            // columns 3 and 4.
            int firstInner = (int) (halfStep + 1.0);
            int lastInner = (int) (tgcPoints - 2 - halfStep);
            int lastValue = 0;
            for (int k = firstInner; k <= lastInner; k++) {
                double position = k * tgcStep - 0.5;
                int seg = (int) position;
                double base = correctedCurve[seg];
                double slope = correctedCurve[seg + 1] - base;
                int value = (int) ((position - seg) * slope + base + 0.5);
                if (value < 0) {
                    value = 0;
                }
                if (value > 100) {
                    lastValue = 100;
                } else {
                    lastValue = value;
                }
                newTgc[k] = lastValue;
            }
            // Leading points extrapolate from columns 0 and 1: point 0 sits at -0.5, so its value
            // is c0 - 0.5 * (c1 - c0).
            for (int k = 0; k < firstInner; k++) {
                double base = correctedCurve[0];
                double slope = correctedCurve[1] - base;
                int value = (int) ((k * tgcStep - 0.5 - 0) * slope + base + 0.5);
                if (value < 0) {
                    value = 0;
                }
                if (value > 100) {
                    lastValue = 100;
                } else {
                    lastValue = value;
                }
                newTgc[k] = lastValue;
            }
            // Trailing points extrapolate from columns 30 and 31: with step 4, point 7 at 27.5
            // gives c30 - 2.5 * (c31 - c30), and point 8 at 31.5 gives c30 + 1.5 * (c31 - c30).
            for (int k = lastInner + 1; k < tgcPoints; k++) {
                double base = correctedCurve[30];
                double slope = correctedCurve[31] - base;
                int value = (int) ((k * tgcStep - 0.5 - 30) * slope + base + 0.5);
                if (value < 0) {
                    value = 0;
                }
                if (value > 100) {
                    lastValue = 100;
                } else {
                    lastValue = value;
                }
                newTgc[k] = lastValue;
            }
            int lastTgc = tgc[lastTgcIndex];
            if (lastValue > lastTgc) {
                for (int k = tgcPoints; k < tgcCount; k++) {
                    newTgc[k] = lastValue;
                }
            } else {
                int startIndex = tgcPoints - 1;
                double startValue = lastValue;
                int endIndex = lastTgcIndex;
                double slope = endIndex > startIndex ? (lastTgc - startValue) / (endIndex - startIndex) : 0.0;
                for (int k = startIndex + 1; k < endIndex - 1; k++) {
                    int value = (int) ((k - startIndex) * slope + startValue + 0.5);
                    if (value < 0) {
                        value = 0;
                    }
                    if (value > 100) {
                        value = 100;
                    }
                    newTgc[k] = value;
                }
                if (endIndex > startIndex) {
                    newTgc[endIndex] = tgc[endIndex];
                }
            }
        }
        int newRange;
        int newGain;
        // Mode 3: find the dominant brightness level and move it toward the mode's target through
        // gain, then through dynamic range or TGC where gain is bounded.
        if (optimizeMode == 3) {
            for (int k = 0; k < 256; k++) {
                histogram[k] = 0.0;
            }
            int rowStart = 0;
            // Histogram of pixels strictly between 20 and 200.
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    short value = pixels[rowStart + x];
                    if (value > 20 && value < 200) {
                        histogram[value] += 1.0;
                    }
                }
                rowStart += width;
            }
            // fill empty bins between well populated neighbours
            for (int k = 1; k < 255; k++) {
                if (histogram[k] < 1.0) {
                    double before = histogram[k - 1];
                    double minCount = 50;
                    if (before > minCount) {
                        double after = histogram[k + 1];
                        if (after > minCount) {
                            histogram[k] = (before + after) / 2.0;
                        }
                    }
                }
            }
            int lowBound = 21;
            // Smooth only bins 21..255, leaving the excluded low bins untouched.
            movingAverage(235, 5, 21, histogram);
            for (int k = 0; k < 256; k++) {
                histogramCounts[k] = (int) (histogram[k] + 0.5);
            }
            // Highest bin in 21..199; with an empty histogram peakLevel stays 0, and at 0 or 21
            // the centroid step is skipped.
            int peakCount = 0;
            int peakLevel = 0;
            for (int k = 21; k < 200; k++) {
                int count = histogramCounts[k];
                if (count > peakCount) {
                    peakLevel = k;
                    peakCount = count;
                }
            }
            // Replace the peak by the centroid of the band around it. Peak 90 with 1000 counts
            // gives a threshold of 800; if bins 85..96 reach it, the bounds become 84 and 97, the
            // first bins below it, and both are included.
            if (peakLevel > 21) {
                // centroid of the bins above 80% of the peak
                int threshold = (int) (peakCount * 0.8);
                for (int k = peakLevel; k > 20; k--) {
                    if (histogramCounts[k] < threshold) {
                        lowBound = k;
                        break;
                    }
                }
                int k = peakLevel;
                int highBound;
                while (true) {
                    if (k >= 200) {
                        highBound = 200;
                        break;
                    }
                    if (histogramCounts[k] < threshold) {
                        highBound = k;
                        break;
                    }
                    k++;
                }
                double weighted = 0.0;
                for (; lowBound <= highBound; lowBound++) {
                    int count = histogramCounts[lowBound];
                    histogramTotal += (double) count;
                    weighted += (double) (count * lowBound);
                }
                if (histogramTotal > 1.0) {
                    peakLevel = (int) (weighted / histogramTotal + 0.5);
                }
            }
            // Brightness gap turned into a gain change, which the next steps bound so the new gain
            // stays within 80..100.
            int levelDiff = targetLevel - peakLevel;
            double gainChange = levelDiff * dbPerLevel;
            double oldGain = inputGain;
            int adjustedDiff;
            // At about 1.185 units per level, gain 95 with target 50 and peak 40 wants 11.85 and
            // is cut to 5, which is redone as (int)(5 / 1.185) = 4 levels.
            if (oldGain + gainChange > 100.0) {
                gainChange = 100 - inputGain;
                adjustedDiff = (int) (gainChange / dbPerLevel);
            } else {
                adjustedDiff = levelDiff;
            }
            if (oldGain + gainChange < 80.0) {
                gainChange = 80.0 - oldGain;
                adjustedDiff = (int) (gainChange / dbPerLevel);
            }
            // Excess is the part of the brightness gap the bounded gain moves too far (positive)
            // or leaves uncovered (negative). Example above: 4 - 10 = -6. Gain 82, target 50, peak
            // 60: the floor allows only -2, that is -1 level, so excess = -1 + 10 = 9.
            int excess = adjustedDiff - levelDiff;
            int bestRange;
            // With excess 9 the shifted peak is 59; expansion curve 1 maps it to 47 (distance 3)
            // and curve 0 keeps 59 (distance 9), so range index 1, value 96, wins.
            if (excess > 0) {
                // pick the dynamic range that brings the peak closest to the target
                int shiftedLevel = peakLevel + adjustedDiff;
                mappedPeaks[0] = shiftedLevel;
                for (int r = 1; r < 12; r++) {
                    mappedPeaks[r] = expansionCurves[r][shiftedLevel];
                }
                int bestDistance = Math.abs(mappedPeaks[0] - targetLevel);
                int best = 0;
                for (int r = 1; r < 12; r++) {
                    int distance = Math.abs(mappedPeaks[r] - targetLevel);
                    if (distance < bestDistance) {
                        best = r;
                        bestDistance = distance;
                    }
                }
                bestRange = best;
            } else {
                bestRange = 0;
            }
            newRange = rangeValues[bestRange];
            // An uncovered gap raises every TGC point instead: an excess of -6 gives (int)(6 /
            // 1.267606 + 0.5) = 5, clamped to 0..100.
            if (excess < 0) {
                int tgcShift = (int) (-excess / 1.267606 + 0.5);
                for (int k = 0; k < tgcCount; k++) {
                    int value = newTgc[k] + tgcShift;
                    if (value < 0) {
                        value = 0;
                    }
                    if (value > 100) {
                        value = 100;
                    }
                    newTgc[k] = value;
                }
            }
            // Truncated and clamped to 0..100; the bounds above already keep it within 80..100.
            newGain = (int) (oldGain + gainChange);
            if (newGain < 0) {
                newGain = 0;
            }
            if (newGain > 100) {
                newGain = 100;
            }
        } else {
            // Modes other than 3 pass gain and range through unchanged, though mode 1 below
            // overrides them.
            newGain = inputGain;
            newRange = inputRange;
        }
        if (optimizeMode == 1) {
            // linear TGC ramp from depth and sample rate
            newRange = 102;
            newGain = (int) 80.0;
            double lastIndex = tgcPoints - 1;
            // Ramp from 20 whose slope is capped so the last point reaches at most 80. Depth 100,
            // 40 MHz, 9 points: min(116.3, 7.5) = 7.5, giving 20, 28, 35, 43, 50, 58, 65, 73, 80.
            double slope = Math.min(depth / 10.0 * sampleRateMhz / lastIndex * 100.0 / 43.0,
                    (tgcRange - 20.0) / lastIndex);
            for (int k = 0; k < tgcPoints; k++) {
                int value = (int) (k * slope + 20.0 + 0.5);
                if (value > 100) {
                    value = 100;
                }
                newTgc[k] = value;
            }
        }
        // round to multiples of 5
        for (int k = 0; k < tgcPoints; k++) {
            tgc[k] = (newTgc[k] + 2) / 5 * 5;
        }
        result.gain = newGain;
        result.dynamicRange = newRange;
    }

    /**
     * Smooths the data in place with a moving average; the edges are extrapolated linearly.
     */
    public static void movingAverage(int count, int window, int offset, double[] data) {
        // A window of 1 leaves data unchanged. Otherwise count must be at least the window, and
        // data must hold offset + count values.
        if (window != 1) {
            double[] sums = new double[count];
            int half = window / 2;
            // Even windows grow by one, while half keeps its value: 4 becomes 5 with half 2.
            if (window == half * 2) {
                window++;
            }
            // sums holds window totals, not means; the first full window is centred at index half.
            sums[half] = 0.0;
            for (int k = 0; k < window; k++) {
                sums[half] += data[k + offset];
            }
            int k = half + 1;
            int end;
            while (true) {
                end = count - half;
                if (k >= end) {
                    break;
                }
                // Sliding total: add the entering value, drop the leaving one.
                sums[k] = sums[k - 1] + data[k + half + offset] - data[k - half - 1 + offset];
                k++;
            }
            // Least-squares slope of the first window in window-total units: the weighted sum
            // times 12 / (window^2 - 1). Data 1, 2, 3 with window 3: weighted 2, slope 3, total 6,
            // so sums[0] = 3 and the result is 1.
            double startWeighted = 0.0;
            for (int n = 0; n < window; n++) {
                startWeighted += data[n + offset] * (n - half);
            }
            double norm = window * window - 1;
            double startSlope = startWeighted * 12.0 / norm;
            for (int n = 0; n < half; n++) {
                sums[n] = (n - half) * startSlope + sums[half];
            }
            double endWeighted = 0.0;
            for (int n = count - window; n < count; n++) {
                endWeighted += data[n + offset] * (n - count + window - half);
            }
            double endSlope = endWeighted * 12.0 / norm;
            // Points after the last full window continue linearly from it with the slope fitted to
            // the last window.
            for (int n = end; n < count; n++) {
                int last = end - 1;
                sums[n] = (n - last) * endSlope + sums[last];
            }
            // Dividing by window turns the totals into means in place.
            for (int n = 0; n < count; n++) {
                data[n + offset] = sums[n] / window;
            }
        }
    }

    /**
     * Sets the target brightness level (20-100) for a mode; unknown modes set the fallback entry.
     */
    public final void setModeTargetLevel(int mode, int targetLevel) {
        // Levels are bounded to 20..100 before storing.
        if (targetLevel < 20) {
            targetLevel = 20;
        }
        if (targetLevel > 100) {
            targetLevel = 100;
        }
        // Only mode positions are compared; a match writes the level in the slot that follows it.
        int pos = 0;
        int[] targets;
        while (true) {
            targets = this.modeTargetLevels;
            if (pos >= targets.length) {
                break;
            }
            if (targets[pos] == mode) {
                pos++;
                targets[pos] = targetLevel;
                return;
            }
            pos += 2;
        }
        // An unknown mode overwrites the fallback level, which then applies to every mode without
        // its own entry.
        targets[targets.length - 1] = targetLevel;
    }

    /**
     * Rotates a point around a center by the given angle in degrees
     */
    public final PointF rotatePoint(double angle, double x, double y, double centerX, double centerY) {
        // Rotation about the centre point: rotating (2, 1) about (1, 1) by 90 degrees gives offset
        // (0, 1), so the point becomes (1, 2) up to float rounding.
        double dx = x - centerX;
        double dy = y - centerY;
        double radians = 3.141592653589793 * angle / 180.0;
        PointF rotated;
        try {
            double sin = Math.sin(radians);
            double cos = Math.cos(radians);
            rotated = new PointF((float) (dx * cos - dy * sin), (float) (dx * sin + dy * cos));
        } catch (Exception e) {
            logError("UsgProcBImp.Rotate0", e);
            rotated = new PointF(0.0F, 0.0F);
        }
        // If the trigonometry throws, the offset is zero and the centre itself is returned.
        return new PointF(rotated.x + (float) centerX, rotated.y + (float) centerY);
    }

    /**
     * Rebuilds the color maps from the reference maps using gamma, contrast, brightness and negative
     */
    public final void applyGammaContrast() {
        try {
            // An empty reference map leaves all tables as they are.
            int length = refMapA.length;
            if (length <= 0) {
                return;
            }
            if (length != toneCurve.length) {
                toneCurve = new int[length];
            }
            // Contrast sets the slope through an angle of 45 + contrast * 0.45 degrees: 0 gives 1,
            // 50 gives about 2.41, -100 gives 0 and thus a flat curve at the brightness offset.
            double slope = Math.tan(Math.toRadians(contrast * 45.0 / 100.0 + 45.0));
            double exponent = 1.0;
            int gammaValue = gammaPercent;
            if (gammaValue != 0) {
                exponent = 100.0 / gammaValue;
            }
            // Brightness 100 adds Math.round(127.5) = 128.
            double offset = Math.round(brightness * 255.0 / 200.0);
            for (int k = 0; k < length; k++) {
                // Power curve scaled by contrast and shifted by brightness: gammaPercent 50 gives
                // exponent 2, so index 128 maps to about 64 before the offset. Results pass
                // through NumberUtils.clamp with bounds 0 and 255.
                double value = slope * 255.0 * Math.pow(k / 255.0, exponent) + offset;
                if (negative >= 1) {
                    value = 255.0 - value;
                }
                toneCurve[k] = androidx.activity.NumberUtils.clamp((int) Math.round(value), 0, 255);
            }
            // Each channel looks up its reference entry in the shared tone curve and stores the
            // result both as a byte and divided by 255.
            for (int k = 0; k < length; k++) {
                int[] curve = toneCurve;
                int red = curve[refMapA[k] & 0xff];
                gammaLutA[k] = (byte) (red & 0xff);
                gammaFloatA[k] = red / 255.0F;
                int green = curve[refMapB[k] & 0xff];
                gammaLutB[k] = (byte) (green & 0xff);
                gammaFloatB[k] = green / 255.0F;
                int blue = curve[refMapC[k] & 0xff];
                gammaLutC[k] = (byte) (blue & 0xff);
                gammaFloatC[k] = blue / 255.0F;
            }
        } catch (Exception e) {
            logError("UsgProcBImp.ApplyGammaContrastBrightnessNegative", e);
        }
    }

    /**
     * Posts the error to the UI thread of the activity; exceptions raised here are swallowed, so
     * reporting cannot throw back into the caller.
     */
    public final void logError(String message, Exception e) {
        try {
            ActivityHost listener = this.activity;
            if (listener != null) {
                ((MainActivity) listener).runOnUiThread(new ErrorLogRunnable(message, e, 1));
            }
        } catch (Exception ignored) {}
    }

    /**
     * Posts a ModeChangeTask to the UI thread unless MainActivity.uiUpdatesSuspended is set;
     * without an activity nothing happens.
     */
    public final void onGeometryChanged() {
        try {
            ActivityHost listener = this.activity;
            if (listener != null) {
                MainActivity mainActivity = (MainActivity) listener;
                if (!MainActivity.uiUpdatesSuspended) {
                    mainActivity.runOnUiThread(new ModeChangeTask(mainActivity, 1, 1));
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Collects debug log strings from native code and passes them to the activity
     */
    public final void flushNativeLog() {
        try {
            String line = UsgProcImpLibLogStringGet();
            // Strings of one character or less are neither posted nor cleared; a null string
            // throws inside the outer try and is reported through logError.
            if (line.length() > 1) {
                try {
                    ActivityHost listener = this.activity;
                    if (listener != null) {
                        ((MainActivity) listener).runOnUiThread(new LogOrCallbackTask(5, 0, line));
                    }
                } catch (Exception ignored) {}
                // Cleared even when posting failed, so a line reaches the activity at most once.
                UsgProcImpLibLogStringClear();
            }
        } catch (Exception e) {
            logError("UsgProcBImp.WriteNativeLog", e);
        }
    }

    /**
     * Returns the field itself, not a copy.
     */
    public final Rect getViewRect() {
        return imageRect;
    }

    /**
     * Gets the rotated X coordinates of the beam end points
     * @param angle Rotation angle in degrees
     * @return Array of X coordinates, or null
     */
    public final float[] getBeamX(int angle) {
        try {
            UsgGlRenderer geometry = this.beamData;
            float[] startX = geometry.beamX0;
            float[] startY = geometry.beamY0;
            float[] endX = geometry.beamX1;
            float[] endY = geometry.beamY1;
            // The sign of the rotation depends on invertFlag, so the same angle turns the beams
            // the opposite way when the flag is zero.
            int rotation = this.invertFlag != 0 ? angle : -angle;
            if (endX == null) {
                return null;
            }
            if (endX.length <= 0) {
                return null;
            }
            int length = endX.length;
            float[] beamEndX = new float[length];
            // Each end point is rotated about its own beam's start point, so the start arrays must
            // be at least as long as the end arrays. A null renderer or short array throws, which
            // is caught and gives null.
            for (int k = 0; k < length; k++) {
                beamEndX[k] = rotatePoint(rotation, endX[k], endY[k], startX[k], startY[k]).x;
            }
            return beamEndX;
        } catch (Exception e) {
            logError("UsgProcBImp.getBeamPt2XArr", e);
            return null;
        }
    }

    /**
     * Gets the rotated Y coordinates of the beam end points
     * @param angle Rotation angle in degrees
     * @return Array of Y coordinates, or null
     */
    public final float[] getBeamY(int angle) {
        try {
            UsgGlRenderer geometry = this.beamData;
            float[] startX = geometry.beamX0;
            float[] startY = geometry.beamY0;
            float[] endX = geometry.beamX1;
            float[] endY = geometry.beamY1;
            // Same rotation as getBeamX; only the Y component of each rotated end point is kept.
            int rotation = this.invertFlag != 0 ? angle : -angle;
            if (endY == null) {
                return null;
            }
            if (endY.length <= 0) {
                return null;
            }
            int length = endY.length;
            float[] beamEndY = new float[length];
            for (int k = 0; k < length; k++) {
                beamEndY[k] = rotatePoint(rotation, endX[k], endY[k], startX[k], startY[k]).y;
            }
            return beamEndY;
        } catch (Exception e) {
            logError("UsgProcBImp.getBeamPt2YArr", e);
            return null;
        }
    }

    /**
     * Gets the current kernel type
     * @return Kernel type (0-7)
     */
    public final int getKernelType() {
        return kernelType;
    }

    public final float getOffsetSetting() {
        return offsetX;
    }

    /**
     * Returns offsetY; there is no separate range field.
     */
    public final float getRangeSetting() {
        return offsetY;
    }

    public final float getScaleSetting() {
        return gain;
    }

    /**
     * Averages the incoming frame with the previous frames; the result is written back into the frame
     * @param frame The frame data to average
     */
    public final void smoothFrame(byte[] frame) {
        try {
            // With frameCount 1 or less the frame is returned untouched and the buffers keep their
            // state.
            if (frame != null && this.frameCount > 1) {
                int frameSize = frame.length;
                if (frameSize <= 0) {
                    return;
                }
                byte[] last = lastFrame;
                // The input is copied first so Avg2 never works on the caller's array, which is
                // overwritten with the result at the end.
                if (last == null || last.length != frameSize) {
                    lastFrame = Arrays.copyOf(frame, frameSize);
                } else {
                    System.arraycopy(frame, 0, last, 0, frameSize);
                }
                byte[] averaged = this.averagedFrame;
                // A change of frame size restarts averaging from a cleared buffer.
                if (averaged == null || averaged.length != frameSize) {
                    this.frameIndex = 0;
                    this.averagedFrame = new byte[frameSize];
                }
                if (this.frameIndex == 0) {
                    // clear accumulation buffer on first frame
                    Arrays.fill(this.averagedFrame, (byte) 0);
                }
                int count = this.frameCount;
                if (count > 1) {
                    // The count passed to Avg2 rises with each frame up to frameCount and then
                    // stays there: with 4 it goes 1, 2, 3, 4, 4, ...
                    int index = this.frameIndex;
                    if (index < count) {
                        this.frameIndex = index + 1;
                    }
                    int frames = Math.min(this.frameIndex, count);
                    Avg2(lastFrame, this.averagedFrame, frameSize, frames);
                }
                // The caller's frame is replaced by the averaged result.
                System.arraycopy(this.averagedFrame, 0, frame, 0, frameSize);
            }
        } catch (Exception e) {
            logError("UsgProcBImp.processFrameData1", e);
        }
    }

    /**
     * Filters a B-mode frame and hands it to the renderer
     *
     * @param sourceFrame Input frame data array
     */
    public final void processFrameData(byte[] sourceFrame) {
        try {
            if (beamData == null || sourceFrame == null) {
                return;
            }
            // The native filter is set up before the length check, so an empty frame still causes
            // this call but reaches neither the filter nor the renderer.
            SpeckleFilterCreate(speckleState);
            int length = sourceFrame.length;
            if (length <= 0) {
                return;
            }
            byte[] current = this.currentFrame;
            // A new frame size reallocates currentFrame and both masks together, so their lengths
            // always match.
            if (current == null || current.length != length) {
                this.currentFrame = Arrays.copyOf(sourceFrame, length);
                this.maskA = new byte[length];
                this.maskB = new byte[length];
                // start with all-on, zero-off
                Arrays.fill(this.maskA, (byte) 1);
                Arrays.fill(this.maskB, (byte) 0);
            } else {
                System.arraycopy(sourceFrame, 0, current, 0, length);
            }
            // Rejection runs on the working copy before the speckle stage, and also when level is
            // 0.
            int threshold = this.rejectThreshold;
            if (threshold > 0) {
                Rejection2(this.currentFrame, length, threshold);
            }
            // Level 0 skips the speckle stage, and the frame after rejection goes straight to the
            // renderer.
            if (level > 0) {
                int samples = this.sampleCount;
                int lines = this.lineCount;
                int pixelCount = samples * lines;
                int passes = filterWindow;
                int mode = this.filterMode;
                // work buffer size for the speckle filter pyramid
                int columns;
                // Modes 1 and 2 halve the columns, mode 2 also halves the rows, and mode 3 cuts
                // both to a third, rounding up.
                if (mode != 1 && mode != 2) {
                    columns = samples;
                } else {
                    columns = (samples + 1) / 2;
                }
                int rows;
                if (mode == 2) {
                    rows = (lines + 1) / 2;
                } else {
                    rows = lines;
                }
                if (mode == 3) {
                    columns = (samples + 2) / 3;
                    rows = (lines + 2) / 3;
                }
                int bufferSize = columns * rows;
                int levelColumns = columns;
                int levelRows = rows;
                for (int pass = 0; pass < passes; pass++) {
                    levelColumns += 20;
                    levelColumns /= 2;
                    levelRows += 20;
                    levelRows /= 2;
                    bufferSize = levelColumns * levelRows * 3 + bufferSize;
                }
                int evenColumns = (columns + 1) / 2 * 2;
                // Add a padded grid of six floats per cell: the example gives (96 + 38) * (442 +
                // 38) * 6 = 385920, for 492747 floats in total.
                int totalSize = ((rows + 1) / 2 * 2 + 40 - 2) * (evenColumns + 40 - 2) * 6 + bufferSize;
                if (speckleBuffer.length != totalSize && totalSize > 0) {
                    speckleBuffer = new float[totalSize];
                }
                byte[] frameData = this.currentFrame;
                byte[] passMask = this.maskA;
                byte[] output = this.maskB;
                // The filter runs only when the frame length equals sampleCount * lineCount and
                // every buffer has exactly that length; otherwise the frame after rejection is
                // sent on unfiltered.
                if (length == pixelCount && pixelCount > 0 && frameData != null && passMask != null
                        && output != null && frameData.length == pixelCount && passMask.length == pixelCount
                        && output.length == pixelCount) {
                    SpeckleFilter(frameData, passMask, output, speckleBuffer, samples, samples, lines,
                            filterSize, filterAlpha, filterBeta, filterGamma, filterMode, filterWindow,
                            filterIterations);
                    System.arraycopy(this.maskB, 0, this.currentFrame, 0, length);
                }
                // After the first frame that reaches the speckle stage, the native log is
                // forwarded once.
                if (nativeLogPending) {
                    nativeLogPending = false;
                    flushNativeLog();
                }
            }
            // Every frame that gets this far goes to the renderer, filtered or not.
            beamData.setBFrameData(this.currentFrame);
        } catch (Exception e) {
            logError("UsgProcBImp.processFrameData2", e);
        }
    }

    /**
     * Selects the 5x5 convolution kernel
     * @param kernelIndex Kernel type (0-7)
     */
    public final void setKernelType(int kernelIndex) {
        // Out-of-range indices are bounded by NumberUtils.clamp with bounds 0 and 7, and the
        // stored kernelType is that bounded value.
        int type = androidx.activity.NumberUtils.clamp(kernelIndex, 0, 7);
        kernelType = type;
        // 16 stays the divisor for types 6 and 7, whose weights sum to 16, so those kernels sum to
        // 1 like types 0, 4 and 5.
        float denom = 16.0F;
        float[] weights;
        if (type == 1) {
            weights = new float[]{56.0F, -26.0F, 140.0F, -25.0F, 54.0F, -15.0F, -35.0F, 144.0F, -31.0F, -18.0F,
                    174.0F, -46.0F, 317.0F, -39.0F, 166.0F, -19.0F, -21.0F, 128.0F, -15.0F, -24.0F, 11.0F, 9.0F,
                    104.0F, 20.0F, -5.0F};
            denom = 1004.0F;
        } else if (type == 2) {
            weights = new float[]{75.0F, -55.0F, 108.0F, 21.0F, 2.0F, 14.0F, -49.0F, 136.0F, -77.0F, 90.0F, 102.0F,
                    -45.0F, 302.0F, -174.0F, 380.0F, -13.0F, -23.0F, 101.0F, -44.0F, 54.0F, 20.0F, -4.0F, 52.0F,
                    74.0F, -61.0F};
            denom = 986.0F;
        } else if (type == 3) {
            // keeps the current kernel
            weights = null;
            // Type 3 leaves kernelCoeffs as they were, while kernelType still records 3.
            denom = 0.0F;
        } else if (type == 4) {
            weights = new float[]{0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 2.0F, 3.0F, 2.0F, 1.0F, 1.0F, 3.0F, 6.0F, 3.0F,
                    1.0F, 1.0F, 2.0F, 3.0F, 2.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
            denom = 32.0F;
        } else if (type == 5) {
            weights = new float[]{0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -2.0F, 3.0F, 4.0F, 3.0F, -2.0F, -1.0F, 5.0F, 12.0F,
                    5.0F, -1.0F, -2.0F, 3.0F, 4.0F, 3.0F, -2.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
            denom = 32.0F;
        } else if (type == 6) {
            weights = new float[]{0.0F, -1.0F, -2.0F, -1.0F, 0.0F, 0.0F, 1.0F, 2.0F, 1.0F, 0.0F, 0.0F, 2.0F, 12.0F,
                    2.0F, 0.0F, 0.0F, 1.0F, 2.0F, 1.0F, 0.0F, 0.0F, -1.0F, -2.0F, -1.0F, 0.0F};
        } else if (type == 7) {
            weights = new float[]{0.0F, -2.0F, -3.0F, -2.0F, 0.0F, 0.0F, 1.0F, 2.0F, 1.0F, 0.0F, 0.0F, 2.0F, 18.0F,
                    2.0F, 0.0F, 0.0F, 1.0F, 2.0F, 1.0F, 0.0F, 0.0F, -2.0F, -3.0F, -2.0F, 0.0F};
        } else {
            // low pass
            weights = new float[]{1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F,
                    1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F};
            denom = 25.0F;
        }
        // Weights are stored divided by their denominator, row by row, in 25 entries.
        if (weights != null && denom != 0.0F) {
            for (int i = 0; i < kernelCoeffs.length; i++) {
                kernelCoeffs[i] = weights[i] / denom;
            }
        }
    }

    /**
     * Sets the reference color maps for brightness and gamma adjustments
     * @param r Red reference map
     * @param g Green reference map
     * @param b Blue reference map
     */
    public final void setReferenceColorMap(byte[] r, byte[] g, byte[] b) {
        // All three maps must be non-null and have the same nonzero length; otherwise nothing
        // changes.
        if (r != null && g != null && b != null) {
            try {
                if (r.length > 0 && g.length > 0 && b.length > 0) {
                    int length = r.length;
                    if (g.length == length && b.length == length) {
                        refMapA = Arrays.copyOf(r, length);
                        refMapB = Arrays.copyOf(g, length);
                        refMapC = Arrays.copyOf(b, length);
                        // LUTs restart from the new reference maps, and applyGammaContrast then
                        // applies the current gamma, contrast, brightness and negative settings.
                        gammaLutA = Arrays.copyOf(refMapA, length);
                        gammaLutB = Arrays.copyOf(refMapB, length);
                        gammaLutC = Arrays.copyOf(refMapC, length);
                        applyGammaContrast();
                        return;
                    }
                }
                return;
            } catch (Exception e) {
                logError("UsgProcBImp.setReferenceColorMap", e);
            }
        }
    }

    /**
     * Sets the beam scan geometry parameters and triggers mesh regeneration
     */
    public final void setBeamGeometry(int sectionType, int scanType,
            int beamSpace, float sectorAngle,
            float probeRadius, float targetDepth, int scanLength,
            int beamCount, int samples, int dir) {
        // lineCount and sampleCount change even without a renderer, which changes the frame size
        // processFrameData expects.
        this.lineCount = beamCount;
        this.sampleCount = samples;
        UsgGlRenderer geometry = this.beamData;
        if (geometry != null) {
            geometry.newMode = sectionType;
            geometry.scanMode = scanType;
            geometry.lineDensity = beamSpace;
            geometry.sectorAngle = sectorAngle;
            geometry.probeRadius = probeRadius;
            geometry.newDepth = targetDepth;
            geometry.scanLength = scanLength;
            geometry.beamCount = beamCount;
            geometry.bSampleCount = samples;
            geometry.direction0 = dir;
            // All geometry fields are set before these two calls, so they see the complete new
            // geometry.
            geometry.updateScanConversion();
            geometry.createBeamArrays();
        }
    }

    /**
     * Sets the speckle reduction level, which selects filtering parameters
     * @param light Level value (0-8), 0 turns the filter off
     */
    public final void setLevel(int light) {
        // Level 0 leaves the filter settings as they were, and processFrameData then skips the
        // filter; levels 1..8 copy table entry level - 1.
        int index = (level = androidx.activity.NumberUtils.clamp(light, 0, 8)) - 1;
        if (index >= 0 && index < 8) {
            filterSize = kernelWidths[index];
            filterAlpha = kernelScales[index];
            filterBeta = kernelGains[index];
            filterGamma = kernelOffsets[index];
            filterMode = kernelFlags[index];
            filterWindow = kernelSizes[index];
            filterIterations = kernelPasses[index];
        }
    }

    /**
     * Fills the speckle filter parameters of the 8 levels for a mode code
     */
    public final void initFilterTables(int modeCode) {
        // Writes entry levelIndex - 1 of every per-level table for levels 1 to 8; the mode codes
        // are the same ones used as keys in modeTargetLevels.
        for (int levelIndex = 1; levelIndex <= 8; levelIndex++) {
            // used as-is for modes without their own table
            int size = 20;
            double alpha = 0.15;
            double beta = 1.0;
            double gamma = 0.25;
            int mode = 0;
            int window = 4;
            if (modeCode == 53 || modeCode == 61) {
                switch (levelIndex) {
                    case 1: size = 37; alpha = 0.227; beta = 4.0; gamma = 0.333; mode = 0; window = 3; break;
                    case 2: size = 27; alpha = 0.15; beta = 1.0; gamma = 0.5; mode = 0; window = 4; break;
                    case 3: size = 22; alpha = 0.21; beta = 1.0; gamma = 0.3; mode = 0; window = 5; break;
                    case 4: size = 15; alpha = 0.2; beta = 1.0; gamma = 0.4; mode = 0; window = 5; break;
                    case 5: size = 18; alpha = 0.227; beta = 1.0; gamma = 0.35; mode = 0; window = 4; break;
                    case 6: size = 20; alpha = 0.3; beta = 1.0; gamma = 0.4; mode = 0; window = 4; break;
                    case 7: size = 22; alpha = 0.3; beta = 1.0; gamma = 0.18; mode = 0; window = 8; break;
                    default: size = 20; alpha = 0.35; beta = 1.0; gamma = 0.15; mode = 0; window = 8; break;
                }
            } else if (modeCode == 54 || modeCode == 49) {
                switch (levelIndex) {
                    case 1: size = 19; alpha = 0.1; beta = 1.0; gamma = 0.2; mode = 0; window = 3; break;
                    case 2: size = 20; alpha = 0.15; beta = 1.0; gamma = 0.25; mode = 0; window = 5; break;
                    case 3: size = 40; alpha = 0.4; beta = 1.0; gamma = 0.35; mode = 0; window = 4; break;
                    case 4: size = 25; alpha = 0.25; beta = 1.0; gamma = 0.25; mode = 0; window = 4; break;
                    case 5: size = 22; alpha = 0.3; beta = 1.0; gamma = 0.38; mode = 0; window = 6; break;
                    case 6: size = 19; alpha = 0.4; beta = 1.0; gamma = 0.14; mode = 0; window = 8; break;
                    case 7: size = 21; alpha = 0.43; beta = 1.0; gamma = 0.18; mode = 0; window = 8; break;
                    default: size = 21; alpha = 0.3; beta = 1.0; gamma = 0.2; mode = 0; window = 8; break;
                }
            } else if (modeCode == 8 || modeCode == 60) {
                switch (levelIndex) {
                    case 1: size = 37; alpha = 0.227; beta = 4.0; gamma = 0.333; mode = 2; window = 3; break;
                    case 2: size = 27; alpha = 0.227; beta = 4.0; gamma = 0.43; mode = 2; window = 3; break;
                    case 3: size = 17; alpha = 0.21; beta = 6.0; gamma = 0.1367; mode = 2; window = 4; break;
                    case 4: size = 20; alpha = 0.3; beta = 4.0; gamma = 0.5; mode = 2; window = 4; break;
                    case 5: size = 18; alpha = 0.25; beta = 6.0; gamma = 0.3; mode = 2; window = 6; break;
                    case 6: size = 13; alpha = 0.227; beta = 6.0; gamma = 0.2; mode = 2; window = 7; break;
                    case 7: size = 15; alpha = 0.28; beta = 3.0; gamma = 0.16; mode = 2; window = 9; break;
                    default: size = 14; alpha = 0.38; beta = 3.0; gamma = 0.2; mode = 2; window = 9; break;
                }
            } else if (modeCode == 50 || modeCode == 51 || modeCode == 57) {
                switch (levelIndex) {
                    case 1: size = 37; alpha = 0.227; beta = 4.0; gamma = 0.333; mode = 2; window = 3; break;
                    case 2: size = 27; alpha = 0.17; beta = 4.0; gamma = 0.5; mode = 2; window = 3; break;
                    case 3: size = 17; alpha = 0.1; beta = 6.0; gamma = 0.3; mode = 2; window = 4; break;
                    case 4: size = 15; alpha = 0.2; beta = 6.0; gamma = 0.4; mode = 2; window = 4; break;
                    case 5: size = 26; alpha = 0.227; beta = 6.0; gamma = 0.35; mode = 2; window = 4; break;
                    case 6: size = 15; alpha = 0.35; beta = 6.0; gamma = 0.14; mode = 2; window = 9; break;
                    case 7: size = 14; alpha = 0.38; beta = 3.0; gamma = 0.2; mode = 2; window = 9; break;
                    default: size = 10; alpha = 0.2; beta = 6.0; gamma = 0.23; mode = 2; window = 7; break;
                }
            } else if (modeCode == 52) {
                switch (levelIndex) {
                    case 1: size = 37; alpha = 0.227; beta = 4.0; gamma = 0.333; mode = 2; window = 3; break;
                    case 2: size = 27; alpha = 0.227; beta = 4.0; gamma = 0.43; mode = 2; window = 3; break;
                    case 3: size = 17; alpha = 0.21; beta = 6.0; gamma = 0.1367; mode = 2; window = 4; break;
                    case 4: size = 15; alpha = 0.2; beta = 6.0; gamma = 0.4; mode = 2; window = 4; break;
                    case 5: size = 26; alpha = 0.227; beta = 6.0; gamma = 0.35; mode = 2; window = 4; break;
                    case 6: size = 15; alpha = 0.35; beta = 6.0; gamma = 0.14; mode = 2; window = 9; break;
                    case 7: size = 14; alpha = 0.38; beta = 3.0; gamma = 0.2; mode = 2; window = 9; break;
                    default: size = 10; alpha = 0.2; beta = 6.0; gamma = 0.23; mode = 2; window = 7; break;
                }
            } else if (modeCode == 67 || modeCode == 68) {
                switch (levelIndex) {
                    case 1: size = 37; alpha = 0.227; beta = 4.0; gamma = 0.333; mode = 2; window = 3; break;
                    case 2: size = 27; alpha = 0.227; beta = 4.0; gamma = 0.43; mode = 2; window = 3; break;
                    case 3: size = 17; alpha = 0.21; beta = 6.0; gamma = 0.1367; mode = 2; window = 4; break;
                    case 4: size = 20; alpha = 0.3; beta = 6.0; gamma = 0.5; mode = 2; window = 4; break;
                    case 5: size = 18; alpha = 0.25; beta = 6.0; gamma = 0.3; mode = 2; window = 6; break;
                    case 6: size = 13; alpha = 0.227; beta = 6.0; gamma = 0.2; mode = 2; window = 7; break;
                    case 7: size = 15; alpha = 0.28; beta = 3.0; gamma = 0.16; mode = 2; window = 9; break;
                    default: size = 14; alpha = 0.38; beta = 6.0; gamma = 0.2; mode = 2; window = 9; break;
                }
            }
            int index = levelIndex - 1;
            this.kernelWidths[index] = size;
            this.kernelScales[index] = alpha;
            this.kernelGains[index] = beta;
            this.kernelOffsets[index] = gamma;
            this.kernelFlags[index] = mode;
            this.kernelSizes[index] = window;
            // The iteration count is 6 at every level, whatever the mode.
            this.kernelPasses[index] = 6;
        }
    }

    /**
     * Inner, non-static class, so each result belongs to a processor instance; it carries gain and
     * dynamic range from optimizeGainAndTgc back to optimizeBMode.
     */
    public final class BModeResult {
        public int gain;
        public int dynamicRange;
    }
}
