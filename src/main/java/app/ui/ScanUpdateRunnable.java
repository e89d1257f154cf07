/*
 * Runs one gesture step on MainActivity for the surface view held in target. Kind 0 advances the
 * crude VGA value of the touched TGC line once the swipe has moved far enough. Any other kind
 * steps a value up or down by comparing the recorded edge positions, then applies it.
 */
package app.ui;

import lt.Garvavo.EchoWaveA.MainActivity;
import lt.Garvavo.EchoWaveA.UsgSurfaceView;

/**
 * Applies touch gestures on the surface view to the main activity, selected by kind.
 */
public final class ScanUpdateRunnable implements Runnable {
    public final int kind;
    public final UsgSurfaceView target;

    public ScanUpdateRunnable(UsgSurfaceView target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        boolean isUp = false;
        switch (kind) {
            case 0:
                // Steps the crude VGA value of the touched line once the scroll passes a small threshold
                if (true) {
                    UsgSurfaceView usgSurfaceView = target;
                    if (usgSurfaceView.tgcSelectedPoint >= 1) {
                        // The swipe counter must pass 2 in either direction; it is reset to 0, so
                        // the next step needs a fresh run of swipes.
                        if (Math.abs(usgSurfaceView.tgcSwipeCount) > 2) {
                            usgSurfaceView.tgcSwipeCount = 0;
                            MainActivity mainActivity = MainActivity.instance;
                            int touchedLine = usgSurfaceView.tgcLastPoint;
                            int direction = usgSurfaceView.tgcDirection;
                            if (mainActivity.probeDevice != null && mainActivity.crudeVga != null) {

                                int[] iNewCrudeVGA =  mainActivity.probeDevice.getTgcValues();
                                int index = touchedLine - 1;
                                if (touchedLine > 0 && touchedLine <= mainActivity.crudeVga.length) {
                                    int stepIndex = mainActivity.findStepIndex(iNewCrudeVGA,mainActivity.crudeVga[index],direction);
                                    // A negative index from findStepIndex leaves both the value
                                    // and the device untouched.
                                    if (stepIndex >= 0) {
                                        mainActivity.crudeVga[index] = iNewCrudeVGA[stepIndex];
                                        mainActivity.probeDevice.setTgc(mainActivity.crudeVga);
                                    }
                                }
                            }
                            // refreshVga runs even when no device or VGA array is present.
                            mainActivity.refreshVga();
                        }
                    }
                    return;
                }
            default:
                if (true) {
                    UsgSurfaceView usgSurfaceView = target;
                    int i = UsgSurfaceView.COLOR_BLACK;
                    MainActivity mainActivity = MainActivity.instance;
                    // Equal Y values count as up, giving +1; otherwise the step is -1.
                    if (usgSurfaceView.pwEdgeUpY <= usgSurfaceView.pwEdgeDownY)
                        isUp = true;
                    mainActivity.stepValue(isUp ? 1:-1);
                    mainActivity.applyStep();
                    return;
                }
        }
    }
}
