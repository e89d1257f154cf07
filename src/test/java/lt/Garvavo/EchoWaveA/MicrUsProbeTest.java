package lt.Garvavo.EchoWaveA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import app.ui.FrameSettingsRunnable;
import standin.probe.ProbeStandin;

/** M and PW modes with the stand-in B/M/PW probe (MicrUsDevice), through the app. */
@RunWith(RobolectricTestRunner.class)
public class MicrUsProbeTest {

    private MainActivity activity;
    private ProbeStandin probe;

    private void attachProbe() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        probe = ProbeStandin.plug(activity, ProbeStandin.MICRUS_PRODUCT_ID, 54);
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, probe.device));
        waitFor(() -> activity.pwDevice != null && activity.pwDevice.getProbeCode(false) == 54);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static boolean anySet(byte[] data) {
        if (data != null) {
            for (byte b : data) {
                if (b != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    @After
    public void unplug() throws Exception {
        if (probe != null) {
            activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, probe.device));
            shadowOf(Looper.getMainLooper()).idle();
            probe.unplug();
        }
    }

    @Test
    public void bPlusMFillsTheMImage() throws Exception {
        attachProbe();
        activity.findViewById(R.id.bm_mode_button_id).performClick();
        waitFor(() -> anySet(activity.toneProcessor.frameBuffer));
    }

    @Test
    public void bPlusPwFillsTheSpectrumAndPlaysTheSound() throws Exception {
        AtomicLong loudSamples = new AtomicLong();
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> {
            for (int i = 0; i + 1 < audio.length; i += 2) {
                if (Math.abs((short) ((audio[i] & 0xff) | audio[i + 1] << 8)) > 100) {
                    loudSamples.incrementAndGet();
                }
            }
        });
        attachProbe();
        activity.findViewById(R.id.bpw_mode_button_id).performClick();
        waitFor(() -> anySet(activity.usgProcPW.frameBuffer) && loudSamples.get() > 0);
    }

    @Test
    public void movingThePwGateChangesWhatTheDeviceIsTold() throws Exception {
        attachProbe();
        activity.findViewById(R.id.bpw_mode_button_id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, probe.lastRequest(0xB9, 0x0100)[0]); // B+PW
        activity.runOnUiThread(new FrameSettingsRunnable(40, 17)); // the gate dragged to line 40, 17 mm deep
        shadowOf(Looper.getMainLooper()).idle();
        byte[] config = probe.lastRequest(0xB9, 0x0100);
        assertEquals(17, config[2]);
        assertEquals(40, config[6]);
    }
}
