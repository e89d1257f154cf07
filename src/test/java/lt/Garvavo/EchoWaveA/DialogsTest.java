/*
 * Opens the options and presets dialogs through their buttons and answers the newest AlertDialog
 * through Robolectric's ShadowDialog. Settings are checked both in the "EWA" shared preferences
 * and in the driver, to show that a toggle is stored and applied at once. Presets are saved,
 * restored and deleted through the dialog rows, and a confirmed back press must release the driver
 * and finish the activity. Each test plugs its own probe, and the @After hook closes it.
 */
package lt.Garvavo.EchoWaveA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.Switch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.render.UltrasoundDevice;
import standin.probe.ProbeStandin;

/** The options and presets dialogs, and quitting. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    private AppHarness app;

    @After
    public void close() throws Exception {
        app.close();
    }

    private Switch option(int id) {
        // Each call clicks the options button again, so the switch is looked up in the options
        // view that has just been shown.
        app.activity.findViewById(R.id.options_button_id).performClick();
        return app.activity.optionsView.findViewById(id);
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        AppHarness.idle();
    }

    @Test
    public void anOptionIsStoredAndReachesTheProbe() throws Exception {
        app = new AppHarness().plug(ProbeStandin.MICRUS_PRODUCT_ID, 54);
        option(R.id.fix_scan_direction).setChecked(true);
        assertEquals(1, app.activity.getSharedPreferences("EWA", 0).getInt("fix_scan_direction", 0));
        // The switch takes effect on pwDevice at once, while the dialog is still open.
        assertEquals(1, app.activity.pwDevice.reverseLines);
        app.activity.optionsDialog.dismiss();
        AppHarness.idle();
        // The frame counter must keep rising after the dialog is dismissed, showing that scanning
        // goes on.
        long frames = app.activity.renderer.frameCounter.get();
        AppHarness.waitFor(() -> app.activity.renderer.frameCounter.get() > frames);
    }

    @Test
    public void turningTemperatureOptimisationOffAsksFirstAndOnlyAgreeingTurnsItOff() throws Exception {
        app = new AppHarness().plug(0x3445, 53);
        SharedPreferences stored = app.activity.getSharedPreferences("EWA", 0);
        Switch temperature = option(R.id.use_temperature_optimization);
        assertTrue(temperature.isChecked());
        temperature.setChecked(false);
        // Unchecking does not change anything yet; it first opens this warning.
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.activity.getString(R.string.prolonged_scanning_may_cause_heating), shadowOf(warning).getMessage().toString());
        // Declining puts the switch back on and leaves both the activity's mode and the stored
        // value at 1.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(temperature.isChecked());
        assertEquals(1, app.activity.temperatureMode);
        assertEquals(1, stored.getInt("temperature_optimization_mode", 1));

        temperature.setChecked(false);
        // Agreeing sets both the activity field and the stored preference to 0.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, app.activity.temperatureMode);
        assertEquals(0, stored.getInt("temperature_optimization_mode", 1));
    }

    @Test
    public void aSavedPresetIsRestoredWhenSelectedAndStaysGoneWhenDeleted() throws Exception {
        app = new AppHarness().plug(0x3445, 53);
        MainActivity activity = app.activity;
        int[] depths = activity.probeDevice.getDepthValues();
        // A preset saves the driver's current settings, here the depth at index 1, to tell it
        // apart from the depth at index 3 set later.
        activity.probeDevice.setDepth(depths[1]);
        activity.findViewById(R.id.presets_button_id).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.preset_saved), ShadowToast.getTextOfLatestToast());

        activity.probeDevice.setDepth(depths[3]);
        activity.findViewById(R.id.presets_button_id).performClick();
        ViewGroup rows = activity.presetsView.findViewById(R.id.presets_layout_id);
        ((ViewGroup) rows.getChildAt(0)).getChildAt(0).performClick();
        AppHarness.idle();
        assertEquals(depths[1], activity.probeDevice.getDepth());

        activity.findViewById(R.id.presets_button_id).performClick();
        rows = activity.presetsView.findViewById(R.id.presets_layout_id);
        ((ViewGroup) rows.getChildAt(0)).getChildAt(2).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // Deleting the only preset leaves the key holding an empty string rather than removing it.
        assertEquals("", activity.preferences.getString("presets", null));
    }

    @Test
    public void quittingAfterConfirmationReleasesTheProbe() throws Exception {
        app = new AppHarness().plug(0x3445, 53);
        UltrasoundDevice driver = (UltrasoundDevice) app.activity.probeDevice;
        // Back asks for confirmation; only the positive answer clears probeDevice, leaves the
        // driver not ready and finishes the activity.
        app.activity.onBackPressed();
        AppHarness.idle();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNull(app.activity.probeDevice);
        assertFalse(driver.ready);
        assertTrue(app.activity.isFinishing());
    }
}
