/*
 * Runs one of two jobs: writing a log line, or applying one step of a front-panel control to the
 * shared MainActivity.instance. For a control step, the control id is read from the host view's
 * command field and the constructor's value gives the step; the cases that count by one look only
 * at its sign. Each control case updates activity fields and, where they exist, the probe device,
 * usgProcB, the PW device, usgProcPW or toneProcessor, and then calls that control's show method.
 * The switch runs after MainActivity.beginCommand() and before onCommandApplied(commandId), and an
 * exception inside it is logged in place of that final call.
 */
package app.ui;

import lt.Garvavo.EchoWaveA.MainActivity;
import lt.Garvavo.EchoWaveA.UsgSurfaceView;
import lt.Garvavo.UsgfA.UsgProcBImp;
import app.render.ProbeDevice;

/**
 * Runnable that either writes a log line or applies one step of a surface view control
 * to the main activity.
 */
public final class CommandTask implements Runnable {

    /**
     * Selects the job, 0 for logging and 1 for a control step; only the constructors set it.
     */
    public final int kind;
    /**
     * For logging, the level tested for writeLog's first flag; for a control step, the signed
     * step, where in the cases that count by one 5 and 1 both add exactly one and 0 moves nothing.
     */
    public final int value;
    /**
     * Holds the message String for kind 0 and the UsgSurfaceView for kind 1; run casts it back
     * according to kind.
     */
    public final Object target;

    /** Writes a log message; levels up to 15 set the first log flag. */
    public CommandTask(final int errorCode, final String message) {
        kind = 0;
        this.value = errorCode;
        this.target = message;
    }

