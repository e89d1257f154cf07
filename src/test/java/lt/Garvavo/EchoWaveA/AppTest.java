/*
 * Drives MainActivity through AppHarness to check the screen shown without a probe and what
 * plugging and unplugging probes does. The product id passed to plug decides which driver class
 * the activity creates, and the probe code decides the name at the end of the title. The @After
 * hook closes the harness only if a test created one.
 */
package lt.Garvavo.EchoWaveA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.render.InstinctCDevice;
import app.render.UltrasoundDevice;
import app.render.UltrasoundDevice2;

/** The main screen, and probes coming and going. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private AppHarness app;

    @After
    public void close() throws Exception {
        if (app != null) {
            app.close();
        }
    }

    @Test
    public void startsWithTheImageTheControlsAndTheNoDeviceView() {
        app = new AppHarness();
        AppHarness.idle();
        MainActivity activity = app.activity;
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_device_view_id).getVisibility());
        assertTrue(activity.surfaceView.isShown());
        assertTrue(activity.findViewById(R.id.bpw_mode_button_id).isShown());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.b_controls_panel_basic).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pw_controls_panel).getVisibility());
    }

    @Test
    public void aProbeIsOpenedByTheDriverItsProductIdPicksAndDetachShowsTheNoDeviceView() throws Exception {
        app = new AppHarness().plug(0x343E, 53);
        MainActivity activity = app.activity;
        assertTrue(activity.probeDevice instanceof UltrasoundDevice2);
        AppHarness.waitFor(() -> activity.getTitle().toString().endsWith(" - C5-2R60S-3")); // the name of code 53
        // The first frame data and the hidden no-device view both arrive after the title, so this
        // is a separate wait.
        AppHarness.waitFor(() -> activity.bFrameData != null && activity.findViewById(R.id.no_device_view_id).getVisibility() == View.GONE);

        app.unplug();
        // unplug has already drained the detach, so the driver reference must be cleared by now.
        assertNull(activity.probeDevice);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_device_view_id).getVisibility());

        // A second probe on the same activity must get a new driver of another class,
        // InstinctCDevice for product id 0x3443.
        app.plug(0x3443, 54);
        assertTrue(activity.probeDevice instanceof InstinctCDevice);
        AppHarness.waitFor(() -> activity.getTitle().toString().endsWith(" - L12-5L40S-3")); // the name of code 54
    }

    @Test
    public void aDeviceThatFoundNoProbeIsClosedAndStoppedOnDetach() throws Exception {
        // Probe code 0 gives a device that found no probe, yet its scan and power threads still
        // start.
        app = new AppHarness().plug(0x3445, 0);
        UltrasoundDevice device = (UltrasoundDevice) app.activity.probeDevice;
        AppHarness.waitFor(() -> device.scanThread != null && device.powerThread != null);
        // The threads are kept in locals so they can still be checked after the unplug, which must
        // clear the connection and let both threads end.
        Thread scan = device.scanThread, power = device.powerThread;
        app.unplug();
        assertNull(device.usbConnection);
        AppHarness.waitFor(() -> !scan.isAlive() && !power.isAlive());
    }
}
