/*
 * Checks the B image through the app: plugged probes must fill the renderer's B buffer, and each
 * driver must send the transmit pulse derived from the probe code's starting frequency. The
 * surface view's overlay must label and space its depth scale by the probe's depth. The overlay is
 * captured by a Canvas that records texts and tick lines instead of drawing them.
 */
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
    public void theProbesBFramesReachTheRenderersBuffer() throws Exception {
        app = new AppHarness().plug(0x3445, 53);
        // The buffer is null until the renderer sizes it, so the wait keeps polling until it
        // exists and holds a nonzero sample.
        AppHarness.waitFor(() -> {
            ByteBuffer image = app.activity.renderer.bFrameData;
            for (int i = 0; image != null && i < image.capacity(); i++) {
                if (image.get(i) != 0) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void eachDriverSendsTheTransmitPulseOfTheFrequencysPeriod() throws Exception {
        app = new AppHarness();
        // Code 53 starts at 3 MHz, period 26: 26 * 6.25 / 5 - 2 = 30 in the low six bits of each entry.
        for (int productId : new int[] {0x3445, 0x343E, 0x3443}) {
            app.plug(productId, 53);
            AppHarness.waitFor(() -> app.probe.lastRequest(0xB9, 0x0700) != null);
            // Masking with 0xff reads the byte unsigned, and the product id is the failure
            // message, naming the driver that differs.
            assertEquals(productId + "", 0x40 | 30, app.probe.lastRequest(0xB9, 0x0700)[0] & 0xff);
            app.unplug();
        }
        // Code 67 starts at 10 MHz, the middle of 6, 10 and 15 MHz, period 7.
        app.plug(0x3445, 67);
        AppHarness.waitFor(() -> app.probe.lastRequest(0xB9, 0x0700) != null);
        // 7 * 6.25 / 5 - 2 = 6.75, cut to 6 just as 30.5 became 30 above.
        assertEquals(0x40 | 6, app.probe.lastRequest(0xB9, 0x0700)[0] & 0xff);
    }

    @Test
    public void theOverlayDrawsTheDepthScaleOfTheProbesDepth() throws Exception {
        app = new AppHarness().plug(0x3445, 54); // a linear probe: the depth spans the image height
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
                // Only horizontal lines that start at x 0 count as ticks, so other lines the
                // overlay draws stay out of the list.
                if (x1 == 0 && y1 == y2) {
                    ticks.add(y1);
                }
            }
        };
        activity.surfaceView.drawFrameB(canvas, new Paint());

        int depth = activity.probeDevice.getDepth();
        assertTrue(labels.contains("0"));
        // depth / 10 * 10 rounds down to whole tens, e.g. 65 gives 60, and the label one step
        // before it, 50, is accepted too.
        assertTrue(labels.contains(String.valueOf(depth / 10 * 10)) || labels.contains(String.valueOf(depth / 10 * 10 - 10)));
        float tenMm = ticks.get(2) - ticks.get(1); // the first tick is drawn 1 px down
        // Ten millimetres span 10 * height / depth pixels, e.g. 100 px for a 600 px image 60 mm
        // deep, within half a pixel.
        assertEquals(10.0 * activity.surfaceView.getHeight() / depth, tenMm, 0.5);
    }
}
