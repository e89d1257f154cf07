/*
 * Forwards a surface gesture to MainActivity.instance, calling onSurfaceScroll for mode 0 and
 * onSurfaceScale for any other mode; instance must be non-null when this runs.
 */
package app.ui;

import lt.Garvavo.EchoWaveA.MainActivity;

public final class SimpleActionRunnable implements Runnable {

    public final int mode;

    public SimpleActionRunnable(int action) {
        this.mode = action;
    }

    @Override
    public final void run() {

        switch (mode) {
            case 0:
                MainActivity.instance.onSurfaceScroll();
                break;
            default:
                MainActivity.instance.onSurfaceScale();
                break;
        }

    }

}
