/*
 * Applies a processing mode to MainActivity and refreshes its controls, or only refreshes buttons,
 * depending on kind.
 */
package app.ui;

import lt.Garvavo.EchoWaveA.MainActivity;

public final class ModeChangeTask implements Runnable {

    public final int kind;
    public final MainActivity activity;
    public final int mode;

    public ModeChangeTask(MainActivity activity, int mode, int kind) {

        this.kind = kind;
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void run() {

        switch (this.kind) {

            case 0: {

                MainActivity mainActivity = this.activity;
                int tmpMode = this.mode;

                // The comparison uses procMode as it stands before applyProcMode runs, so the
                // preset is reset only when the mode differs.
                if (mainActivity.procMode != tmpMode)
                    mainActivity.resetPreset(1);

                // Steps run in a fixed order: the mode is applied, filter tables are rebuilt for
                // it, processing settings follow, and only then are the views updated.
                mainActivity.applyProcMode(tmpMode);
                if (mainActivity.usgProcB != null)
                    mainActivity.usgProcB.initFilterTables(tmpMode);
                mainActivity.applyProcSettings();

                mainActivity.updateBModeControls();
                mainActivity.updateLabels();
                mainActivity.updateMenus();
                mainActivity.updateDisplay();
                mainActivity.updateControls(true);

                mainActivity.refreshUi();
                break;
            }
            default: {

                MainActivity mainActivity = this.activity;
                int holderNo = this.mode;

                // Any kind other than 0 refreshes buttons, and only when mode is 1.
                if (holderNo == 1) {

                    mainActivity.updateButtons();
                }
                break;
            }
        }
    }
}
