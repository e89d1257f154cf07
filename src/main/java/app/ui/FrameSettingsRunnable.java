/*
 * Pushes a frame parameter into the shared MainActivity instance, folds the stored value into the
 * current rx delay, then refreshes the frame controls and view.
 */
package app.ui;

import app.render.UsgSettings;
import lt.Garvavo.EchoWaveA.MainActivity;

/**
 * Applies a frame parameter and a derived frame value to the main activity.
 */
public final class FrameSettingsRunnable implements Runnable {
    public final int parameter;
    public final int value;

    public FrameSettingsRunnable(int parameter, int value) {
        this.parameter = parameter;
        this.value = value;
    }

    @Override
    public final void run() {
        int i = parameter;
        MainActivity mainActivity = MainActivity.instance;
        mainActivity.setFrameParameter(i);
        UsgSettings settings = mainActivity.usgSettings;
        // Without settings, the rx delay and frameValue are left as they are, but the controls and
        // view still refresh.
        if (settings != null) {
            mainActivity.frameValue = MainActivity.combineFrameValue(settings.getRxDelay(), value);
            mainActivity.usgSettings.setRxDelay(mainActivity.frameValue);
        }
        mainActivity.updateFrameControls();
        mainActivity.refreshFrameView();
    }
}
