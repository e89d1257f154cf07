package lt.Garvavo.EchoWaveA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The live B image and its overlay. */
@RunWith(RobolectricTestRunner.class)
public class ImagingTest {

    private AppHarness app;

    @After
    public void close() throws Exception {
        app.close();
    }

    @Test
    public void aBFrameComesOutOfTheBWorkerRejectedIntoTheRenderersBuffer() throws Exception {
        app = new AppHarness().plug(0x3445, 53);
        MainActivity activity = app.activity;
        activity.setFrozen(true);
        AppHarness.waitFor(() -> activity.pendingBFrames == 0);
        byte[] frame = new byte[activity.rawFrameWidth * activity.rawFrameHeight];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) i;
        }
        long before = activity.renderer.frameCounter.get();
        activity.onScanData(frame, 0, 1);
        AppHarness.waitFor(() -> activity.renderer.frameCounter.get() > before);

        int reject = activity.usgProcB.rejectThreshold;
        ByteBuffer image = activity.renderer.bFrameData;
        for (int value : new int[]{reject, 100, 200, 255 - reject}) {
            int expected = value <= reject ? 0 : value >= 255 - reject ? 255 : (value - reject) * 255 / (255 - 2 * reject);
            assertEquals(expected, image.get(value) & 0xFF, 1);
        }
    }

    @Test
    public void theOverlayDrawsTheDepthScaleOfTheProbesDepth() throws Exception {
        app = new AppHarness().plug(0x3445, 53);
        MainActivity activity = app.activity;
        AppHarness.waitFor(() -> activity.renderer.frameCounter.get() > 2);
        List<String> labels = new ArrayList<>();
        List<Float> ticks = new ArrayList<>();
        Canvas canvas = new Canvas(Bitmap.createBitmap(activity.surfaceView.getWidth(), activity.surfaceView.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                labels.add(text);
            }

            @Override
            public void drawLine(float x1, float y1, float x2, float y2, Paint paint) {
                if (x1 == 0 && y1 == y2) {
                    ticks.add(y1);
                }
            }
        };
        activity.surfaceView.drawFrameB(canvas, new Paint());

        int depth = activity.probeDevice.getDepth();
        assertTrue(labels.contains("0"));
        assertTrue(labels.contains(String.valueOf(depth / 10 * 10)) || labels.contains(String.valueOf(depth / 10 * 10 - 10)));
        float tenMm = ticks.get(1) - ticks.get(0);
        assertEquals(10 * activity.renderer.pixelsPerDepth, tenMm, 0.5);
    }
}
