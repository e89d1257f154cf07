/*
 * Handles refusal in the probe heating dialog: logs the choice and the current optimization state,
 * then turns the given switch back on.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.Switch;

import lt.Garvavo.EchoWaveA.MainActivity;

public final class TemperatureDisagreeListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final Switch       toggle;

    public TemperatureDisagreeListener(MainActivity activity, Switch toggle) {

        this.activity = activity;
        this.toggle   = toggle;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        MainActivity mainActivity = this.activity;
        Switch       tmpSwitch    = this.toggle;

        AppLog.writeLog(true, true, "Prolonged continuous scanning may cause probe heating over norm. [Disagree]");
        AppLog.writeLog(true, true, "Temperature optimization: " + (mainActivity.temperatureMode == 1 ? "ON" : "OFF"));

        // temperatureMode is left unchanged here; only the switch is set back to checked.
        tmpSwitch.setChecked(true);
    }
}
