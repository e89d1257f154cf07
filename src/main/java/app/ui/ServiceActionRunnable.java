/*
 * Applies a stored progress value to the shared MainActivity instance, first setting it and then
 * applying it through the first or second service parameter, depending on kind.
 */
package app.ui;

import lt.Garvavo.EchoWaveA.MainActivity;

/**
 * Applies a service parameter value to the main activity; kind 0 sets the first parameter,
 * any other kind the second.
 */
public final class ServiceActionRunnable implements Runnable {
    public final int kind;
    public final int value;

    public ServiceActionRunnable(int value, int kind) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                if (true) {
                    int progress = value;
                    MainActivity activity = MainActivity.instance;
                    // The setter runs before the apply call, so the apply step sees the new value.
                    activity.setServiceParam1(progress);
                    activity.applyServiceParam1();
                    return;
                }
            default:
                if (true) {
                    int progress = value;
                    MainActivity activity = MainActivity.instance;
                    // Every kind other than 0 lands here.
                    activity.setServiceParam2(progress);
                    activity.applyServiceParam2();
                    return;
                }
        }
    }
}
