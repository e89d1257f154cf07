/*
 * Forwards a surface gesture to the shared MainActivity.instance: mode 0 is a tap, 1 a double tap
 * and any other value a long press. instance must be set before this runs.
 */
package app.ui;

import lt.Garvavo.EchoWaveA.MainActivity;

public final class ModeRunnable implements Runnable {
    public final int mode;

    public ModeRunnable(int m) {
        this.mode = m;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                MainActivity.instance.onSurfaceTap();
                break;
            case 1:
                MainActivity.instance.onSurfaceDoubleTap();
                break;
            default:
                MainActivity.instance.onSurfaceLongPress();
                break;
        }
    }
}
