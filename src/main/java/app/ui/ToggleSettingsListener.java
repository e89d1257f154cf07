/*
 * Handles more option switches of MainActivity, choosing the option by kind. The options are frame
 * rate display, temperature optimization, start on device connection, power saving on freeze, and
 * freeze on startup for any other kind. Each handler looks up its switch in optionsView, turns its
 * checked state into 0 or 1, and saves it under its own key in the "EWA" preferences. Some
 * handlers also store the value in a field or send it to the probe device. Turning temperature
 * optimization off goes through a confirmation dialog instead of being applied here.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.CompoundButton;
import android.widget.Switch;

import lt.Garvavo.EchoWaveA.MainActivity;
import lt.Garvavo.EchoWaveA.R;

/**
 * Handles the option switches of the main activity's options view, selected by kind.
 */
public final class ToggleSettingsListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final MainActivity target;

    public ToggleSettingsListener(MainActivity target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        switch (kind) {
            case 0:
                // onShowScanningFrameRateCheckChanged
                if (true) {
                    MainActivity mainActivity = target;
                    try {
                        if (mainActivity.optionsView != null) {
                            Switch panel_show_scanning_frequency = (Switch)mainActivity.optionsView.findViewById(R.id.show_ultrasound_frame_rate);
                            if (panel_show_scanning_frequency != null) {

                                // Reset to 0 first, so the field is 0 or 1 whatever its earlier
                                // value; nothing beyond the field and the preference changes.
                                mainActivity.showUltrasoundFrameRate = 0;
                                if (panel_show_scanning_frequency.isChecked())
                                    mainActivity.showUltrasoundFrameRate = 1;

                                // Mode 0 is MODE_PRIVATE; the fetched preferences replace the
                                // activity's preferences field.
                                mainActivity.preferences = mainActivity.getSharedPreferences("EWA", 0);
                                if (mainActivity.preferences != null) {
                                    SharedPreferences.Editor editor = mainActivity.preferences.edit();
                                    if (editor != null) {
                                        editor.putInt("show_ultrasound_frame_rate", mainActivity.showUltrasoundFrameRate);
                                        editor.commit();
                                    }
                                }

                            }
                        }
                    } catch (Exception ex) {
                        // Errors here are logged with the frame rate tag and do not propagate to
                        // the switch.
                        AppLog.logError("MainActivity.onShowScanningFrameRateCheckChanged:", ex,true);
                    }
                    return;
                }
            case 1:
                // onUseTemperatureOptimizationClick
                if (true) {
                    MainActivity mainActivity = target;
                    try {
                        // Every kind except 0 needs a probe device; without one, the change is not
                        // stored at all.
                        if (mainActivity.probeDevice != null && mainActivity.optionsView != null) {
                            Switch panel_temperature_optimization = (Switch)mainActivity.optionsView.findViewById(R.id.use_temperature_optimization);
                            if (panel_temperature_optimization != null) {
                                // For example, unchecking gives iNewState 0 and opens the warning,
                                // while checking gives 1 and applies it directly.
                                int iNewState = 0;
                                if (panel_temperature_optimization.isChecked())
                                    iNewState = 1;

                                // Switching off changes no field, device region or preference
                                // here; the disagree listener also receives the switch.
                                if (iNewState == 0) {
                                    // Turning it off needs the user's consent first
                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.instance);
                                    alertDialog.setTitle(R.string.warning);
                                    alertDialog.setMessage(mainActivity.getResources().getString(R.string.prolonged_scanning_may_cause_heating));
                                    // With cancelable set to false, the dialog cannot be dismissed
                                    // by back press or an outside touch, so one of the two buttons
                                    // must be chosen.
                                    alertDialog.setCancelable(false);
                                    alertDialog.setPositiveButton(R.string.agree, new TemperatureAgreeListener(mainActivity));
                                    alertDialog.setNegativeButton(R.string.disagree, new TemperatureDisagreeListener(mainActivity, panel_temperature_optimization));
                                    AlertDialog dialog = alertDialog.create();
                                    if (dialog != null)
                                        dialog.show();
                                }
                                else {
                                    // Only the on state reaches this branch, so temperatureMode
                                    // becomes 1 and the log always reads ON.
                                    mainActivity.temperatureMode = iNewState;
                                    // When getCalibrationValue(100) returns -999999, the region
                                    // write and the log line are skipped, but the preference is
                                    // still saved below.
                                    if (mainActivity.probeDevice.getCalibrationValue(100) != -999999) {
                                        mainActivity.probeDevice.setRegion(100, mainActivity.temperatureMode);
                                        AppLog.writeLog(true,true,"Temperature optimization: " + (mainActivity.temperatureMode == 1?"ON":"OFF"));
                                    }

                                    mainActivity.preferences = mainActivity.getSharedPreferences("EWA", 0);
                                    if (mainActivity.preferences != null) {
                                        SharedPreferences.Editor editor = mainActivity.preferences.edit();
                                        if (editor != null) {
                                            editor.putInt("temperature_optimization_mode", iNewState);
                                            // commit() writes synchronously; its result is
                                            // ignored.
                                            editor.commit();
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // Exceptions from building the dialog, the device calls or the save are
                        // all logged under one tag.
                        AppLog.logError("MainActivity.onUseTemperatureOptimizationClick:", ex, true);
                    }
                    return;
                }
            case 2:
                // onStartAppOnDeviceConnectionCheckChanged
                if (true) {
                    MainActivity mainActivity = target;
                    try {
                        if (mainActivity.probeDevice != null && mainActivity.optionsView != null) {
                            Switch panel_start_app_on_device_connection = (Switch)mainActivity.optionsView.findViewById(R.id.start_app_on_device_connection);
                            if (panel_start_app_on_device_connection != null) {

                                // The value is 0 when unchecked and 1 when checked; for example,
                                // checking the switch stores 1 both in the static field and under
                                // its key.
                                int iNewState = 0;
                                if (panel_start_app_on_device_connection.isChecked())
                                    iNewState = 1;
                                // startAppOnDeviceConnection is static, so the value is shared
                                // across activity instances.
                                MainActivity.startAppOnDeviceConnection = iNewState;

                                mainActivity.preferences = mainActivity.getSharedPreferences("EWA", 0);
                                SharedPreferences.Editor editor = mainActivity.preferences.edit();
                                editor.putInt("start_app_on_device_connection", MainActivity.startAppOnDeviceConnection);
                                editor.commit();
                            }
                        }
                    } catch (Exception ex) {
                        AppLog.logError("MainActivity.onStartAppOnDeviceConnectionCheckChanged:", ex, true);
                    }
                    return;
                }
            case 3:
                // onUseOnFreezePowerSavingClick
                if (true) {
                    MainActivity mainActivity = target;
                    try {
                        // Without a probe device nothing is stored, since this kind also writes
                        // region 101.
                        if (mainActivity.probeDevice != null && mainActivity.optionsView != null) {
                            Switch panel_use_on_freeze_power_saving = (Switch)mainActivity.optionsView.findViewById(R.id.use_on_freeze_power_saving);
                            if (panel_use_on_freeze_power_saving != null) {
                                int use_on_freeze_power_saving = 0;
                                if (panel_use_on_freeze_power_saving.isChecked())
                                    use_on_freeze_power_saving = 1;
                                // freezePowerSaving is read by InputEventAdapter kinds 2 and 3,
                                // which only touch the idle timer when it equals 1.
                                mainActivity.freezePowerSaving = use_on_freeze_power_saving;
                                // The device gets region 101 before the preference is saved, so a
                                // failure in that call skips the save.
                                mainActivity.probeDevice.setRegion(101, mainActivity.freezePowerSaving);
                                mainActivity.preferences = mainActivity.getSharedPreferences("EWA", 0);
                                if (mainActivity.preferences != null) {
                                    SharedPreferences.Editor editor = mainActivity.preferences.edit();
                                    if (editor != null) {
                                        editor.putInt("on_freeze_power_saving_mode", use_on_freeze_power_saving);
                                        editor.commit();
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        AppLog.logError("MainActivity.onUseOnFreezePowerSavingClick:", ex, true);
                    }
                    return;
                }
            default:
                // onUseOnStartupFreezeClick
                if (true) {
                    MainActivity mainActivity = target;
                    try {
                        if (mainActivity.probeDevice != null && mainActivity.optionsView != null) {
                            Switch panel_use_on_startup_freeze = (Switch)mainActivity.optionsView.findViewById(R.id.use_on_startup_freeze);
                            if (panel_use_on_startup_freeze != null) {
                                // The state is only saved under use_on_startup_freeze; no activity
                                // field or device region is set.
                                int use_on_startup_freeze = 0;
                                if (panel_use_on_startup_freeze.isChecked())
                                    use_on_startup_freeze = 1;
                                // Preferences are fetched afresh each time, as in the other kinds.
                                mainActivity.preferences = mainActivity.getSharedPreferences("EWA", 0);
                                SharedPreferences.Editor editor = mainActivity.preferences.edit();
                                editor.putInt("use_on_startup_freeze", use_on_startup_freeze);
                                editor.commit();
                            }
                        }
                    } catch (Exception ex) {
                        // Lookup, fetch and save errors are logged under the startup freeze tag.
                        AppLog.logError("MainActivity.onUseOnStartupFreezeClick:", ex, true);
                    }
                    return;
                }
        }
    }
}
