/*
 * Power-ramp runnable whose kind picks the device: 0 drives an InstinctCDevice and any other value
 * an UltrasoundDevice2. Each loop runs until that device's powerThread is interrupted, and any
 * exception ends it silently.
 */
package app.render;

import android.os.SystemClock;

public final class WorkerThread implements Runnable  {
 
	public final int kind;

	public final ProbeDevice device;
 
	public WorkerThread(ProbeDevice device, int kind) {
		this.kind = kind;
		this.device = device;
	}

	@Override
	public final void run() {
		
		int i;
		boolean setPwm;
		switch (kind) {
		case 0: 
			// Lower the output power at once; raise it in steps of 4 up to the requested setting (below 228).
			try {
				while (!((InstinctCDevice) this.device).powerThread.isInterrupted()) { 
					InstinctCDevice instinct = (InstinctCDevice) this.device;
					i = instinct.powerSetting;
					if (i < instinct.powerLevelSetting) {
						instinct.writePowerLevel(i);
						setPwm = true;
					} else {
						setPwm = false;
					}
					while (true) { 
						if (setPwm) {
							SystemClock.sleep(50);
							setPwm = false; 
						} else {
							i = instinct.powerLevelSetting;
							// No raise happens once the current level is 228 or more, and each
							// raise is capped at the target; example: current 212 with target 214
							// writes 214.
							if (i < 228) {
								int target = instinct.powerSetting;
								if (i < target) {
									instinct.writePowerLevel(Math.min(i + 4, target));
									setPwm = true;
									continue;
								}
							}
							// Each outer pass ends with a 50 ms sleep; an interrupt there ends the
							// thread.
							try {
								Thread.sleep(50);
								break;
							} catch (InterruptedException e) {
								return;
							}
						}
					}
				}
			} catch (Exception e) {
			}
			return;
			
		default:
			// Lower the power index at once; raise it one step at a time up to the requested index (below 7).
			try {
				while (!((UltrasoundDevice2) this.device).powerThread.isInterrupted()) { 
					UltrasoundDevice2 usDevice = (UltrasoundDevice2) this.device;
					i = usDevice.powerIdx;
					setPwm = i < usDevice.txPowerIdx; 
					while (true) { 
						if (setPwm) {
							usDevice.writePowerValue(i);
							SystemClock.sleep(100);
							setPwm = false; 
						} else {
							// Each raise writes txPowerIdx + 1 and then pauses 100 ms, stopping
							// once txPowerIdx reaches 7 or powerIdx.
							i = usDevice.txPowerIdx;
							if (i >= 7 || i >= usDevice.powerIdx) {
								break;
							}
							i++;
							setPwm = true;
						}
					}
					
					// Passes are 10 ms apart; an interrupt here ends the thread.
					try {
						Thread.sleep(10);
					} catch (InterruptedException e22) {
						return;
					}  
				}
			} catch (Exception e) {
			}
			return;
		}
	} 
}
