package lt.Garvavo.EchoWaveA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Freeze and run, auto-freeze after idle, and the frame-rate label. */
@RunWith(RobolectricTestRunner.class)
public class FreezeTest {

    private AppHarness app;
    private MainActivity activity;

    @Before
    public void plug() throws Exception {
        app = new AppHarness().plug(0x3445, 53);
        activity = app.activity;
        // Waiting for a first rendered frame makes a counter that stops later a sign of the
        // freeze, not of a slow start.
        AppHarness.waitFor(() -> activity.renderer.frameCounter.get() > 0);
    }

    @After
    public void close() throws Exception {
        app.close();
    }

    @Test
    public void theFreezeButtonStopsTheFramesAndTellsTheProbe() throws Exception {
        activity.findViewById(R.id.freeze_button_id).performClick();
        assertTrue(activity.frozen);
        assertEquals(0, app.probe.lastRequest(0xB6, 0x0200)[0]);
        // The first sleep lets a frame already in flight land before the count is taken. The 400
        // ms and the looper idle after it give a running renderer time to add frames.
        Thread.sleep(200);
        long frames = activity.renderer.frameCounter.get();
        Thread.sleep(400);
        AppHarness.idle();
        assertEquals(frames, activity.renderer.frameCounter.get());

        activity.findViewById(R.id.freeze_button_id).performClick();
        assertEquals(1, app.probe.lastRequest(0xB6, 0x0200)[0]);
        AppHarness.waitFor(() -> activity.renderer.frameCounter.get() > frames);
    }

    @Test
    public void freezeOnStartupFreezesTheNextProbeAttached() throws Exception {
        // commit writes the option at once, so the replug that follows reads 1.
        activity.getSharedPreferences("EWA", 0).edit().putInt("use_on_startup_freeze", 1).commit();
        app.unplug();
        app.plug(0x3445, 53);
        AppHarness.waitFor(() -> activity.frozen && app.probe.lastRequest(0xB6, 0x0200)[0] == 0);
    }

    @Test
    public void theIdleWatchFreezesAfterTheTimeoutAndSaysSo() throws Exception {
        // Backdates the last activity one second past the timeout; for example, a 5-minute timeout
        // gives a stamp 301 000 ms old.
        MainActivity.lastActivityTime = MainActivity.nowMillis() - activity.idleTimeoutMinutes * 60000L - 1000;
        Thread watch = activity.idleThread;
        // Interrupting only once the watch is asleep makes it wake straight into a check that sees
        // the backdated stamp.
        AppHarness.waitFor(() -> watch.getState() == Thread.State.TIMED_WAITING);
        watch.interrupt(); // wakes the app's watch from its 10 s sleep for its next check
        AppHarness.waitFor(() -> activity.frozen);
        assertEquals(activity.getString(R.string.auto_freeze_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theFrameRateLabelShowsTheRenderedRateAgainstTheProbesRate() throws Exception {
        activity.showUltrasoundFrameRate = 1;
        // Both numbers must be nonzero with no leading zero, e.g. "25/30 FPS".
        AppHarness.waitFor(() -> activity.fpsView.text.matches("[1-9][0-9]*/[1-9][0-9]* FPS"));
    }
}
