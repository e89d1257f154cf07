/*
 * Handles agreement in the probe heating dialog by turning temperature optimization off, writing
 * this to the probe if it supports it, saving it in preferences and logging the choice.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import lt.Garvavo.EchoWaveA.MainActivity;

public final class TemperatureAgreeListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public TemperatureAgreeListener(MainActivity activity) {

        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        MainActivity mainActivity = this.activity;

        // Any exception, such as one from a missing probe device, is ignored and skips the
        // remaining steps.
        try {
            mainActivity.temperatureMode = 0;
            // A calibration value of -999999 means the probe has no region 100, so the mode is not
            // written to it.
            if (mainActivity.probeDevice.getCalibrationValue(100) != -999999)
                mainActivity.probeDevice.setRegion(100, mainActivity.temperatureMode);

            {
                // Stored under temperature_optimization_mode in the private EWA preferences;
                // commit writes synchronously.
                mainActivity.preferences = mainActivity.getSharedPreferences("EWA", Context.MODE_PRIVATE);

                if (mainActivity.preferences != null) {
                    SharedPreferences.Editor editor = mainActivity.preferences.edit();
                    if (editor != null) {
                        editor.putInt("temperature_optimization_mode", mainActivity.temperatureMode);
                        editor.commit();
                    }
                }
            }

            AppLog.writeLog(true, true,
                    "Prolonged continuous scanning may cause probe heating over norm. [Agree]");
            // The mode was just set to 0, so this line always logs OFF.
            AppLog.writeLog(true, true,
                    "Temperature optimization: " + (mainActivity.temperatureMode == 1 ? "ON" : "OFF"));
        } catch (Exception e) { }
    }
}
