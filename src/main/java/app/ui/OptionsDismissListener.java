/*
 * Re-syncs MainActivity once the options dialog closes. It flushes settings, clamps line density
 * and restarts scanning if scanning is active. It then refreshes shared state, toolbar, controls
 * and indicators, and restarts the idle timer. Each step reads and writes fields on the activity,
 * so the order matters. An exception anywhere in the outer block skips the remaining steps and is
 * logged.
 */
package app.ui;

import android.content.DialogInterface;

import lt.Garvavo.EchoWaveA.MainActivity;

/**
 * Re-applies scanning settings once the options dialog is dismissed.
 */
public final class OptionsDismissListener implements DialogInterface.OnDismissListener {
    public final MainActivity target;

    public OptionsDismissListener(MainActivity target) {
        this.target = target;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        MainActivity mainActivity = target;
        try {
            if (mainActivity.usgSettings != null) {
                mainActivity.usgSettings.flush();
            }
            int line_density;

            line_density = mainActivity.lineDensity;
            if (mainActivity.scanArea != null) {
                int scan_max = mainActivity.getMaxLineDensity();
                // Line density is kept within 10..getMaxLineDensity(); with a maximum of 64, a
                // stored 5 becomes 10 and 80 becomes 64. This runs only when scanArea exists.
                if (line_density < 10)
                    line_density = 10;
                else if (line_density > scan_max)
                    line_density = scan_max;
                mainActivity.lineDensity = line_density;
                mainActivity.applyLineDensity();
            }

            if (mainActivity.scanningActive) {
                try {
                    System.gc();
                } catch (Exception ex) {
                }

                // -1 stands for no probe device, so a missing device falls into the full
                // reinitialize branch below.
                int iCurrentScanLines = -1;
                if (mainActivity.probeDevice != null)
                    iCurrentScanLines = mainActivity.probeDevice.getNumBeams();
                if (iCurrentScanLines <= 0) {
                    mainActivity.reinitializeScanning(true);
                    mainActivity.restartScanning(false);
                }
                else if (mainActivity.lineDensityMode == 1){
                    // In mode 1 the beam count is captured before the restart and compared after
                    // it. If the count did not change, density is reset from the preset.
                    // previousScanLines returns to -1 afterwards.
                    if (mainActivity.probeDevice != null)
                        mainActivity.previousScanLines = mainActivity.probeDevice.getNumBeams();
                    mainActivity.restartScanning(false);
                    if (mainActivity.probeDevice != null)
                        iCurrentScanLines = mainActivity.probeDevice.getNumBeams();
                    if (mainActivity.previousScanLines == iCurrentScanLines) {
                        int iValue = MainActivity.lineDensityForPreset(mainActivity.lineDensityPreset);
                        mainActivity.setLineDensity(iValue);
                    }
                    mainActivity.previousScanLines = -1;
                    mainActivity.setScanLines(iCurrentScanLines);
                    mainActivity.applyScanLines();
                }
                else
                    mainActivity.restartScanning(false);

                if (mainActivity.usgSettings != null)
                    mainActivity.usgSettings.flush();

                if (mainActivity.toneProcessor != null)
                    mainActivity.toneProcessor.resetFrameData();
                if (mainActivity.usgProcPW != null)
                    mainActivity.usgProcPW.reset();
            }
            // The data list is cleared and the pending-options flag dropped only when a probe
            // device exists.
            if (mainActivity.probeDevice != null) {
                mainActivity.probeDevice.clearDataList();
                mainActivity.setOptionsPending(false);
            }
            MainActivity.updateSharedState();
            mainActivity.updateToolbar();
            mainActivity.updateControls();
            mainActivity.updateIndicators();
            mainActivity.startIdleTimer();
            try {
                // A failure of this post is logged under its own tag and does not reach the outer
                // handler.
                mainActivity.runOnUiThread(new MainActivityTask(mainActivity, 9));
            } catch (Exception ex) {
                AppLog.logError("MainActivity.hideOptionsWaitImage", ex, true);
            }
        } catch (Exception ex) {
            AppLog.logError("ShowPresetsDialog; onDismiss", ex, true);
        }
    }
}
