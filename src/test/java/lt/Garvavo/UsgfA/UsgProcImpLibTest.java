/*
 * Exercises the B, PW and M processors directly, without the app. Each test wires a processor into
 * a UsgGlRenderer as its source, sets its rectangle and parameters, and sizes the buffers with
 * onDrawFrame(null). It then feeds byte arrays in and compares the processor's buffer with the
 * renderer's. B frames of 6400 bytes are 64 lines of 100 samples, the layout mean and spread read
 * through i % 100.
 */
package lt.Garvavo.UsgfA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import app.render.UsgFrameProcessor;
import app.render.UsgGlRenderer;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The native rules of UsgProcImpLib as the processors use them; the renderer sizes its frame
 * buffers on a draw, whose GL calls do nothing here.
 */
@RunWith(RobolectricTestRunner.class)
public class UsgProcImpLibTest {

    @Test
    public void bFramesAreAveragedRejectedAndDespeckled() {
        UsgGlRenderer renderer = new UsgGlRenderer();
        UsgProcBImp procB = new UsgProcBImp(renderer);
        renderer.bModeSource = procB;
        procB.imageRect = new Rect(0, 0, 400, 300);
        procB.setBeamGeometry(0, 1, 1, 0f, 0.3f, 40f, 64, 64, 100, 0);
        renderer.onDrawFrame(null);

        // With frameCount 2 the first frame passes through unchanged, and the second becomes the
        // mean of both in place: (100 + 200) / 2 = 150.
        procB.frameCount = 2;
        byte[] first = new byte[6400], second = new byte[6400];
        Arrays.fill(first, (byte) 100);
        Arrays.fill(second, (byte) 200);
        procB.smoothFrame(first);
        procB.smoothFrame(second);
        assertEquals(100, first[0] & 0xff);
        assertEquals(150, second[0] & 0xff);

        byte[] frame = new byte[6400];
        frame[0] = 3;
        frame[1] = 100;
        frame[2] = (byte) 252;
        // The expected mapping is that 3 becomes 0, 100 becomes 98 and 252 is clipped at 255;
        // index 2 is masked because bytes are signed.
        procB.processFrameData(frame);
        assertEquals(0, renderer.bFrameData.get(0));
        assertEquals(98, renderer.bFrameData.get(1));
        assertEquals(255, renderer.bFrameData.get(2) & 0xff);

        // Speckle over a step from 60 to 190 at sample 50 is smoothed, the step stays.
        Random random = new Random(1);
        // Seed 1 makes the noise repeatable. Each sample gets Gaussian noise with deviation 25 and
        // is clamped to 0..255 before the byte cast, so it cannot wrap.
        for (int i = 0; i < frame.length; i++) {
            int value = (i % 100 < 50 ? 60 : 190) + (int) (random.nextGaussian() * 25);
            frame[i] = (byte) Math.max(0, Math.min(255, value));
        }
        // Samples 5 to 44 stay clear of the step, so their spread measures noise only.
        double noiseBefore = spread(frame, 5, 45);
        // Threshold 0 keeps the low, noisy samples on the dark side from being rejected.
        procB.rejectThreshold = 0;
        procB.initFilterTables(8);
        procB.setLevel(1);
        procB.processFrameData(frame);
        assertTrue(spread(procB.currentFrame, 5, 45) < noiseBefore / 2);
        assertEquals(60, mean(procB.currentFrame, 5, 45), 8);
        assertEquals(190, mean(procB.currentFrame, 55, 95), 8);
        // One sample apart across the step, the means must still differ by more than 100 of its
        // 130.
        assertTrue(mean(procB.currentFrame, 50, 51) - mean(procB.currentFrame, 49, 50) > 100);
        assertEquals(procB.currentFrame[4321], renderer.bFrameData.get(4321));
    }

    @Test
    public void bAutoGainTakesLevelsAbove127AsBright() {
        UsgProcBImp procB = new UsgProcBImp(new UsgGlRenderer());
        byte[] frame = new byte[6400];
        // Every sample is 150, above 127, so auto gain must lower the gain from 90.
        Arrays.fill(frame, (byte) 150);
        procB.currentGain = 90;
        procB.currentDynamicRange = 102;
        procB.tgcLevels = new int[] {50, 50, 50, 50, 50, 50, 50, 50};
        procB.optimizeBMode(frame, 64, 100, 100, 40000000, 53, 3);
        assertTrue(procB.currentGain < 90);
    }

