/*
 * Runs the B+M and B+PW modes with the ProbeStandin.MICRUS_PRODUCT_ID product and code 54 by
 * clicking the mode buttons. It then polls the activity's processor buffers, the audio handed to
 * the shadowed AudioTrack, and the configuration the probe last received as its 0xB9/0x0100
 * request.
 */
package lt.Garvavo.EchoWaveA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import standin.probe.ProbeStandin;

/** M and PW modes with the stand-in B/M/PW probe (MicrUsDevice), through the app. */
@RunWith(RobolectricTestRunner.class)
public class MicrUsProbeTest {

    private AppHarness app;
    private MainActivity activity;

    private void attachProbe() throws Exception {
        app = new AppHarness().plug(ProbeStandin.MICRUS_PRODUCT_ID, 54);
        activity = app.activity;
    }

    /**
     * Null counts as empty, so a wait started before a buffer exists keeps polling instead of
     * failing.
     */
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
    public void close() throws Exception {
        app.close();
    }

    @Test
    public void bPlusMFillsTheMImage() throws Exception {
        attachProbe();
        activity.findViewById(R.id.bm_mode_button_id).performClick();
        AppHarness.waitFor(() -> anySet(activity.toneProcessor.frameBuffer));
    }

    @Test
    public void bPlusPwFillsTheSpectrumAndPlaysTheSound() throws Exception {
        AtomicLong loudSamples = new AtomicLong();
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> {
            // Samples are 16-bit little-endian: the low byte is masked and the high byte keeps its
            // sign, and i + 1 < length skips an odd trailing byte. Only magnitudes above 100
            // count, so silent buffers add nothing.
            for (int i = 0; i + 1 < audio.length; i += 2) {
                if (Math.abs((short) ((audio[i] & 0xff) | audio[i + 1] << 8)) > 100) {
                    loudSamples.incrementAndGet();
                }
            }
        });
        attachProbe();
        activity.findViewById(R.id.bpw_mode_button_id).performClick();
        AppHarness.waitFor(() -> anySet(activity.usgProcPW.frameBuffer) && loudSamples.get() > 0);
    }

    @Test
    public void movingThePwGateChangesWhatTheDeviceIsTold() throws Exception {
        attachProbe();
        activity.findViewById(R.id.bpw_mode_button_id).performClick();
        // The drag is turned into millimetres through pixelsPerMm, so both the scale and the PW
        // scan line must exist before it.
        AppHarness.waitFor(() -> activity.surfaceView.pixelsPerMm > 0 && activity.surfaceView.pwScanLineStartX != null);
        byte[] before = app.probe.lastRequest(0xB9, 0x0100);
        assertEquals(4, before[0]); // B+PW
        app.drag(160, 75, 220, 125); // the gate dragged 60 px right and 50 px down
        byte[] config = app.probe.lastRequest(0xB9, 0x0100);
        // 50 px down at, say, 5 px per mm adds 10 mm to byte 2, with 1 mm allowed for rounding.
        assertEquals(before[2] + 50 / activity.surfaceView.pixelsPerMm, config[2], 1); // gate depth in mm
        assertTrue(config[6] > before[6]); // a scan line further right
    }
}
