package app.render;

import android.os.SystemClock;

/**
 * Steps the written power value toward the target in powerCode on its own thread, until powerThread
 * is interrupted.
 */
public final class DevicePollTask implements Runnable {
    public final UltrasoundDevice device;

    public DevicePollTask(UltrasoundDevice device) {
        this.device = device;
    }

    @Override
    public final void run() {
        boolean useShortSleep;
        int powerIncrement;
        try {

            while (!device.powerThread.isInterrupted()) {
                // a lower target is written at once
                if (device.powerCode < device.powerValue) {
                    // Going down needs no ramp, so the target is written in one go and followed by
                    // a 50 ms pause.
                    device.writePowerValue(device.powerCode);
                    useShortSleep = true;
                } else {
                    useShortSleep = false;
                }
                while (true) {
                    if (useShortSleep) {
                        SystemClock.sleep(50);
                        useShortSleep = false;
                        continue;
                    }
                    // a higher target is approached in steps while the value is below 228
                    if ((device.powerValue < 228) && (device.powerValue < device.powerCode)) {
                        powerIncrement = 4;
                        // Steps of 4 are capped at the target, so 220 toward 230 writes 224, 228,
                        // then stops ramping because 228 is not below 228.
                        device.writePowerValue(device.powerValue + powerIncrement > device.powerCode ? device.powerCode : device.powerValue + powerIncrement);
                        useShortSleep = true;
                        continue;
                    }
                    try {
                        // Once nothing is pending it polls every 50 ms, and an interrupt here ends
                        // the thread.
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        return;
                    }
                    break;
                }
            }

        } catch (Exception e) {
        }
    }

}