    @Test
    public void pwLinesBecomeSweepColumnsAroundTheBaseline() {
        UsgGlRenderer renderer = new UsgGlRenderer();
        UsgProcPWImp procPW = new UsgProcPWImp(renderer);
        renderer.pwModeSource = procPW;
        // The PW image is 3 columns of 8 rows stored column by column, so a pixel sits at column *
        // 8 + row.
        procPW.bounds = new Rect(0, 0, 3, 8);
        procPW.setImageParameters(3, 8, 2f, 100f, 8);
        renderer.onDrawFrame(null);

        // Bin 0 is zero velocity, bin 1 the smallest positive one; baseline 128 is row 4.
        byte[] lines = new byte[16];
        lines[0] = (byte) 200;
        lines[8 + 1] = 100;
        // Starting at column 2, the first 8-bin line fills column 2 and the second wraps to column
        // 0, which leaves the cursor at 1.
        procPW.lineCursor = 2;
        procPW.processFrameData(lines);
        assertEquals(4, Math.round(renderer.pwOffset));
        // Bin 0 of the first line lands on baseline row 4 of column 2, and bin 1 of the second
        // line lands one row above the baseline, at index 3.
        assertEquals(200, procPW.frameBuffer[2 * 8 + 4] & 0xff);
        assertEquals(100, procPW.frameBuffer[3]);
        assertEquals(1, procPW.lineCursor);
        assertEquals((byte) 200, renderer.pwFrameData.get(2 * 8 + 4));

        // Inverted, the baseline row counts from the bottom and positive velocities go below it.
        procPW.polarity = 1;
        procPW.brightnessOffset = 200;
        // This line goes to column 1, where the cursor stood, and its bin 1 still holds 100 at
        // index 8 + 2 + 1 = 11 with brightnessOffset 200 set.
        procPW.processFrameData(Arrays.copyOfRange(lines, 8, 16));
        assertEquals(100, procPW.frameBuffer[8 + 2 + 1]);

        // Auto range runs again after the line length changed.
        procPW.autoRangePending = true;
        procPW.processFrameData(new byte[16]);
        assertFalse(procPW.autoRangePending);
        // After the resize, lines have 16 bins, so each 32-byte array carries two lines.
        procPW.setImageParameters(3, 16, 2f, 100f, 16);
        renderer.onDrawFrame(null);
        procPW.autoRangePending = true;
        procPW.processFrameData(new byte[32]);
        procPW.processFrameData(new byte[32]);
        assertFalse(procPW.autoRangePending);
    }

    @Test
    public void mLinesFillTheRingBuffer() {
        UsgGlRenderer renderer = new UsgGlRenderer();
        UsgFrameProcessor procM = new UsgFrameProcessor(renderer);
        renderer.mModeSource = procM;
        procM.frameRect = new Rect(0, 0, 2, 10);
        procM.configure(2, 10, 2f, 40f, 4);
        // With blackLevel 0 the bytes are stored as given, so the expected arrays show only where
        // each line went.
        procM.blackLevel = 0;
        renderer.onDrawFrame(null);

        // Twelve bytes are three 4-sample lines going into a ring of two columns. The third line
        // overwrites column 0, and writeRow points at column 1 next.
        procM.processFrameData(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12});
        assertEquals("[9, 10, 11, 12, 5, 6, 7, 8]", Arrays.toString(procM.frameBuffer));
        assertEquals(1, procM.writeRow);
        assertEquals(9, renderer.mFrameData.get(0));

        // A narrower image starts again at its first row.
        procM.frameRect = new Rect(0, 0, 1, 10);
        procM.processFrameData(new byte[] {13, 14, 15, 16});
        assertEquals("[13, 14, 15, 16]", Arrays.toString(procM.frameBuffer));
    }

    /**
     * Mean of the unsigned samples whose place in their 100-sample line lies in [from, to); an
     * empty range gives 0 / 0, which is NaN.
     */
    private static double mean(byte[] frame, int from, int to) {
        double sum = 0;
        int count = 0;
        for (int i = 0; i < frame.length; i++) {
            if (i % 100 >= from && i % 100 < to) {
                sum += frame[i] & 0xff;
                count++;
            }
        }
        return sum / count;
    }

    /**
     * Population standard deviation of the same samples around their mean.
     */
    private static double spread(byte[] frame, int from, int to) {
        double mean = mean(frame, from, to), sum = 0;
        int count = 0;
        for (int i = 0; i < frame.length; i++) {
            if (i % 100 >= from && i % 100 < to) {
                sum += ((frame[i] & 0xff) - mean) * ((frame[i] & 0xff) - mean);
                count++;
            }
        }
        return Math.sqrt(sum / count);
    }
}
