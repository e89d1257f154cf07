/*
 * A Runnable whose work is picked by the integer code given at construction, and which reads and
 * writes the main activity's shared fields and views. Most codes rebuild button labels, restyle
 * the record button, copy panel rectangles into the processors, or place and update the frame-rate
 * overlay. Code 5 is a long loop that consumes pending B-mode frames. It steps automatic
 * optimization against the probe device and, once optimization is done, hands beam geometry to the
 * surface view for drawing. It posts MainActivityTask code 12 when the last optimization step
 * completes.
 */
package app.ui;

import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import java.util.Arrays;

import app.render.UsgFrameProcessor;
import app.render.UsgGlRenderer;
import lt.Garvavo.EchoWaveA.MainActivity;
import lt.Garvavo.EchoWaveA.R;
import lt.Garvavo.EchoWaveA.UsgSurfaceView;
import lt.Garvavo.UsgfA.UsgProcBImp;
import lt.Garvavo.UsgfA.UsgProcPWImp;

public final class UiTask implements Runnable {
    public final int code;
    public final lt.Garvavo.EchoWaveA.MainActivity activity;

    public UiTask(lt.Garvavo.EchoWaveA.MainActivity activity, int code) {
        this.code = code;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (code) {
            case 0: {
                View wait = activity.findViewById(R.id.wait_image_id);
                // A missing view or one that is already shown makes this a no-op, so repeated
                // posts cost nothing.
                if (wait == null || wait.getVisibility() == View.VISIBLE) {
                    break;
                }

                wait.setVisibility(View.VISIBLE);
                wait.invalidate();
                wait.requestLayout();

                try {
                    // Blocks the running thread for 100 ms after requesting layout. An
                    // interruption just ends the case.
                    Thread.sleep(100L);
                } catch (Exception e) {
                    break;
                }
                break;
            }
            // Codes 1, 2 and the default all refresh the controls, and the default also refreshes
            // the panels.
            case 1: {
                activity.refreshControls();
                break;
            }
            case 2: {
                activity.refreshControls();
                break;
            }
            case 3: {
                Button pwNegative = activity.findViewById(R.id.pw_negative_button_id);
                if (pwNegative != null) {
                    // The label builder receives a CR LF separator, so the button text can span
                    // two lines.
                    pwNegative.setText(activity.pwNegativeButtonText("\r\n"));
                }
                break;
            }
            case 4: {
                // The text is built once and applied to both buttons so they always show the same
                // label. A button that is absent from the layout is skipped.
                String temp = activity.mNegativeButtonText("\r\n");
                Button mNegative = activity.findViewById(R.id.m_negative_button_id);
                if (mNegative != null) {
                    mNegative.setText(temp);
                }

                Button mNegative2 = activity.findViewById(R.id.m_negative_button2_id);
                if (mNegative2 != null) {
                    mNegative2.setText(temp);
                }
                break;
            }
            case 5: {
                // B-mode processing loop: handles pending frames until the thread is stopped
                try {
                    // The loop ends when its thread is interrupted or the activity's running flag
                    // is cleared. Either condition is enough.
                    while (!activity.usgProcBThread.isInterrupted() && activity.usgProcBThreadRunning) {
                        // Each pass consumes one pending frame. When none is waiting, the thread
                        // sleeps 1 ms instead of spinning.
                        if (activity.pendingBFrames > 0) {
                            try {
                                // Without positive frame dimensions, a processor and a probe
                                // device, the frame is dropped. The counter is still decremented
                                // below.
                                if (activity.frameWidth > 0 && activity.frameHeight > 0) {
                                    UsgProcBImp procB = activity.usgProcB;
                                    if (procB != null && activity.probeDevice != null) {
                                        byte[] frame = activity.bFrameData;
                                        if (frame != null) {
                                            procB.smoothFrame(frame);
                                        }

                                        // Automatic optimization: at most one step every 300 ms, three steps in total
                                        if (activity.autoOptimizing && activity.optimizeStep <= 3) {
                                            // Gain, dynamic range and TGC are refreshed from the
                                            // device on every pass, even between timed steps. This
                                            // way each optimization step starts from the device's
                                            // live values.
                                            activity.usgProcB.currentGain = activity.probeDevice.getGain();
                                            activity.usgProcB.currentDynamicRange = activity.probeDevice.getDynamicRange();
                                            UsgProcBImp target = activity.usgProcB;
                                            int[] state = activity.probeDevice.getTgcArray();
                                            if (state != null) {
                                                // The TGC array is copied so the processor edits its
                                                // own levels, not the device's array. A null TGC
                                                // keeps the previous levels.
                                                target.tgcLevels = Arrays.copyOf(state, state.length);
                                            }
                                            long time = System.nanoTime();
                                            // Nanoseconds divided by 1,000,000 give milliseconds.
                                            // For example, 350,000,000 ns gives 350, which exceeds
                                            // 300, so a step runs, while exactly 300 ms does not.
                                            if ((time - activity.lastOptimizeTime) / 1000000L > 300L) {
                                                activity.lastOptimizeTime = time;
                                                activity.usgProcB.optimizeBMode(
                                                        activity.bFrameData,
                                                        activity.rawFrameWidth,
                                                        activity.rawFrameHeight,
                                                        activity.probeDevice.getDepth(),
                                                        activity.probeDevice.getFrequency(),
                                                        activity.probeDevice.getProbeCode(false),
                                                        activity.optimizeStep
                                                );
                                                // The tuned values are written back to the device so
                                                // the next frames are acquired with them.
                                                activity.probeDevice.setGain(activity.usgProcB.currentGain);
                                                activity.probeDevice.setDynamicRange(activity.usgProcB.currentDynamicRange);
                                                activity.probeDevice.setTgc(activity.usgProcB.tgcLevels);
                                                ++activity.optimizeStep;
                                                // After the final step, the UI task is posted and
                                                // optimizationDone is set, which opens the drawing
                                                // path below.
                                                if (activity.optimizeStep > 3) {
                                                    MainActivity.instance.runOnUiThread(new MainActivityTask(activity, 12));
                                                    activity.optimizationDone = true;
                                                }
                                            }
                                        }

                                        UsgGlRenderer beamData = activity.usgProcB.beamData;
                                        // Each geometry value falls back to zero when no beam data
                                        // exists yet.
                                        int centerX = beamData != null ? beamData.centerX : 0;
                                        int offsetY = beamData != null ? beamData.offsetY : 0;
                                        double pixelsPerDepth = beamData != null ? beamData.pixelsPerDepth : 0.0;
                                        double viewHeight = beamData != null ? beamData.viewHeight : 0.0;
                                        double depthCopy = beamData != null ? beamData.depthCopy : 0.0;
                                        // Frames are drawn only when optimization has finished, is
                                        // no longer running and rendering is not paused. Otherwise
                                        // the frame is only smoothed.
                                        if (!activity.autoOptimizing && !activity.renderingPaused && activity.optimizationDone) {
                                            UsgSurfaceView surface = activity.surfaceView;
                                            if (surface != null) {
                                                int width = activity.frameWidth;
                                                int height = activity.frameHeight;
                                                int probeType = activity.probeDevice.getProbeType();
                                                UsgProcBImp procB1 = activity.usgProcB;
                                                UsgGlRenderer mainBeams = procB1.beamData;
                                                // Two beam sets are passed: beam 0 and the beam at
                                                // selectedBeamIndex. Both take their start
                                                // coordinates from the same beamData.
                                                float[] beamX0 = mainBeams.beamX0;
                                                float[] beamY0 = mainBeams.beamY0;
                                                float[] beamX = procB1.getBeamX(0);
                                                float[] beamY = activity.usgProcB.getBeamY(0);
                                                UsgProcBImp procB2 = activity.usgProcB;
                                                int beamIndex = activity.selectedBeamIndex;
                                                UsgGlRenderer selectedBeams = procB2.beamData;
                                                surface.setUsgImgDataB(
                                                        width,
                                                        height,
                                                        probeType,
                                                        centerX,
                                                        offsetY,
                                                        pixelsPerDepth,
                                                        depthCopy,
                                                        viewHeight,
                                                        beamX0,
                                                        beamY0,
                                                        beamX,
                                                        beamY,
                                                        selectedBeams.beamX0,
                                                        selectedBeams.beamY0,
                                                        procB2.getBeamX(beamIndex),
                                                        activity.usgProcB.getBeamY(activity.selectedBeamIndex)
                                                );
                                                // The frame is processed only after the surface has
                                                // received the geometry for it, and the surface
                                                // refresh comes last.
                                                activity.usgProcB.processFrameData(activity.bFrameData);
                                                activity.surfaceView.refreshSurface();
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }
                            // Decrementing after the catch means a frame that throws is still
                            // consumed, so a bad frame cannot stall the loop.
                            activity.pendingBFrames--;
                            continue;
                        }

                        try {
                            Thread.sleep(1L);
                        } catch (Exception e) {
                        }
                    }
                } catch (Exception e) {
                    // An exception that escapes the loop is logged and ends the case before the
                    // thread reference is cleared.
                    AppLog.logError("MainActivity.UsgProcBThreadStart", e, true);
                    break;
                }

                try {
                    // After a normal exit, the reference is cleared so the activity sees no
                    // running processing thread.
                    activity.usgProcBThread = null;
                } catch (Exception e) {
                }
                break;
            }
            case 6: {
                Button negativeButton = activity.findViewById(R.id.negative_button_id);
                if (negativeButton != null) {
                    negativeButton.setText(activity.negativeButtonText("\r\n"));
                }
                break;
            }
            case 7: {
                try {
                    boolean recordingActive;
                    // Above API level 29 the storage permission check is skipped. At 29 and below,
                    // the stored permission flag is required.
                    if (Build.VERSION.SDK_INT > 29) {
                        recordingActive = true;
                    } else {
                        recordingActive = MainActivity.storagePermissionGranted;
                    }

                    // The button shows the active state only with a surface present, the image not
                    // frozen, and either video or cine recording on.
                    if (recordingActive
                            && activity.surfaceView != null
                            && !activity.frozen
                            && (activity.recordingVideo || activity.recordingCine)) {
                        recordingActive = true;
                    } else {
                        recordingActive = false;
                    }

                    ImageButton recordButton = activity.findViewById(R.id.record_stop_button_id);
                    if (recordButton != null) {
                        Resources resources;
                        if (recordingActive) {
                            recordButton.setImageResource(R.drawable.ic_stop);
                            resources = activity.getResources();
                            Resources.Theme theme = activity.getTheme();
                            recordButton.setBackgroundColor(resources.getColor(R.color.colorDarkRed, theme));
                            recordButton.invalidate();
                            // Leaving the switch here keeps the idle styling below from
                            // overwriting the active look.
                            break;
                        }

                        recordButton.setImageResource(R.drawable.ic_record);
                        resources = activity.getResources();
                        Resources.Theme theme = activity.getTheme();
                        recordButton.setBackgroundColor(resources.getColor(R.color.colorButtonBackground, theme));
                        recordButton.invalidate();
                    }
                    break;
                } catch (Exception e) {
                    // Failures are logged, and the button keeps whatever look it had.
                    AppLog.logError("MainActivity.AdjustRecordingButtonState:", e, true);
                    return;
                }
            }
            case 8: {
                try {
                    lt.Garvavo.EchoWaveA.UsgSurfaceView surface = activity.surfaceView;
                    if (surface != null) {
                        // Each panel rectangle is copied into a new Rect so the processors keep
                        // their own bounds. A processor that is null is skipped.
                        Rect mainRect = surface.getBRect();
                        UsgProcBImp procB = activity.usgProcB;
                        if (procB != null) {
                            procB.imageRect = new Rect(mainRect.left, mainRect.top, mainRect.right, mainRect.bottom);
                        }

                        Rect mPanelRect = activity.surfaceView.getMRect();
                        app.render.UsgFrameProcessor processor = activity.toneProcessor;
                        if (processor != null) {
                            processor.frameRect = new Rect(mPanelRect.left, mPanelRect.top, mPanelRect.right, mPanelRect.bottom);
                        }

                        Rect pwRect = activity.surfaceView.getPWRect();
                        UsgProcPWImp procPW = activity.usgProcPW;
                        if (procPW != null) {
                            procPW.bounds = new Rect(pwRect.left, pwRect.top, pwRect.right, pwRect.bottom);
                        }

                        // Panels are updated and the change callback fires only after all three
                        // rectangles are stored. Any exception ends the case silently.
                        activity.updatePanels();
                        activity.onPanelRectsChanged();
                    }
                } catch (Exception e) {
                }
                break;
            }
            case 9: {
                Button spectralAvg = activity.findViewById(R.id.pw_spectral_averaging_button_id);
                if (spectralAvg != null) {
                    spectralAvg.setText(activity.pwSpectralAveragingButtonText("\r\n"));
                }
                break;
            }
            case 10: {
                String temp = activity.pwInvertButtonText("\r\n");
                Button invertButton = activity.findViewById(R.id.pw_invert_button_id);
                if (invertButton != null) {
                    invertButton.setText(temp);
                }

                activity.updatePanels();
                break;
            }
            case 11: {
                // The overlay view is looked up again on every run and stored on the activity,
                // where code 14 reads it.
                activity.fpsView = activity.findViewById(R.id.fps_view_id);
                if (activity.fpsView != null) {
                    if (activity.surfaceView != null) {
                        Rect mainRect2 = activity.surfaceView.getBRect();
                        // The overlay is hidden while the image rectangle has no area.
                        if (mainRect2.width() > 0 && mainRect2.height() > 0) {
                            activity.fpsView.setVisibility(View.VISIBLE);
                        } else {
                            activity.fpsView.setVisibility(View.INVISIBLE);
                        }

                        int fpsWidth = activity.fpsView.getWidth();
                        int fpsHeight = activity.fpsView.getHeight();
                        // Centers the overlay over the image. For example, an 800 px wide image
                        // and a 200 px wide overlay give a left margin of 300.
                        int leftMargin = (mainRect2.width() - fpsWidth) / 2;
                        // Places the view above the image area
                        int topMargin = -(activity.surfaceView.getHeight() - mainRect2.height()) - fpsHeight - 20;
                        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) activity.fpsView.getLayoutParams();
                        if (layoutParams != null) {
                            layoutParams.setMargins(leftMargin, topMargin, 0, 0);
                            activity.fpsView.setLayoutParams(layoutParams);
                        }

                        // Code 14 then requests a layout on each of its next five runs, counting
                        // this value down to zero.
                        activity.fpsLayoutPasses = 5;
                    }
                }
                break;
            }
            case 12: {
                try {
                    // The freeze happens only for a probe reporting a positive code while live. In
                    // every other case onAutoFreezeSkipped is called.
                    if (activity.probeDevice != null && activity.probeDevice.getProbeCode(false) > 0 && !activity.frozen) {
                        AppLog.writeLog(true, true, "Doing Auto Freeze.");
                        activity.setFrozen(true);
                        activity.showToast(activity, R.string.auto_freeze_toast);
                        break;
                    }

                    MainActivity.onAutoFreezeSkipped();
                } catch (Exception e) {
                    AppLog.logError("MainActivity.DoAutoFreeze", e, true);
                }
                break;
            }
            case 13: {
                Button freqButton = activity.findViewById(R.id.pw_frequency_button_id);
                if (freqButton != null) {
                    // The parameter value gets a leading space and a trailing CR LF before the
                    // frequency label builder wraps it.
                    String label = " " + activity.paramValueText(41) + "\r\n";
                    freqButton.setText(activity.pwFrequencyButtonText(label));
                }
                break;
            }
            case 14: {
                try {
                    if (activity.fpsView != null) {
                        if (activity.surfaceView != null) {
                            // While frozen, nothing is updated, so the overlay keeps its last
                            // text.
                            if (!activity.frozen) {
                                // A zero reading keeps the last non-zero rate on screen instead of
                                // blanking it.
                                if (activity.currentFps != 0) {
                                    activity.shownFps = activity.currentFps;
                                }

                                String fpsText = "";
                                // The text stays empty unless the frame-rate setting equals 1 and
                                // a rate is known. For example, 25 shown and 30 targeted give
                                // "25/30 FPS", and a zero target gives "25 FPS".
                                if (activity.showUltrasoundFrameRate == 1) {
                                    if (activity.shownFps != 0) {
                                        if (activity.targetFps != 0) {
                                            fpsText = activity.shownFps + "/" + activity.targetFps + " FPS";
                                        } else {
                                            fpsText = activity.shownFps + " FPS";
                                        }
                                    }
                                }

                                activity.fpsView.text = fpsText;
                                if (activity.fpsLayoutPasses > 0) {
                                    activity.fpsLayoutPasses--;
                                    // A layout is not requested while the view is already being
                                    // laid out. The pass still counts.
                                    if (!activity.fpsView.isInLayout()) {
                                        activity.fpsView.requestLayout();
                                    }
                                }

                                activity.fpsView.invalidate();
                            }
                        }
                    }
                } catch (Exception e) {
                }
                break;
            }
            case 15: {
                activity.setFrozen(true);
                break;
            }
            default: {
                activity.refreshControls();
                activity.refreshPanels();
            }
        }
    }
}
