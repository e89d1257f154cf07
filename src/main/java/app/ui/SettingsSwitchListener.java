/*
 * Reacts to switches in the options view of a MainActivity. Each kind 0-4 reads the state from the
 * switch found in optionsView and stores 0 or 1 in an activity field. It then saves that value
 * under its own key in the "EWA" preferences and, for some kinds, pushes it to the device or UI.
 * Those kinds do not read the isChecked argument; only the default kind passes it on, to the
 * listener held by a Chip. Kinds 0-4 catch and log their own exceptions, so a failure leaves
 * earlier field writes in place.
 */
package app.ui;

import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.google.android.material.chip.Chip;

import lt.Garvavo.EchoWaveA.MainActivity;
import lt.Garvavo.EchoWaveA.R;

/**
 * Handles the settings switches of the options view (kinds 0-4);
 * any other kind forwards the change to a Chip's own listener.
 */
public final class SettingsSwitchListener implements CompoundButton.OnCheckedChangeListener {

    public final int kind;
    public final KeyEvent.Callback target;  // a MainActivity for kinds 0-4, otherwise a Chip

    public SettingsSwitchListener(KeyEvent.Callback target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (kind) {
            case 0:
                // onShowAllScanningControlsClick
                if (true) {
                    // The cast assumes a MainActivity; any other target throws ClassCastException
                    // outside the try block.
                    MainActivity mainActivity = (MainActivity) target;
                    try {
                        if (mainActivity.optionsView != null) {
                            // The switch is looked up on every change; with no options view or no
                            // such switch, nothing is stored.
                            Switch panel_show_all_scanning_controls = (Switch)mainActivity.optionsView.findViewById(R.id.show_all_scanning_controls);
                            if (panel_show_all_scanning_controls != null) {

                                int show_all_scanning_controls = 0;
                                if (panel_show_all_scanning_controls.isChecked())
                                    show_all_scanning_controls = 1;
                                // panelMode takes the new 0 or 1 before it is saved, so the field
                                // and the preference agree.
                                mainActivity.panelMode = show_all_scanning_controls;
                                // Mode 0 is Context.MODE_PRIVATE; the preferences are fetched
                                // again on each change and stored on the activity.
                                mainActivity.preferences = mainActivity.getSharedPreferences("EWA", 0);

                                if (mainActivity.preferences != null) {
                                    SharedPreferences.Editor editor = mainActivity.preferences.edit();
                                    // The null checks on preferences and editor let a missing
                                    // store skip the save without an exception.
                                    if (editor != null) {
                                        editor.putInt("show_all_scanning_controls", show_all_scanning_controls);
                                        // commit() writes synchronously, and its boolean result is
                                        // not checked.
                                        editor.commit();
                                    }
                                }

                                // Controls are rebuilt only after panelMode has been updated and
                                // saved.
                                mainActivity.updateScanningControls(true);
                            }
                        }
                    } catch (Exception ex) {
                        // Any exception in lookup, save or refresh is logged here, and the method
                        // returns normally.
                        AppLog.logError("MainActivity.onShowAllScanningControlsClick:", ex, true);
                    }
                    return;
                }
            case 1:
                // GPU speckle reduction switch
                if (true) {
                    MainActivity mainActivity = (MainActivity) target;
                    try {
                        if (mainActivity.optionsView != null) {
                            Switch panel_gpu_speckle_reduction = (Switch)mainActivity.optionsView.findViewById(R.id.gpu_speckle_reduction);
                            if (panel_gpu_speckle_reduction != null) {

                                int gpu_speckle_reduction = 0;
                                if (panel_gpu_speckle_reduction.isChecked())
                                    gpu_speckle_reduction = 1;
                                // gpuSpeckleReduction is updated first; saving and applying follow
                                // in that order.
                                mainActivity.gpuSpeckleReduction = gpu_speckle_reduction;
                                mainActivity.preferences = mainActivity.getSharedPreferences("EWA", 0);

                                if (mainActivity.preferences != null) {
                                    SharedPreferences.Editor editor = mainActivity.preferences.edit();
                                    if (editor != null) {
                                        editor.putInt("gpu_speckle_reduction", gpu_speckle_reduction);
                                        editor.commit();
                                    }
                                }

                                // The stored field, not the local, is passed on; both hold the
                                // same 0 or 1.
                                mainActivity.applyGpuSpeckleReduction(mainActivity.gpuSpeckleReduction);
                            }
                        }
                    } catch (Exception ex) {
                        AppLog.logError("MainActivity.onShowScanningFrameRateCheckChanged:", ex, true);
                    }
                    return;
                }
            case 2:
                // onFixScanDirectionCheckChanged
                if (true) {
                    MainActivity mainActivity = (MainActivity) target;
                    try {
                        // Kinds 2 and 4 also need a probe device; here the new state is sent to
                        // region 102 before it is saved.
                        if (mainActivity.probeDevice != null && mainActivity.optionsView != null) {
                            Switch panel_fix_scan_direction = (Switch)mainActivity.optionsView.findViewById(R.id.fix_scan_direction);
                            if (panel_fix_scan_direction != null) {

                                int iNewState = 0;
                                if (panel_fix_scan_direction.isChecked())
                                    iNewState = 1;
                                // fixScanDirection holds 0 or 1 and is read back for both the
                                // device write and the saved value.
                                mainActivity.fixScanDirection = iNewState;
                                mainActivity.probeDevice.setRegion(102, mainActivity.fixScanDirection);

                                mainActivity.preferences = mainActivity.getSharedPreferences("EWA", 0);
                                SharedPreferences.Editor editor = mainActivity.preferences.edit();
                                editor.putInt("fix_scan_direction", mainActivity.fixScanDirection);
                                editor.commit();
                            }
                        }
                    } catch (Exception ex) {
                        // Errors from the device write or the save land here; by then the field
                        // may already hold the new state.
                        AppLog.logError("MainActivity.onFixScanDirectionCheckChanged:", ex, true);
                    }
                    return;
                }
            case 3:
                // onServiceModeCheckChanged
                if (true) {
                    MainActivity mainActivity = (MainActivity) target;
                    try {
                        if (mainActivity.optionsView != null) {
                            Switch panel_service_mode = (Switch)mainActivity.optionsView.findViewById(R.id.service_mode);
                            if (panel_service_mode != null) {
                                // serviceMode is reset to 0 first, then set to 1 if checked, so
                                // the field always ends up 0 or 1.
                                mainActivity.serviceMode = 0;
                                if (panel_service_mode.isChecked())
                                    mainActivity.serviceMode = 1;
                                // Saving has its own try, so a failed save still lets the scanline
                                // limits below be updated.
                                try {
                                    mainActivity.preferences = mainActivity.getSharedPreferences("EWA", 0);
                                    if (mainActivity.preferences != null) {
                                        SharedPreferences.Editor editor = mainActivity.preferences.edit();
                                        editor.putInt("service_mode", mainActivity.serviceMode);
                                        editor.commit();
                                    }
                                } catch (Exception ex) {
                                    AppLog.logError("MainActivity.ServiceModeOptionSave:", ex, true);
                                }
                                try {
                                    int swlDacDVBMaxScanlines;
                                    // maxScanlines is static, so the limit is shared by every
                                    // MainActivity; in service mode it becomes 17 and dacScanlines
                                    // is left as it is.
                                    if (mainActivity.serviceMode == 1) {
                                        MainActivity.maxScanlines = 17;
                                    }
                                    else {
                                        // Outside service mode the scanline setting is clamped to 1..16
                                        MainActivity.maxScanlines = 16;
                                        // For example, a dacScanlines of 17 left over from service
                                        // mode becomes 16, and 0 becomes 1.
                                        if (mainActivity.dacScanlines < 1)
                                            swlDacDVBMaxScanlines = 1;
                                        else if (mainActivity.dacScanlines > MainActivity.maxScanlines)
                                            swlDacDVBMaxScanlines = MainActivity.maxScanlines;
                                        else
                                            swlDacDVBMaxScanlines = mainActivity.dacScanlines;
                                        mainActivity.dacScanlines = swlDacDVBMaxScanlines;

                                        // The clamped value goes to both the field and
                                        // setDacScanlines, and then the scanline controls are
                                        // refreshed.
                                        mainActivity.setDacScanlines(swlDacDVBMaxScanlines);
                                        mainActivity.updateScanlineControls();
                                    }
                                    // Runs in both modes, after any clamping.
                                    mainActivity.updateServiceModeControls();
                                } catch (Exception ex) {
                                    AppLog.logError("MainActivity.UpdateServiceModeParams:", ex, true);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // An exception outside the two inner blocks is logged here instead.
                        AppLog.logError("MainActivity.onServiceModeCheckChanged:", ex, true);
                    }
                    return;
                }
            case 4:
                // onUseAutoFreezeClick
                if (true) {
                    MainActivity mainActivity = (MainActivity) target;
                    try {
                        // A probe device is needed to proceed, even though only the autoFreeze
                        // field and the preference are changed.
                        if (mainActivity.probeDevice != null && mainActivity.optionsView != null) {
                            Switch panel_use_auto_freeze = (Switch)mainActivity.optionsView.findViewById(R.id.use_auto_freeze);
                            if (panel_use_auto_freeze != null) {
                                int use_auto_freeze = 0;
                                if (panel_use_auto_freeze.isChecked())
                                    use_auto_freeze = 1;
                                // autoFreeze is set before the save; no device call follows.
                                mainActivity.autoFreeze = use_auto_freeze;
                                mainActivity.preferences = mainActivity.getSharedPreferences("EWA", 0);
                                if (mainActivity.preferences != null) {
                                    SharedPreferences.Editor editor = mainActivity.preferences.edit();
                                    if (editor != null) {
                                        editor.putInt("use_auto_freeze", use_auto_freeze);
                                        editor.commit();
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        AppLog.logError("MainActivity.onUseAutoFreezeClick:", ex, true);
                    }
                    return;
                }
            default:
                // Chip: forwards to the chip's own listener
                if (true) {
                    // In this branch, target must be a Chip.
                    Chip chip = (Chip) target;
                    // The listener read from chip.k receives the same button and state; nothing
                    // happens when it is null.
                    CompoundButton.OnCheckedChangeListener listener = chip.k;
                    if (listener != null) {
                        listener.onCheckedChanged(buttonView, isChecked);
                    }
                    return;
                }
        }
    }
}
