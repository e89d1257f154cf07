/*
 * Each test runs on a probe plugged with product id 0x3445 and code 54, and waits until the frame
 * width is known and a frame has been rendered, so the surface geometry that touches rely on is
 * set. A command is chosen by clicking the view tagged with its number, and the step buttons then
 * change the chosen parameter; touches go straight to the surface view. Each test checks that a
 * change reaches both the activity's state and the probe driver.
 */
package lt.Garvavo.EchoWaveA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Parameter commands, TGC, zoom, measurements and auto optimisation on a B probe. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    private AppHarness app;
    private MainActivity activity;

    @Before
    public void plug() throws Exception {
        app = new AppHarness().plug(0x3445, 54); // a linear probe: the depth spans the image height
        activity = app.activity;
        AppHarness.waitFor(() -> activity.frameWidth > 0 && activity.renderer.frameCounter.get() > 0);
    }

    @After
    public void close() throws Exception {
        app.close();
    }

    private void command(int id) {
        // Command buttons are found anywhere in the window by their tag, which is the command
        // number as a string.
        activity.getWindow().getDecorView().findViewWithTag(String.valueOf(id)).performClick();
        AppHarness.idle();
    }

    private void step(boolean up) {
        activity.findViewById(up ? R.id.step_up_button_id : R.id.step_down_button_id).performClick();
        AppHarness.idle();
    }

    @Test
    public void aFrequencyStepFromItsButtonReachesTheProbeAndTheLabel() {
        int[] frequencies = activity.probeDevice.getFrequencyValues();
        // Records the current frequency's index, so one step up should give the next entry; the
        // list needs a higher entry for that to exist.
        int index = MainActivity.findIndex(frequencies, activity.probeDevice.getFrequency());
        command(2);
        step(true);
        assertEquals(frequencies[index + 1], activity.probeDevice.getFrequency());
        String label = ((Button) activity.findViewById(R.id.frequency_button2_id)).getText().toString();
        // The label ends with the frequency in MHz as Java prints a double, e.g. 5000000 gives
        // "5.0 MHz".
        assertTrue(label, label.endsWith(frequencies[index + 1] / 1e6 + " MHz"));
    }

    @Test
    public void holdingTheTgcStripThenDraggingStepsTheProbesTgcAtThatPoint() throws Exception {
        long time = SystemClock.uptimeMillis();
        activity.surfaceView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 200, 150, 0));
        // Holding the press at (200, 150) switches the surface to command 16 after a delay, so
        // this waits for that switch instead of a fixed time.
        AppHarness.waitFor(() -> activity.surfaceView.command == 16);
        activity.surfaceView.dispatchTouchEvent(MotionEvent.obtain(time, time + 1500, MotionEvent.ACTION_UP, 200, 150, 0));
        // paintOverlay fills tgcPointY with the current height of each TGC point, which the drag
        // below needs.
        activity.surfaceView.paintOverlay();
        int point = 2;
        int before = activity.probeDevice.getTgcArray()[point];
        float y = activity.surfaceView.tgcPointY[point];
        // A 100 px leftward drag at the point's height lowers that TGC point, and the activity's
        // crudeVga entry must match what the probe received.
        app.drag(250, y, 150, y);
        assertTrue(activity.probeDevice.getTgcArray()[point] < before);
        assertEquals(activity.crudeVga[point], activity.probeDevice.getTgcArray()[point]);
    }

    @Test
    public void aZoomStepZoomsTheBProcessorAndATapResetsIt() {
        command(15);
        step(true);
        // One step up raises the B processor's zoom gain from 1 to 1.02.
        assertEquals(1.02f, activity.usgProcB.gain, 1e-4);
        // Clearing the command first makes the next tap a plain touch, which resets the zoom to 1.
        activity.surfaceView.setCommand(0, 0);
        app.drag(310, 200, 310, 200);
        assertEquals(1f, activity.usgProcB.gain, 1e-4);
    }

    @Test
    public void aBDistanceMeasurementGivesTheDistanceBetweenTwoTouches() {
        command(117);
        // Two taps at the same x, 150 px apart, mark the two ends of the measurement.
        app.drag(310, 100, 310, 100);
        app.drag(310, 250, 310, 250);
        List<String> texts = new ArrayList<>();
        // A Canvas subclass records every drawText call, so the measurement labels can be read
        // without rendering anything.
        activity.surfaceView.drawFrameB(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float textY, Paint paint) {
                texts.add(text);
            }
        }, new Paint());
        // Scales the 150 px gap by depth per view height, e.g. depth 60 over a height of 600 gives
        // "1: 15.0 mm".
        double expected = 150.0 * activity.probeDevice.getDepth() / activity.surfaceView.getHeight();
        assertTrue(texts.toString(), texts.contains(String.format(java.util.Locale.US, "1: %.1f mm", expected)));
    }

    @Test
    public void autoOptimisationWritesGainAndTgcBackToTheProbe() throws Exception {
        int[] tgcBefore = activity.probeDevice.getTgcArray().clone();
        int gainBefore = activity.probeDevice.getGain();
        // A null view is enough to start optimisation, and the wait ends once it has stopped and
        // marked itself done.
        activity.onAutoOptimizeClick(null);
        AppHarness.waitFor(() -> !activity.autoOptimizing && activity.optimizationDone);
        assertNotEquals(gainBefore, activity.probeDevice.getGain());
        // The gain and TGC written to the probe must equal the values the B processor settled on,
        // and both must differ from where they started.
        assertEquals(activity.usgProcB.currentGain, activity.probeDevice.getGain());
        assertNotEquals(Arrays.toString(tgcBefore), Arrays.toString(activity.probeDevice.getTgcArray()));
        assertEquals(Arrays.toString(activity.usgProcB.tgcLevels), Arrays.toString(activity.probeDevice.getTgcArray()));
    }
}
