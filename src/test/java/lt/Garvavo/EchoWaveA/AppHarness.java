/*
 * Builds MainActivity through Robolectric, wraps its surface view in a GlSurfaceStandin, and
 * simulates plugging and pulling a probe by broadcasting the USB attach and detach intents. Work
 * is posted to the paused main looper, so each action is followed by idle() or waitFor() to drain
 * it. close() must run last: it unplugs any probe still present before it destroys the surface and
 * the activity.
 */
package lt.Garvavo.EchoWaveA;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.host.GlSurfaceStandin;
import standin.probe.ProbeStandin;

/** The app as a test drives it: MainActivity, its GL surface stand-in and a plugged stand-in probe. */
final class AppHarness {
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    final GlSurfaceStandin surface = GlSurfaceStandin.create(activity.surfaceView);
    ProbeStandin probe;

    /** Plugs a probe and waits until its driver reports the probe code. */
    AppHarness plug(int productId, int probeCode) throws Exception {
        probe = ProbeStandin.plug(activity, productId, probeCode);
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, probe.device));
        // The driver opens the probe asynchronously, so this polls until the activity holds a
        // device that already reports the expected probe code.
        waitFor(() -> activity.probeDevice != null && activity.probeDevice.getProbeCode(false) == probeCode);
        return this;
    }

    void unplug() throws Exception {
        // The detach broadcast is sent and drained first, so the activity releases its driver
        // while the device still exists; only then is the probe itself removed.
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, probe.device));
        idle();
        probe.unplug();
        probe = null;
    }

    void close() throws Exception {
        // A test that already unplugged leaves probe null, so close does not detach a second time.
        if (probe != null) {
            unplug();
        }
        surface.destroy();
        controller.pause().stop().destroy();
    }

    /** A touch on the image from (x1, y1) to (x2, y2). */
    void drag(float x1, float y1, float x2, float y2) {
        long time = SystemClock.uptimeMillis();
        activity.surfaceView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x1, y1, 0));
        // Ten evenly spaced moves 10 ms apart, e.g. from x 250 to 150 they land at 240, 230 and so
        // on down to 150; the up event follows 110 ms after the down.
        for (int i = 1; i <= 10; i++) {
            activity.surfaceView.dispatchTouchEvent(MotionEvent.obtain(time, time + 10 * i, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
        }
        activity.surfaceView.dispatchTouchEvent(MotionEvent.obtain(time, time + 110, MotionEvent.ACTION_UP, x2, y2, 0));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (at most 10 s). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round drains the looper and sleeps 20 ms so background threads can progress; 500
        // rounds cap the wait at about 10 s, after which the final assert fails the test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