    /** Executes a front-panel change for the given control. */
    public CommandTask(final UsgSurfaceView hostView, final int command) {
        kind = 1;
        this.target = hostView;
        this.value = command;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // Negative levels also pass true, while level 16 and above pass false.
                AppLog.writeLog(value <= 15, true, (String) target);
                return;
            default: {
				
				UsgSurfaceView src=(UsgSurfaceView)target;
				int command=value;
				// The control id is read from the view when the task runs, not when it is built,
				// so a later change to the view's command field decides which case runs.
				final int commandId = src.command;
				try {
				// Runs before any case touches state; onCommandApplied further down is reached
				// only if the chosen case finishes without throwing.
				MainActivity.beginCommand();
				
                switch (commandId) {
                    // Controls handled this way leave the stepping to the activity and then
                    // refresh their display, always stepping first and showing second.
                    case 1:	MainActivity.instance.stepCommand1(command);MainActivity.instance.showCommand1();break;
                    case 2:{
						
						// The value list and the current value both come from the probe device;
						// with no device attached, only the display is refreshed.
						ProbeDevice usgf = MainActivity.instance.probeDevice;
                        
						if (usgf != null) {
                            final int[] frequencies = usgf.getFrequencyValues();
                            final int count = MainActivity.instance.probeDevice.getFrequency();
                            // findStepIndex receives the allowed values, the device's current
                            // value and the step; a negative result leaves both the activity and
                            // the device untouched, so the display keeps showing the old value.
                            final int frequencyIndex = MainActivity.instance.findStepIndex(frequencies, count, command);

                            if (frequencyIndex >= 0) {
                                // The activity copy is written first and the device is then set to
                                // the same list entry, so the two agree after this branch.
                                MainActivity.instance.frequency = frequencies[frequencyIndex];
                                MainActivity.instance.probeDevice.setFrequency(frequencies[frequencyIndex]);
                            }
                        }
					
					}MainActivity.instance.showFrequency();break;
                    case 3:MainActivity.instance.stepCommand3(command);MainActivity.instance.showCommand3();break;
                    case 4:{
						
						ProbeDevice usgf = MainActivity.instance.probeDevice;
                        
						if (usgf != null) {
                            // Same list stepping as case 2, over the view-area values, with the
                            // chosen entry stored in command4Value.
                            final int[] frequencies = usgf.getViewAreaValues();
                            final int count = MainActivity.instance.probeDevice.getViewArea();
                            final int frequencyIndex = MainActivity.instance.findStepIndex(frequencies, count, command);

                            if (frequencyIndex >= 0) {
                                MainActivity.instance.command4Value = frequencies[frequencyIndex];
                                MainActivity.instance.probeDevice.setViewArea(frequencies[frequencyIndex]);
                            }
                        }
						
					}MainActivity.instance.showCommand4();break;
                    case 5:{
						
						ProbeDevice usgf = MainActivity.instance.probeDevice;
                        
						if (usgf != null) {
                            // Same list stepping over the dynamic-range values; the device is set
                            // from command5Value after it is stored, so both hold the chosen
                            // entry.
                            final int[] frequencies = usgf.getDynamicRangeValues();
                            final int count = MainActivity.instance.probeDevice.getDynamicRange();
                            final int frequencyIndex = MainActivity.instance.findStepIndex(frequencies, count, command);
							
							if (frequencyIndex >= 0) {
                                MainActivity.instance.command5Value = frequencies[frequencyIndex];
								MainActivity.instance.probeDevice.setDynamicRange(MainActivity.instance.command5Value);
                            }
                        }
						
					}MainActivity.instance.showCommand5();break;
                    case 6:MainActivity.instance.stepCommand6(command);MainActivity.instance.showCommand6();break;
					// Case 19 sits between 6 and 7, but the order of case labels has no effect on
					// which one runs.
					case 19:MainActivity.instance.stepCommand19(command);MainActivity.instance.showCommand19();break;
                    case 7:{
						// Starts from the activity's copy, not the processor's, and moves one step
						// in the direction of the sign.
						int newValue = MainActivity.instance.kernelType;
                        if (command > 0) {
                            newValue++;
                        } else if (command < 0) {
                            newValue--;
                        }
						
						UsgProcBImp Proc=MainActivity.instance.usgProcB;
											
                        if (Proc != null) {
                           
						    // The result is read back from usgProcB.kernelType instead of using
						    // newValue, so whatever the processor stored becomes the activity's
						    // value.
						    Proc.setKernelType(newValue );
                            // If the processor's value equals the old one, the step had no effect
                            // and onValueUnchanged is called.
                            if (MainActivity.instance.kernelType == MainActivity.instance.usgProcB.kernelType)
                            {
                                MainActivity.instance.onValueUnchanged();
                            }
                            MainActivity.instance.kernelType = MainActivity.instance.usgProcB.kernelType;
                        }
                        // Runs even when usgProcB is null, in which case kernelType stays as it
                        // was and onValueUnchanged is not called.
                        MainActivity.instance.showKernelType();
					}break;
					
					case 8:MainActivity.instance.stepCommand8(command);MainActivity.instance.showCommand8();break;
                    
					case 9:MainActivity.instance.stepCommand9(command);MainActivity.instance.showCommand9();break;
					
					// Counts from the activity copy; with no usgProcB, only the display is
					// refreshed.
					case 10:{
						int threshold = MainActivity.instance.rejectThreshold;
                        if (command > 0) {
                            threshold++;
                        }else if (command < 0) {
                            threshold--;
                        }

                        if (MainActivity.instance.usgProcB != null){
                            // The stepped threshold goes through NumberUtils.clamp with bounds 0
                            // and 32 before it reaches the processor.
                            MainActivity.instance.usgProcB.rejectThreshold = androidx.activity.NumberUtils.clamp( threshold, 0, 32);
                            if (MainActivity.instance.rejectThreshold == MainActivity.instance.usgProcB.rejectThreshold)
                            {
                                MainActivity.instance.onValueUnchanged();
                            }
                            // The activity copy follows the processor's value, so the two match
                            // after each step.
                            MainActivity.instance.rejectThreshold = MainActivity.instance.usgProcB.rejectThreshold;
                        }
                        MainActivity.instance.showRejectThreshold();
					}break;
					
					case 11: {
						int level = MainActivity.instance.command11Level;
                        if (command > 0) {
                            level++;
                        } else if (command < 0) {
                            level--;
                        }

                        // Bounded to 1..maxCommand11Level; for example, level 1 stepped down gives
                        // 0, which is raised back to 1 and equals the old level, so only
                        // onValueUnchanged runs and applyCommand11Level is skipped.
                        if (level < 1) {
                            level = 1;
                        } else if (level > MainActivity.maxCommand11Level) {
                            level = MainActivity.maxCommand11Level;
                        }

                        if (level == MainActivity.instance.command11Level) {

                            MainActivity.instance.onValueUnchanged();
                        } else {
                            MainActivity.instance.command11Level = level;
                            MainActivity.instance.applyCommand11Level(level);
                        }
                        
                        MainActivity.instance.showCommand11();
					}break;
					
					case 12: {
						int gammaPercent = MainActivity.instance.gammaPercent;
                        if (command > 0) {
                            // Steps are 2 at or above 100 and 1 below it, and the down step tests
                            // > 100, so moves reverse exactly: 100 up gives 102 and back down
                            // gives 100, while 100 down gives 99 and back up gives 100.
                            gammaPercent += gammaPercent >= 100 ? 2 : 1;
                        } else if (command < 0) {
                            gammaPercent -= gammaPercent > 100 ? 2 : 1;
                        }

                        // Bounded to 50..200; 200 stepped up becomes 202, is cut back to 200 and
                        // so counts as unchanged.
                        if (gammaPercent < 50) {
                            gammaPercent = 50;
                        } else if (gammaPercent > 200) {
                            gammaPercent = 200;
                        }

                        if (gammaPercent == MainActivity.instance.gammaPercent) {
                            MainActivity.instance.onValueUnchanged();
                        } else {
                            MainActivity.instance.gammaPercent = gammaPercent;
                             // With no usgProcB, only the activity field takes the new gamma.
                             if (MainActivity.instance.usgProcB != null) {
                                MainActivity.instance.usgProcB.gammaPercent = gammaPercent;
                                // Called after the field is set, so applyGammaContrast sees the
                                // new gamma.
                                MainActivity.instance.usgProcB.applyGammaContrast();
                            }
                        }
						
						MainActivity.instance.showGamma();
                    }break;
					
					case 13: {
						int newBrightness = MainActivity.instance.brightness;
                        if (command > 0) {
                            newBrightness++;
                        } else if (command < 0) {
                            newBrightness--;
                        }

                        // Bounded to -100..100; for example, 100 stepped up gives 101, which is
                        // cut back to 100, so onValueUnchanged runs.
                        if (newBrightness < -100) {
                            newBrightness = -100;
                        }
                        if (newBrightness > 100) {
                            newBrightness = 100;
                        }

                        if (newBrightness == MainActivity.instance.brightness) {

                            MainActivity.instance.onValueUnchanged();
                        } else {

                            MainActivity.instance.brightness = newBrightness;
                            if (MainActivity.instance.usgProcB != null) {
                                // Gamma, brightness and contrast share applyGammaContrast, so each
                                // of these three cases sets its own field and then reruns the same
                                // apply step.
                                MainActivity.instance.usgProcB.brightness = newBrightness;
                                MainActivity.instance.usgProcB.applyGammaContrast();
                            }
                        }
                       
						MainActivity.instance.showBrightness();
                    }break;
					
					
					case 14: {
						int newValue = MainActivity.instance.command14Value;
                        if (command > 0) {
                            newValue++;
                        } else if (command < 0) {
                            newValue--;
                        }

                        // Range is -70..70: the contrast slope angle.
                        if (newValue < -70) {
                            newValue = -70;
                        }
                        if (newValue > 70) {
                            newValue = 70;
                        }

                        if (newValue == MainActivity.instance.command14Value) {

                            MainActivity.instance.onValueUnchanged();
                        } else {

                            MainActivity.instance.command14Value = newValue;

                            if (MainActivity.instance.usgProcB != null) {
                                // The activity's command14Value is what reaches usgProcB.contrast.
                                MainActivity.instance.usgProcB.contrast = newValue;
                                MainActivity.instance.usgProcB.applyGammaContrast();
                            }
                        }
                       
						MainActivity.instance.showCommand14();
                    }break;
					
					case 15: {
						

                        // Zoom is read from and written to the surface view itself; without a
                        // surface view, only showZoom runs.
                        if ( MainActivity.instance.surfaceView != null){
                            float  zoom = MainActivity.instance.surfaceView.zoom;

                            if (command > 0) {
                                // Each step adds or subtracts 0.02 in double arithmetic, and the
                                // result is narrowed back into the float zoom.
                                zoom += 0.02;
                            } else if (command < 0) {
                                zoom -= 0.02;
                            }

                            if (zoom < 0.5) {
                                zoom = (float) 0.5;
                            }
                            if (zoom > 3.00) {
                                zoom = (float) 3.00;
                            }

                            // Float sums rarely compare exactly equal, so a change under 0.00001
                            // counts as none; for example, 3.00 stepped up gives 3.02, which is
                            // cut to 3.0 with a difference of 0, so onValueUnchanged runs.
                            if (Math.abs(zoom - MainActivity.instance.surfaceView.zoom) < 0.00001) {
                                MainActivity.instance.onValueUnchanged();
                            } else {
                                // The new zoom is passed through zoomSet rather than written to
                                // the field.
                                MainActivity.instance.surfaceView.zoomSet(zoom);
                            }
                        }

                       
						MainActivity.instance.showZoom();
                    }break;
					
					case 21: {
						// A nonzero invertFlag reverses the step before it reaches stepCommand21;
						// case 29 does the same for stepCommand29.
						if (MainActivity.instance.usgProcB.invertFlag == 0) {
                                    MainActivity.instance.stepCommand21(command);
                                } else {
                                    MainActivity.instance.stepCommand21(-command);
                                }
						MainActivity.instance.showCommand21();
                    }break;
					
					case 22:
					// prepareCommand22 runs before every step of this control, whatever its
					// direction.
					MainActivity.instance.prepareCommand22();
					MainActivity.instance.stepCommand22(command);
					MainActivity.instance.showCommand22();
					break;
					
					case 23:
					int newBlackLevel = MainActivity.instance.blackLevel;
							if (command > 0) {
								newBlackLevel++;
							} else if (command < 0) {
								 newBlackLevel--;
							}

							// The black level is kept in toneProcessor, and the activity copy is
							// then taken back from it; onValueUnchanged runs when the bounded
							// result equals the old level.
							MainActivity.instance.toneProcessor.blackLevel = androidx.activity.NumberUtils.clamp(newBlackLevel, 0, 32);
							if (MainActivity.instance.blackLevel == MainActivity.instance.toneProcessor.blackLevel)
							{
								MainActivity.instance.onValueUnchanged();
							}
							MainActivity.instance.blackLevel = MainActivity.instance.toneProcessor.blackLevel;
							MainActivity.instance.showBlackLevel();
							
					break;
					
 					case 24:{
						int level = MainActivity.instance.command24Level;
                        if (command > 0) {
                            level++;
                        } else if (command < 0) {
                            level--;
                        }

                        // Bounded to 1..16, and applyCommand24Level runs only when the level
                        // really changes.
                        if (level < 1) {
                            level = 1;
                        } else if (level > 16) {
                            level = 16;
                        }

                        if (level == MainActivity.instance.command24Level) {

                            MainActivity.instance.onValueUnchanged();
                        } else {
                            MainActivity.instance.command24Level = level;
                            MainActivity.instance.applyCommand24Level(level);
                        }

                        
						MainActivity.instance.showCommand24();
					}break;
					
					case 25: {
						int contrastPercent = MainActivity.instance.contrastPercent;
                        if (command > 0) {
                            // Same 1-or-2 stepping and 50..200 bounds as gamma in case 12, but
                            // applied to toneProcessor through applyToneCurve.
                            contrastPercent += contrastPercent >= 100 ? 2 : 1;
                        } else if (command < 0) {
                            contrastPercent -= contrastPercent > 100 ? 2 : 1;
                        }

                        if (contrastPercent < 50) {
                            contrastPercent = 50;
                        } else if (contrastPercent > 200) {
                            contrastPercent = 200;
                        }

                        if (contrastPercent == MainActivity.instance.contrastPercent) {
                            MainActivity.instance.onValueUnchanged();
                        } else {
                            MainActivity.instance.contrastPercent = contrastPercent;
							MainActivity.instance.toneProcessor.contrastPercent=contrastPercent;
							MainActivity.instance.toneProcessor.applyToneCurve();
                        }
						
						MainActivity.instance.showContrast();
                    }break;
					
					case 26: {
						// Mirrors case 13, with the same -100..100 bounds, but applied to
						// toneProcessor instead of usgProcB.
						int newBrightness = MainActivity.instance.brightnessSetting;
                        if (command > 0) {
                            newBrightness++;
                        } else if (command < 0) {
                            newBrightness--;
                        }

                        if (newBrightness < -100) {
                            newBrightness = -100;
                        }
                        if (newBrightness > 100) {
                            newBrightness = 100;
                        }

                        if (newBrightness == MainActivity.instance.brightnessSetting) {

                            MainActivity.instance.onValueUnchanged();
                        }
                        else {
							MainActivity.instance.brightnessSetting = newBrightness;
							
							MainActivity.instance.toneProcessor.brightnessSetting=newBrightness;
							MainActivity.instance.toneProcessor.applyToneCurve();
						}
                        
						
						MainActivity.instance.showBrightnessSetting();
                    }break;
					
					case 27: {
						int newValue = MainActivity.instance.command27Value;
                        if (command > 0) {
                            newValue++;
                        } else if (command < 0) {
                            newValue--;
                        }

                        // Range -70..70: the tone processor's slope angle.
                        if (newValue < -70) {
                            newValue = -70;
                        }
                        if (newValue > 70) {
                            newValue = 70;
                        }

                        if (newValue == MainActivity.instance.command27Value) {

                            MainActivity.instance.onValueUnchanged();
                        } else {
                            MainActivity.instance.command27Value = newValue;
							
							// command27Value is what reaches toneProcessor.gammaSetting.
							MainActivity.instance.toneProcessor.gammaSetting=newValue;
							MainActivity.instance.toneProcessor.applyToneCurve();
                        }
						
						
						MainActivity.instance.showCommand27();
                    }break;
					
					case 29:
                        if (MainActivity.instance.usgProcB.invertFlag == 0) {
                            MainActivity.instance.stepCommand29(command);
                        } else {
                            MainActivity.instance.stepCommand29(-command);
                        }
                        MainActivity.instance.showCommand29();
						break;
					
					case 37:{
						// Runs even when the PW device or usgProcPW is missing.
						MainActivity.instance.prepareCommand37();
	
						if (MainActivity.instance.pwDevice != null && MainActivity.instance.usgProcPW != null) {
							
                            final int[] texyErr = MainActivity.instance.pwDevice.getCommand37Values();
                            final int index = MainActivity.instance.findStepIndex(texyErr,  MainActivity.instance.pwDevice.getCommand37Value(), command);
                            if (index>= 0) {
                                MainActivity.instance.command37Value = texyErr[index];
                                MainActivity.instance.pwDevice.setCommand37Value(MainActivity.instance.command37Value);
                                // After a new value is set, usgProcPW.reset() and then
                                // onPanelRectsChanged() follow, in that order.
                                MainActivity.instance.usgProcPW.reset(); 
                                MainActivity.instance.onPanelRectsChanged();
                            }
						}
                       
						MainActivity.instance.showCommand37();
					}break;
					
					case 30:MainActivity.instance.stepCommand30(command);MainActivity.instance.showCommand30();break;
					case 31:MainActivity.instance.stepCommand31(command);MainActivity.instance.showCommand31();break;
					case 32:
					if (MainActivity.instance.pwDevice != null) {
                            // Same list stepping against the PW device's low-frequency list; case
                            // 33 mirrors it for the high-frequency list.
                            final int[] pwLowFrequency = MainActivity.instance.pwDevice.getPwLowFrequencies();
                            final int pwFrequencyIndex = MainActivity.instance.findStepIndex(pwLowFrequency, MainActivity.instance.pwDevice.getPwLowFrequency(), command);

                            if (pwFrequencyIndex >= 0) {
                                MainActivity.instance.pwLowFrequency = pwLowFrequency[pwFrequencyIndex];
                                MainActivity.instance.pwDevice.setPwLowFrequency(MainActivity.instance.pwLowFrequency);
                            }
                        }
                        MainActivity.instance.showPwLowFrequency();
					break;
					case 33:
					if (MainActivity.instance.pwDevice != null) {
                            final int[] pwHighFrequency = MainActivity.instance.pwDevice.getPwHighFrequencies();
                            final int pwFrequencyIndex = MainActivity.instance.findStepIndex(pwHighFrequency, MainActivity.instance.pwDevice.getPwHighFrequency(), command);

                            if (pwFrequencyIndex >= 0) {
                                MainActivity.instance.pwHighFrequency = pwHighFrequency[pwFrequencyIndex];
                                MainActivity.instance.pwDevice.setPwHighFrequency(MainActivity.instance.pwHighFrequency);
                            }
                        }
                        MainActivity.instance.showPwHighFrequency();
					break;
					case 34:
					if (MainActivity.instance.pwDevice != null && MainActivity.instance.usgProcPW != null) {
                            final int[] pwVolumeSteps = MainActivity.instance.getPwVolumeSteps();
                            // Passes twice the step to findStepIndex, and starts from
                            // usgProcPW.correctionAngle rather than from pwVolume.
                            final int pwVolumeIndex = MainActivity.instance.findStepIndex(pwVolumeSteps, MainActivity.instance.usgProcPW.correctionAngle, command * 2);

                            if (pwVolumeIndex >= 0) {
                                // pwVolume keeps the list entry unchanged, while the correction
                                // angle goes through clamp with -85 and 85 and is copied to the
                                // surface view.
                                MainActivity.instance.pwVolume = pwVolumeSteps[pwVolumeIndex];
                                MainActivity.instance.usgProcPW.correctionAngle = androidx.activity.NumberUtils.clamp(pwVolumeSteps[pwVolumeIndex], -85, 85);
                                MainActivity.instance.surfaceView.correctionAngle = MainActivity.instance.usgProcPW.correctionAngle;
                            }
                        }
                        MainActivity.instance.showPwVolume();
					break;
					case 35:MainActivity.instance.stepCommand35(command);MainActivity.instance.showCommand35();break;
					case 38:{
						if (MainActivity.instance.pwDevice != null) {
                            final int[] pverr = MainActivity.instance.pwDevice.getCommand38Values();
                            final int pwMaxSpeedIndex = MainActivity.instance.findStepIndex(pverr, MainActivity.instance.pwDevice.getCommand38Value(), command);

                            if (pwMaxSpeedIndex >= 0) {
                                MainActivity.instance.command38Value = pverr[pwMaxSpeedIndex];
                                MainActivity.instance.pwDevice.setCommand38Value(MainActivity.instance.command38Value);
                                // Cases 38 and 41 also call onInitProgress(403) after setting the
                                // device; cases 39 and 40 do not.
                                MainActivity.instance.onInitProgress(403);
                            }
                        }
                        MainActivity.instance.showCommand38();
					}break;
					case 39:{
						if (MainActivity.instance.pwDevice != null) {
                            final int[] fMaxErr = MainActivity.instance.pwDevice.getCommand39Values();
                            final int pwMaxSpeedIndex = MainActivity.instance.findStepIndex(fMaxErr, MainActivity.instance.pwDevice.getCommand39Value(), command);

                            if (pwMaxSpeedIndex >= 0) {
                                MainActivity.instance.command39Value = fMaxErr[pwMaxSpeedIndex];
                                MainActivity.instance.pwDevice.setCommand39Value(MainActivity.instance.command39Value);
                            }
                        }
                       
						MainActivity.instance.showCommand39();
					}break;
					case 40:{
						if (MainActivity.instance.pwDevice != null) {
                            final int[] fVelErr = MainActivity.instance.pwDevice.getCommand40Values();
                            final int pwMaxSpeedIndex = MainActivity.instance.findStepIndex(fVelErr, MainActivity.instance.pwDevice.getCommand40Value(), command);

                            if (pwMaxSpeedIndex >= 0) {
                                MainActivity.instance.command40Value = fVelErr[pwMaxSpeedIndex];
                                MainActivity.instance.pwDevice.setCommand40Value(MainActivity.instance.command40Value);
                            }
                        }
                        MainActivity.instance.showCommand40();
					}break;
					case 41:{
						if (MainActivity.instance.pwDevice != null) {
                            final int[] fKdErr = MainActivity.instance.pwDevice.getCommand41Values();
                            final int pwMaxSpeedIndex = MainActivity.instance.findStepIndex(fKdErr, MainActivity.instance.pwDevice.getCommand41Value(), command);

                            if (pwMaxSpeedIndex >= 0) {
                                MainActivity.instance.command41Value = fKdErr[pwMaxSpeedIndex];
                                MainActivity.instance.pwDevice.setCommand41Value(MainActivity.instance.command41Value);
                                MainActivity.instance.onInitProgress(403);
                            }
                        }
                       
						MainActivity.instance.showCommand41();
					}break;
					case 42:MainActivity.instance.stepCommand42(command);MainActivity.instance.showCommand42();break;
					case 43:MainActivity.instance.stepCommand43(command);MainActivity.instance.showCommand43();break;
					case 44:{
						if (MainActivity.instance.pwDevice != null && MainActivity.instance.usgProcPW != null) {
                            // The list and the current value come from usgProcPW, not the PW
                            // device, although the PW device must still be present for the branch
                            // to run.
                            final int[] xyErr = MainActivity.instance.usgProcPW.presetValues;
                            final int index = MainActivity.instance.findStepIndex(xyErr, MainActivity.instance.usgProcPW.selectedValue, command);
                            if (index >= 0) {
                                MainActivity.instance.command44Value = xyErr[index];
                                MainActivity.instance.usgProcPW.setDynamicRange(MainActivity.instance.command44Value);
                            }
                        }
                       
						MainActivity.instance.showCommand44();
					}break;
					case 45:{
						if (MainActivity.instance.pwDevice != null) {
                            // Steps the scan speed through the PW device's list and keeps
                            // scanSpeed equal to what the device was given.
                            final int[] scanSpeeds = MainActivity.instance.pwDevice.getScanSpeeds();
                            final int pwScaleIndex = MainActivity.instance.findStepIndex(scanSpeeds, MainActivity.instance.pwDevice.getScanSpeed(), command);

                            if (pwScaleIndex >= 0) {
                                MainActivity.instance.scanSpeed = scanSpeeds[pwScaleIndex];
                                MainActivity.instance.pwDevice.setScanSpeed(MainActivity.instance.scanSpeed);
                            }
                        }
                        MainActivity.instance.showScanSpeed();
					}break;
					case 47:{
						
						int newValue = MainActivity.instance.command47Level;
                        if (command > 0) {
                            newValue++;
                        } else if (command < 0) {
                            newValue--;
                        }

                        // Bounded to 1..12, and applyCommand47Level runs only when the level
                        // really changes.
                        if (newValue < 1) {
                            newValue = 1;
                        } else if (newValue > 12) {
                            newValue = 12;
                        }

                        if (newValue == MainActivity.instance.command47Level) {

                            MainActivity.instance.onValueUnchanged();
                        } else {
                            MainActivity.instance.command47Level = newValue;
                            MainActivity.instance.applyCommand47Level(newValue);
                        }

                        MainActivity.instance.showCommand47();
					
					}break;
					
					// Unknown control ids change nothing, yet onCommandApplied still runs for
					// them.
					default:break;
                }
				MainActivity.instance.onCommandApplied(commandId);
				} catch (Exception e) {
					// Any exception from a case is logged here and not rethrown, so the Runnable
					// returns normally and onCommandApplied is skipped.
					AppLog.logError("MainActivity.DoCommand", e, true);
				}
                
                break;
			}
        }
	}    
}
